package com.GarviNor;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

/**
 * Looks up a track's location, to be run on a background thread, and answers its listener: a
 * readable local file (a path or a file: URI) or a URL that opens gives TrackDetails; anything
 * else gives an error code.
 */
final class TrackDetailsLoader {
    static final int ERROR_NOT_FOUND = -1;
    static final int ERROR_BAD_LOCATION = -2;
    static final int ERROR_UNREADABLE = -3;

    interface TrackLoadListener {
        void onTrackLoaded(TrackDetails details);

        void onError(String message, int code);
    }

    private final String location;
    private final TrackLoadListener listener;

    TrackDetailsLoader(String location, TrackLoadListener listener) {
        this.location = location;
        this.listener = listener;
    }

    /** Answers the listener; true when the track was found. */
    boolean load() {
        try {
            listener.onTrackLoaded(lookUp());
            return true;
        } catch (FileNotFoundException e) {
            listener.onError(e.getMessage(), ERROR_NOT_FOUND);
        } catch (MalformedURLException | IllegalArgumentException e) {
            listener.onError(e.getMessage(), ERROR_BAD_LOCATION);
        } catch (IOException e) {
            listener.onError(e.getMessage(), ERROR_UNREADABLE);
        }
        return false;
    }

    private TrackDetails lookUp() throws IOException {
        if (location.startsWith("/") || location.startsWith("file:")) {
            File file = location.startsWith("/") ? new File(location) : new File(URI.create(location));
            if (!file.isFile() || !file.canRead()) {
                throw new FileNotFoundException(location);
            }
            return new TrackDetails(file.getPath());
        }
        URLConnection connection = new URL(location).openConnection();
        connection.getInputStream().close();
        return new TrackDetails(null);
    }

    /** The tags of a local file, or null when it has none that can be read. */
    static TrackMetadata readMetadata(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return new TrackMetadata(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing was held
            }
        }
    }
}
