package com.GarviNor;

import android.content.Intent;

/**
 * The main screen of build 1581996975: the tracks of its PlaylistManager's playlist, and a tapped
 * track's title, artist, album, year and location.
 */
public class Audioplayer_1581996975_6f14e669ec extends AudioplayerActivity {
    String trackErrorMessage;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoComment;
    String trackInfoLocation;
    boolean trackInfoReady;

    @Override
    String actionPrefix() {
        return Audioplayer_1581996975_6f14e669ec_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1581996975_6f14e669ec_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1581996975_6f14e669ec_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1581996975_6f14e669ec_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    TrackDetailsLoader.TrackLoadListener trackLoadListener(AudioItem item) {
        return new Audioplayer_1581996975_6f14e669ec$16(this, item);
    }

    @Override
    MetadataCallback metadataCallback(AudioItem item) {
        return new Audioplayer_1581996975_6f14e669ec$17(this, item);
    }

    @Override
    Runnable trackInfoRunnable(AudioItem item) {
        return new Audioplayer_1581996975_6f14e669ec$18(this, item);
    }

    @Override
    Runnable trackInfoFailedRunnable() {
        return new Audioplayer_1581996975_6f14e669ec$19(this);
    }

    @Override
    void updateTrackInfoText() {
        trackInfoText = lines(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoComment,
                trackInfoLocation);
    }
}
