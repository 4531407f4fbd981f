/*
 * Supplies build 1581996975's parts to the shared main screen: its PlaylistManager's action
 * prefix, load intent and playlist slot, plus four callbacks for the track info lookup.
 * requestTrackInfo runs the lookup on a background thread. TrackDetailsListener hands a result to
 * showTrackDetails, which posts TrackInfoMetadataCallback for a local file or
 * StreamTrackInfoRunnable otherwise to the UI thread. A load that returns false posts
 * TrackInfoFailedToast. Both success paths fill the trackInfo fields, compose trackInfoText from
 * them, drop the old dialog 2 and show a new one, so the fields must be set before the text is
 * composed.
 */
package com.GarviNor;

import android.content.Intent;
import android.widget.Toast;

/**
 * The main screen of build 1581996975: the tracks of its PlaylistManager's playlist, and a tapped
 * track's title, artist, album, year and location.
 */
public class Audioplayer_1581996975_6f14e669ec extends AudioplayerActivity {
    /**
     * The last message TrackDetailsListener.onError kept; a later successful lookup does not reset
     * it.
     */
    String trackErrorMessage;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoComment;
    String trackInfoLocation;
    /**
     * Set true once a tapped track's info has been composed, just before dialog 2 is shown.
     */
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
        // The playlist is held by the manager, so showTracks reads the manager's copy after each
        // playlist broadcast.
        return Audioplayer_1581996975_6f14e669ec_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1581996975_6f14e669ec_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    TrackDetailsLoader.TrackLoadListener trackLoadListener(AudioItem item) {
        return new TrackDetailsListener(this, item);
    }

    @Override
    MetadataCallback metadataCallback(AudioItem item) {
        return new TrackInfoMetadataCallback(this, item);
    }

    @Override
    Runnable trackInfoRunnable(AudioItem item) {
        return new StreamTrackInfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoFailedRunnable() {
        return new TrackInfoFailedToast(this);
    }

    @Override
    void updateTrackInfoText() {
        // lines skips null and empty values, so title "Intro", empty artist, album, year and
        // comment, and location "music/a.mp3" give "Intro\nmusic/a.mp3".
        trackInfoText = lines(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoComment,
                trackInfoLocation);
    }

    static final class TrackDetailsListener implements TrackDetailsLoader.TrackLoadListener {
        final AudioItem item;
        final Audioplayer_1581996975_6f14e669ec owner;

        TrackDetailsListener(final Audioplayer_1581996975_6f14e669ec owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackLoaded(TrackDetails details) {
            // Runs on the lookup's background thread; showTrackDetails reads any local tags there
            // and posts the UI work.
            owner.showTrackDetails(item, details);
        }

        @Override
        public final void onError(String message, int code) {
            // Only ERROR_UNREADABLE and ERROR_NOT_FOUND record the message. Any other code is
            // ignored and leaves trackErrorMessage unchanged.
            if (code == TrackDetailsLoader.ERROR_UNREADABLE || code == TrackDetailsLoader.ERROR_NOT_FOUND) {
                owner.trackErrorMessage = message;
            }
        }
    }

    static final class TrackInfoMetadataCallback implements MetadataCallback {
        final Audioplayer_1581996975_6f14e669ec owner;
        final AudioItem item;

        TrackInfoMetadataCallback(final Audioplayer_1581996975_6f14e669ec owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(final TrackMetadata metadata) {
            // Dismisses the progress dialog 3 that requestTrackInfo showed and drops the finished
            // request.
            owner.removeDialog(3);
            owner.clearTrackInfoRequest();
            owner.trackInfoTitle = item.title;
            // With no tags read, the fields become empty so lines leaves them out, rather than
            // keeping the previous track's values.
            if (metadata != null) {
                owner.trackInfoArtist = metadata.artist;
                owner.trackInfoAlbum = metadata.album;
                owner.trackInfoYear = metadata.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoComment = "";
            owner.trackInfoLocation = item.location;
            // trackInfoText must be composed before showDialog(2), because onCreateDialog reads it
            // when it builds the dialog.
            owner.updateTrackInfoText();
            owner.trackInfoReady = true;
            // Removing the old dialog 2 makes showDialog build a new one; a kept dialog would
            // still show the previous message.
            owner.prepareTrackInfoDialog();
            owner.showDialog(2);
        }
    }

    static final class StreamTrackInfoRunnable implements Runnable {
        final Audioplayer_1581996975_6f14e669ec owner;
        final AudioItem item;

        StreamTrackInfoRunnable(final Audioplayer_1581996975_6f14e669ec owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.clearTrackInfoRequest();
            // The same steps as for a local file, but with no tags: only the title and location
            // reach the message.
            owner.prepareTrackInfoDialog();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoComment = "";
            owner.trackInfoLocation = item.location;
            owner.updateTrackInfoText();
            owner.trackInfoReady = true;
            owner.showDialog(2);
        }
    }

    static final class TrackInfoFailedToast implements Runnable {
        final Audioplayer_1581996975_6f14e669ec owner;

        TrackInfoFailedToast(final Audioplayer_1581996975_6f14e669ec owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // Only the progress dialog goes away; the track info fields and trackInfoText keep
            // their previous values.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
