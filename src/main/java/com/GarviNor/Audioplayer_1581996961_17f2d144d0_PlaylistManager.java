/*
 * Runs playlist loading, expansion and saving as queued background jobs and reports each outcome
 * through local broadcasts. Each request arrives as an Intent action, and onHandleIntent handles
 * them one at a time on the IntentService worker thread. Cancel requests are caught earlier, in
 * onStartCommand, so they can mark the loader or expander that is currently running. Progress is
 * kept as a PlaylistStatus that setStatus stores in a field and also commits to shared
 * preferences, so the static helpers can read it from other components. Expansion and saving work
 * from a static current playlist, so a load or setCurrentPlaylist must come before either of them.
 */
package com.GarviNor;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581996961_17f2d144d0_PlaylistManager extends IntentService {

    /**
     * Action names are matched in onStartCommand and onHandleIntent, and broadcast names tag the
     * result intents. The extra keys are used by both request and result intents; for example,
     * EXTRA_FILENAME carries the file name both ways. STATUS_KEY is the preferences key that holds
     * the status name.
     */
    private static String
            ACTION_LOAD = "com.GarviNor.Audioplayer_1581996961_17f2d144d0.PlaylistManager.action.LOAD",
            ACTION_EXPAND = "com.GarviNor.Audioplayer_1581996961_17f2d144d0.PlaylistManager.action.EXPAND",
            ACTION_SAVE = "com.GarviNor.Audioplayer_1581996961_17f2d144d0.PlaylistManager.action.SAVE",
            ACTION_CANCEL = "com.GarviNor.Audioplayer_1581996961_17f2d144d0.PlaylistManager.action.CANCEL",
            BROADCAST_LOADED = "com.GarviNor.Audioplayer_1581996961_17f2d144d0.PlaylistManager.broadcast.PLAYLIST_LOADED",
            BROADCAST_NOT_LOADED = "com.GarviNor.Audioplayer_1581996961_17f2d144d0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_EXPANDED = "com.GarviNor.Audioplayer_1581996961_17f2d144d0.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            BROADCAST_SAVED = "com.GarviNor.Audioplayer_1581996961_17f2d144d0.PlaylistManager.broadcast.PLAYLIST_SAVED",
            BROADCAST_ERROR = "com.GarviNor.Audioplayer_1581996961_17f2d144d0.PlaylistManager.broadcast.ERROR",
            ACTION_PREFIX = "com.GarviNor.Audioplayer_1581996961_17f2d144d0.PlaylistManager.",
            PREFERENCES_NAME = "com.GarviNor.Audioplayer_1581996961_17f2d144d0.PlaylistManager",
            STATUS_KEY = "STATUS",
            EXTRA_FILENAME = "com.GarviNor.PlaylistManager.extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECS = "com.GarviNor.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_PLAYLIST_ID = "com.GarviNor.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_STATUS = "com.GarviNor.PlaylistManager.extra.STATUS",
            EXTRA_FILES_RES_ID = "com.GarviNor.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.GarviNor.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.GarviNor.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.GarviNor.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.GarviNor.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives a single service instance and is reachable through setCurrentPlaylist
     * and getCurrentPlaylist; it is replaced only after a successful load or expansion.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy read and mark these on the main thread while
     * onHandleIntent creates and uses them on the worker thread. loadPlaylist and savePlaylist
     * both assign this same loader field.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared, so every later load or expand handled by
     * this instance reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1581996961_17f2d144d0_PlaylistManager() {
        super("Audioplayer_1581996961_17f2d144d0_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any job runs, because every result is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a running save is left to finish, loading and expanding are cancelled
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a job that is
        // still running in onHandleIntent. The call to super still queues the cancel intent, which
        // later reaches onHandleIntent and does nothing there.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, files older than one day count as stale. createLoadIntent
                // passes 0, which turns the age check off in loadPlaylist.
                final long maxAgeMillSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist p = null;
                // A null or empty name gives ERROR_LOADING, and the error broadcast then has no
                // filename extra when the name is null.
                if (!"".equals(filename) && filename != null) {
                    p = loadPlaylist(filename, maxAgeMillSecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loading because a cancel can arrive while the loader is working;
                // an expander cancelled by an earlier request also counts here.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result carries whatever status loadPlaylist left, such as STALE,
                // NOT_FOUND or ERROR_LOADING, so receivers can tell these cases apart.
                if (p == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                if (p != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = p;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = null;
                // A local copy, so a concurrent setCurrentPlaylist cannot swap the playlist
                // partway through; the id used in the error reports below comes from this copy.
                Playlist current = currentPlaylist;
                if (current != null) {
                    final String id = current.id;
                    // Missing extras default to 0, so callers must supply all four string-array
                    // resource ids.
                    final int
                            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                            typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename gives null, and "".equals(null) is false, so save can
                    // still be true here. savePlaylist then rejects the null name and reports
                    // ERROR_SAVING. Only an empty string turns saving off at this point.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        final Resources res = getResources();
                        if (res != null) {

                            // The expander starts from the current playlist's id and title and
                            // copies its description, artwork, author and genre, so the result
                            // carries the same metadata with the new tracks added.
                            expander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (expander != null) {
                                final String[]
                                        files = res.getStringArray(filesResId),
                                        titles = res.getStringArray(titlesResId),
                                        descriptions = res.getStringArray(descriptionsResId),
                                        trackTypeIds = res.getStringArray(typesResId);
                                expander.description = current.description;
                                expander.artwork = current.artwork;
                                expander.author = current.author;
                                expander.genre = current.genre;
                                p = expander.addTracks(files, titles, descriptions, trackTypeIds).build();
                            }
                        }
                    }
                    // The expander can be cancelled during addTracks(), so the result is thrown away
                    // and CANCELLED_EXPANDING is reported.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    // AudioService is told before the EXPANDED broadcast, and the optional save
                    // runs only afterwards, so receivers see EXPANDED before SAVED or the save
                    // error.
                    if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(p);
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(broadcastIntent);

                        }
                        if (save) {
                            savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // There was no current playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
                ;
            }
        }
    }

    /**
     * Lets a caller install a playlist that later expand or save requests will use, without
     * loading one first.
     */
    static void setCurrentPlaylist(final Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The result is null unless the file loads without error or cancellation and passes the age
     * check. In that case the status ends as FRESH and AudioService is notified.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillSecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist p = null;
        if (loader != null) {
            try {
                // Taken before the load, so the time spent loading is not counted in the file's
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.hasError()) {
                    return null;
                }
                // Example: with the default max age of 86400000 and a file modified two days
                // earlier, age is 172800000, which is greater than the limit, so the result is
                // STALE and null. A modification time in the future makes age negative, which is
                // also treated as stale. A max age of 0 skips the check.
                final long age = now - loader.lastModified;
                if (maxAgeMillSecs > 0L && (age < 0 || age > maxAgeMillSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return p;
                }
                p = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(p);
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * A null playlist, a null filename or an empty filename skips the save and falls through to
     * ERROR_SAVING, as does an IOException.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from a load; this is why onDestroy spares the loader while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    // The early return keeps a successful save from reaching the error report
                    // below.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Must run before any broadcastError call, because that method reads the status field.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        persistStatus(STATUS_KEY, s);
    }

    private void persistStatus(String keySuffix, PlaylistStatus status) {
        SharedPreferences sP = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sP != null) {
            SharedPreferences.Editor e = sP.edit();
            if (e != null) {
                e.putString(keySuffix, status.name());
                // commit writes synchronously on the worker thread, so the new value is stored by
                // the time setStatus returns and readStatus sees it from other components.
                e.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored string is a constant name
     * written by persistStatus, which valueOf turns back into the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sP = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sP != null) {
            if (sP.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(sP.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads only the persisted status, so it reflects the last job this service recorded, even
     * after that job has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Uses a max age of 0, so the playlist is loaded whatever the file's age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1581996961_17f2d144d0_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    private void broadcastSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status name is always included; the filename and id are added only when non-null, so
     * receivers must handle these extras being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * All action and broadcast names begin with this prefix, followed by "action." or
     * "broadcast.".
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
