package com.GarviNor;

import android.content.Intent;

/**
 * The main screen of build 1582164994: the tracks of its PlaylistManager's playlist, and a tapped
 * track's title, artist, album, genre and description.
 */
public class Audioplayer_1582164994_a92d3ad8c3 extends AudioplayerActivity {
    String trackErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean showingTrackInfo;

    @Override
    String actionPrefix() {
        return Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackDetailsLoader.TrackLoadListener trackLoadListener(AudioItem item) {
        return new AudioItemTrackListener(this, item);
    }

    @Override
    MetadataCallback metadataCallback(AudioItem item) {
        return new AudioItemMetadataCallback(this, item);
    }

    @Override
    Runnable trackInfoRunnable(AudioItem item) {
        return new AudioItemUpdateRunnable(this, item);
    }

    @Override
    Runnable trackInfoFailedRunnable() {
        return new UnableToGetTrackInfoRunnable(this);
    }

    @Override
    void updateTrackInfoText() {
        trackInfoText = lines(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }
}
