package com.GarviNor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the builds of the main screen share: the list of the tracks of the playlist that the
 * build's own PlaylistManager loads, or else expands from the bundled tracks and saves, and the
 * track info of a tapped track: dialog 3 while its location is looked up, then dialog 2 or a
 * toast. Each build gives its manager and the parts that fill its own track info fields.
 */
abstract class AudioplayerActivity extends Activity {
    static final String PLAYLIST_FILE = "playlist.xml";
    private static final int COLUMNS = 3;

    final List<AudioItem> tracks = new ArrayList<>();
    RecyclerView trackList;
    /** The track info lookup under way, if any. */
    TrackDetailsLoader trackInfoRequest;
    /** The message of dialog 2, composed by updateTrackInfoText. */
    String trackInfoText = "";

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandBundledTracks();
            } else {
                showTracks();
            }
        }
    };

    abstract String actionPrefix();

    abstract Intent createLoadIntent(String fileName);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract TrackDetailsLoader.TrackLoadListener trackLoadListener(AudioItem item);

    abstract MetadataCallback metadataCallback(AudioItem item);

    /** Shows the track info of a track that is not a local file. */
    abstract Runnable trackInfoRunnable(AudioItem item);

    abstract Runnable trackInfoFailedRunnable();

    /** Composes trackInfoText from the build's track info fields. */
    abstract void updateTrackInfoText();

    /** The prefix of the manager's extras. */
    String extraPrefix() {
        return "com.GarviNor.PlaylistManager.extra.";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackList = new RecyclerView(this);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
        trackList.setAdapter(new TrackAdapter());
        setContentView(trackList);
        IntentFilter filter = new IntentFilter();
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** With no playlist saved, a new one gets the bundled tracks and is saved after. */
    private void expandBundledTracks() {
        setCurrentPlaylist(new Playlist("bundled", getString(R.string.app_name)));
        // the load intent already names the manager and the playlist file
        Intent expand = createLoadIntent(PLAYLIST_FILE).setAction(actionPrefix() + "action.EXPAND");
        expand.putExtra(extraPrefix() + "FILES_RES_ID", R.array.track_files);
        expand.putExtra(extraPrefix() + "TITLES_RES_ID", R.array.track_titles);
        expand.putExtra(extraPrefix() + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        expand.putExtra(extraPrefix() + "TRACK_TYPES_RES_ID", R.array.track_types);
        expand.putExtra(extraPrefix() + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    private void showTracks() {
        Playlist playlist = getCurrentPlaylist();
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        trackList.getAdapter().notifyDataSetChanged();
    }

    /** Shows dialog 3 while the track's location is looked up on a background thread. */
    void requestTrackInfo(AudioItem item) {
        showDialog(3);
        final TrackDetailsLoader request = new TrackDetailsLoader(item.location, trackLoadListener(item));
        trackInfoRequest = request;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!request.load()) {
                    runOnUiThread(trackInfoFailedRunnable());
                }
            }
        }).start();
    }

    /** Called on the lookup's thread: a local file's tags are read there, then shown. */
    void showTrackDetails(AudioItem item, TrackDetails details) {
        if (details.localPath == null) {
            runOnUiThread(trackInfoRunnable(item));
            return;
        }
        final TrackMetadata metadata = TrackDetailsLoader.readMetadata(details.localPath);
        final MetadataCallback callback = metadataCallback(item);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onMetadataLoaded(metadata);
            }
        });
    }

    void clearTrackInfoRequest() {
        trackInfoRequest = null;
    }

    /** Drops the last dialog 2, so that showDialog(2) makes one with the new text. */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /** The values that are set, a line each. */
    static String lines(String... values) {
        StringBuilder text = new StringBuilder();
        for (String value : values) {
            if (value != null && !value.isEmpty()) {
                text.append(text.length() > 0 ? "\n" : "").append(value);
            }
        }
        return text.toString();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            return progress;
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            TextView view = (TextView) holder.itemView;
            view.setText(item.title);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestTrackInfo(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
