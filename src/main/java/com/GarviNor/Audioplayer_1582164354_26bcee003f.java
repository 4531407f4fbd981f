/*
 * Binds the shared main screen to this build's PlaylistManager for its action and extra prefixes,
 * load intent and current playlist, and to its own track info listener and runnables, then
 * composes the track info dialog text from its six info fields.
 */
package com.GarviNor;

import android.content.Intent;

/**
 * The main screen of build 1582164354: the tracks of its PlaylistManager's playlist, and a tapped
 * track's file name, title, artist, album and description.
 */
public class Audioplayer_1582164354_26bcee003f extends AudioplayerActivity {
    String trackInfoError;
    String infoFileName;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoExtra;
    String infoDescription;
    boolean showingTrackInfo;

    @Override
    String actionPrefix() {
        return Audioplayer_1582164354_26bcee003f_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        // Replaces the default extra prefix, so the resource IDs and SAVE_AFTER_EXPANDING put by
        // expandBundledTracks take this manager's names.
        return Audioplayer_1582164354_26bcee003f_PlaylistManager.EXTRA_PREFIX + "extra.";
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1582164354_26bcee003f_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1582164354_26bcee003f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1582164354_26bcee003f_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackDetailsLoader.TrackLoadListener trackLoadListener(AudioItem item) {
        return new TrackInfoLoadListener(this, item);
    }

    @Override
    MetadataCallback metadataCallback(AudioItem item) {
        return new TrackMetadataCallback(this, item);
    }

    @Override
    Runnable trackInfoRunnable(AudioItem item) {
        return new TrackInfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoFailedRunnable() {
        return new TrackInfoFailedRunnable(this);
    }

    @Override
    void updateTrackInfoText() {
        // Null or empty fields are skipped, so with only infoTitle "Song" and infoAlbum "Live" set
        // the text is "Song\nLive".
        trackInfoText = lines(infoFileName, infoTitle, infoArtist, infoAlbum, infoExtra, infoDescription);
    }
}
