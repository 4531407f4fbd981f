package com.GarviNor;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its details and its tracks. PlaylistLoader reads and writes it as an XML file in the
 * app's private files; PlaylistExpander builds a new playlist with more tracks.
 */
public class Playlist {
    String id;
    String title;
    String description;
    String artwork;
    String author;
    String genre;
    String copyright;
    String folder;
    String sourceUrl;
    String ownerId;
    String filesPath;
    String descriptionsPath;
    String titlesPath;
    String trackTypesPath;
    List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    private Playlist(Playlist from) {
        this(from.id, from.title);
        description = from.description;
        artwork = from.artwork;
        author = from.author;
        genre = from.genre;
        copyright = from.copyright;
        folder = from.folder;
        sourceUrl = from.sourceUrl;
        ownerId = from.ownerId;
        filesPath = from.filesPath;
        descriptionsPath = from.descriptionsPath;
        titlesPath = from.titlesPath;
        trackTypesPath = from.trackTypesPath;
        tracks = new ArrayList<>(from.tracks);
    }

    /**
     * Reads a playlist file (load, then getPlaylist) or writes one (save). Setting state to
     * CANCELLED from another thread stops a load that has not finished; a save writes the whole file.
     */
    static class PlaylistLoader {
        enum LoaderState { PENDING, RUNNING, DONE, CANCELLED, ERROR }

        volatile LoaderState state = LoaderState.PENDING;
        /** Last-modified time of the loaded file, in milliseconds since the epoch. */
        long lastModified;
        private Playlist playlist;
        private String content;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasError() {
            return state == LoaderState.ERROR;
        }

        /** Reads the file; a missing one throws FileNotFoundException. */
        void load(Context context, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                state = LoaderState.ERROR;
                throw e;
            }
            lastModified = context.getFileStreamPath(fileName).lastModified();
            content = bytes.toString("UTF-8");
            finish();
        }

        /** The playlist that load read; a malformed file throws IOException. */
        Playlist getPlaylist(Context context) throws IOException {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(content));
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, "playlist");
                Playlist p = new Playlist(attribute(parser, "id"), attribute(parser, "title"));
                p.description = attribute(parser, "description");
                p.artwork = attribute(parser, "artwork");
                p.author = attribute(parser, "author");
                p.genre = attribute(parser, "genre");
                p.copyright = attribute(parser, "copyright");
                p.folder = attribute(parser, "folder");
                p.sourceUrl = attribute(parser, "sourceUrl");
                p.ownerId = attribute(parser, "ownerId");
                p.filesPath = attribute(parser, "filesPath");
                p.descriptionsPath = attribute(parser, "descriptionsPath");
                p.titlesPath = attribute(parser, "titlesPath");
                p.trackTypesPath = attribute(parser, "trackTypesPath");
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    parser.require(XmlPullParser.START_TAG, null, "track");
                    p.tracks.add(new AudioItem(attribute(parser, "location"), attribute(parser, "title"),
                            attribute(parser, "description"), attribute(parser, "trackType")));
                    parser.nextTag();
                    parser.require(XmlPullParser.END_TAG, null, "track");
                }
                parser.require(XmlPullParser.END_TAG, null, "playlist");
                return p;
            } catch (XmlPullParserException | RuntimeException e) {
                throw new IOException("malformed playlist file", e);
            }
        }

        /** Writes the playlist given to the constructor as XML. */
        void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            StringWriter text = new StringWriter();
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(text);
            xml.startDocument("UTF-8", null);
            xml.startTag(null, "playlist");
            attribute(xml, "id", playlist.id);
            attribute(xml, "title", playlist.title);
            attribute(xml, "description", playlist.description);
            attribute(xml, "artwork", playlist.artwork);
            attribute(xml, "author", playlist.author);
            attribute(xml, "genre", playlist.genre);
            attribute(xml, "copyright", playlist.copyright);
            attribute(xml, "folder", playlist.folder);
            attribute(xml, "sourceUrl", playlist.sourceUrl);
            attribute(xml, "ownerId", playlist.ownerId);
            attribute(xml, "filesPath", playlist.filesPath);
            attribute(xml, "descriptionsPath", playlist.descriptionsPath);
            attribute(xml, "titlesPath", playlist.titlesPath);
            attribute(xml, "trackTypesPath", playlist.trackTypesPath);
            for (AudioItem track : playlist.tracks) {
                xml.startTag(null, "track");
                attribute(xml, "location", track.location);
                attribute(xml, "title", track.title);
                attribute(xml, "description", track.description);
                attribute(xml, "trackType", track.trackType);
                xml.endTag(null, "track");
            }
            xml.endTag(null, "playlist");
            xml.endDocument();
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(text.toString().getBytes("UTF-8"));
            } catch (IOException e) {
                state = LoaderState.ERROR;
                throw e;
            }
            finish();
        }

        private void finish() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        private static String attribute(XmlPullParser parser, String name) {
            return parser.getAttributeValue(null, name);
        }

        /** A null value writes no attribute, and reads back as null. */
        private static void attribute(XmlSerializer xml, String name, String value) throws IOException {
            if (value != null) {
                xml.attribute(null, name, value);
            }
        }
    }

    /**
     * Builds a new playlist from the details set on it, its tracks and the tracks added.
     */
    static class PlaylistExpander extends Playlist {
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        PlaylistExpander(String id, String title) {
            super(id, title);
        }

        /**
         * Adds one track per entry of the four parallel arrays; arrays of different lengths leave
         * nothing to build.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            boolean parallel = titles.length == files.length && descriptions.length == files.length
                    && trackTypes.length == files.length;
            state = parallel ? PlaylistLoader.LoaderState.RUNNING : PlaylistLoader.LoaderState.ERROR;
            List<AudioItem> expanded = new ArrayList<>(tracks);
            for (int i = 0; i < files.length && isRunning(); i++) {
                expanded.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            tracks = expanded;
            return this;
        }

        /** The new playlist, or null when cancelled or when addTracks could not add the tracks. */
        Playlist build() {
            if (!isRunning()) {
                return null;
            }
            Playlist built = new Playlist(this);
            state = PlaylistLoader.LoaderState.DONE;
            return built;
        }

        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
