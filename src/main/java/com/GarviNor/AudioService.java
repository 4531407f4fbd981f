package com.GarviNor;

/**
 * Told by the PlaylistManagers of each playlist they load or expand; it keeps the last one.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist p) {
        playlist = p;
    }

    static void onPlaylistExpanded(Playlist p) {
        playlist = p;
    }
}
