/*
 * Supplies build 1582164994's parts to the shared main screen: its PlaylistManager's action
 * prefix, load intent and current playlist, and four callbacks for the track info lookup. A tapped
 * track is looked up on a background thread. AudioItemTrackListener passes a result to
 * showTrackDetails, which posts AudioItemMetadataCallback for a local file or
 * AudioItemUpdateRunnable for any other location to the UI thread. A failed load posts
 * UnableToGetTrackInfoRunnable. The success paths set the info fields, compose trackInfoText and
 * show a rebuilt dialog 2, with the track's description in place of its location.
 */
package com.GarviNor;

import android.content.Intent;
import android.widget.Toast;

/**
 * The main screen of build 1582164994: the tracks of its PlaylistManager's playlist, and a tapped
 * track's title, artist, album, genre and description.
 */
public class Audioplayer_1582164994_a92d3ad8c3 extends AudioplayerActivity {
    /**
     * Holds the message of the last error with one of the two codes onError keeps; successful
     * lookups leave it as it is.
     */
    String trackErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * Becomes true after a track's info is composed, right before dialog 2 is shown.
     */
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
        // The manager holds the playlist, so this build's list shows what the manager loaded or
        // expanded.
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
        // lines drops null and empty values; title "Intro", artist "Band", genre "", album null
        // and description "Live" give "Intro\nBand\nLive".
        trackInfoText = lines(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }

    static final class AudioItemTrackListener implements TrackDetailsLoader.TrackLoadListener {
        final Audioplayer_1582164994_a92d3ad8c3 owner;
        final AudioItem item;

        AudioItemTrackListener(Audioplayer_1582164994_a92d3ad8c3 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackLoaded(TrackDetails details)
        {
            // Called on the lookup's thread; showTrackDetails chooses the local-file or stream
            // path and moves the dialog work to the UI thread.
            this.owner.showTrackDetails(this.item, details);
        }

        @Override
        public final void onError(String message, int code)
        {
            // Only failure codes ERROR_UNREADABLE and ERROR_NOT_FOUND store the message. Other
            // codes leave trackErrorMessage unchanged.
            if ((code == TrackDetailsLoader.ERROR_UNREADABLE) || (code == TrackDetailsLoader.ERROR_NOT_FOUND))
            {
                this.owner.trackErrorMessage = message;
            }
        }
    }

    static final class AudioItemMetadataCallback implements MetadataCallback {
        final Audioplayer_1582164994_a92d3ad8c3 owner;
        final AudioItem item;

        AudioItemMetadataCallback(Audioplayer_1582164994_a92d3ad8c3 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(TrackMetadata metadata)
        {
            // Closes progress dialog 3 from requestTrackInfo and forgets the request that has now
            // finished.
            this.owner.removeDialog(3);
            this.owner.clearTrackInfoRequest();
            this.owner.infoTitle = this.item.title;
            // Without tags the fields are cleared to empty strings, so the message leaves them out
            // instead of repeating the last track's values.
            if (metadata != null)
            {
                this.owner.infoArtist = metadata.artist;
                this.owner.infoAlbum = metadata.album;
                this.owner.infoGenre = metadata.genre;
            }
            else
            {
                this.owner.infoArtist = "";
                this.owner.infoAlbum = "";
                this.owner.infoGenre = "";
            }
            this.owner.infoComment = "";
            // The description comes from the playlist's AudioItem, not from the file's tags, so it
            // shows even when metadata is null.
            this.owner.infoDescription = this.item.description;
            // onCreateDialog reads trackInfoText when it builds dialog 2, so the text must be
            // composed before showDialog.
            this.owner.updateTrackInfoText();
            this.owner.showingTrackInfo = true;
            // Dropping the old dialog 2 forces showDialog to create a new one carrying the new
            // text.
            this.owner.prepareTrackInfoDialog();
            this.owner.showDialog(2);
        }
    }

    static final class AudioItemUpdateRunnable implements Runnable {
        final Audioplayer_1582164994_a92d3ad8c3 owner;
        final AudioItem item;

        AudioItemUpdateRunnable(Audioplayer_1582164994_a92d3ad8c3 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run()
        {
            this.owner.removeDialog(3);
            this.owner.clearTrackInfoRequest();
            // Clearing the old dialog 2 here still comes before showDialog, so the new text is
            // used; only the title and description can appear.
            this.owner.prepareTrackInfoDialog();
            this.owner.infoTitle = this.item.title;
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
            this.owner.infoComment = "";
            this.owner.infoDescription = this.item.description;
            this.owner.updateTrackInfoText();
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(2);
        }
    }

    static final class UnableToGetTrackInfoRunnable implements Runnable {
        final Audioplayer_1582164994_a92d3ad8c3 owner;

        UnableToGetTrackInfoRunnable(Audioplayer_1582164994_a92d3ad8c3 owner)
        {
            this.owner = owner;
        }

        @Override
        public final void run()
        {
            // Closes the progress dialog only; the info fields and the last dialog 2 text stay as
            // they were.
            this.owner.removeDialog(3);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
