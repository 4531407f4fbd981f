/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action. The current playlist is held in a static field that
 * all three actions share: a successful load sets it, expansion reads it and replaces it with the
 * expanded copy, and a save writes it to a file. Every status change is stored both in a volatile
 * field and in a private preferences file, so other components can query progress through
 * readStatus and the isX helpers without a service instance. Results go out as local broadcasts
 * (loaded, not loaded, expanded, saved or error), most carrying the status name. Cancel intents
 * are caught in onStartCommand on the main thread, where they set a flag and cancel the active
 * loader or expander while the worker is still busy.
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

/**
 * An {@link IntentService} subclass for managing Playlists.
 * <p>
 * The Playlist is loaded, expanded and saved by the Service. The status is
 * kept in the shared preferences, and various local 'broadcast' intents are fired
 * to signal that loading, saving and expansion are complete (or have failed).
 */
public class Audioplayer_1582164994_a92d3ad8c3_PlaylistManager extends IntentService {

    /**
     * Preferences file that holds the last status; readStatus opens the same file, so writer and
     * readers must keep using this one name.
     */
    private static final String PREFSFILE =
            "com.GarviNor.Audioplayer_1582164994_a92d3ad8c3.PlaylistManager";
    /**
     * The value stored under this key is the enum constant's name, so it must stay a valid
     * PlaylistStatus name for readStatus's valueOf to parse it.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Unlike the other actions, this one takes effect in onStartCommand, so it can reach work
     * already running on the worker thread.
     */
    private static final String ACTION_CANCEL =
            "com.GarviNor.Audioplayer_1582164994_a92d3ad8c3.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD =
            "com.GarviNor.Audioplayer_1582164994_a92d3ad8c3.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.GarviNor.Audioplayer_1582164994_a92d3ad8c3.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.GarviNor.Audioplayer_1582164994_a92d3ad8c3.PlaylistManager.action.SAVE";

    /**
     * Receivers match on these exact strings; each begins with the prefix that getActionPrefix
     * returns, as do the action names above.
     */
    private static final String BROADCAST_LOADED =
            "com.GarviNor.Audioplayer_1582164994_a92d3ad8c3.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED =
            "com.GarviNor.Audioplayer_1582164994_a92d3ad8c3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED =
            "com.GarviNor.Audioplayer_1582164994_a92d3ad8c3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED =
            "com.GarviNor.Audioplayer_1582164994_a92d3ad8c3.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.GarviNor.Audioplayer_1582164994_a92d3ad8c3.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by incoming requests and outgoing broadcasts; receivers must read extras
     * with these same strings.
     */
    private static final String EXTRA_FILENAME =
            "com.GarviNor.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.GarviNor.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.GarviNor.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.GarviNor.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.GarviNor.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.GarviNor.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.GarviNor.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.GarviNor.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.GarviNor.PlaylistManager.extra.STATUS";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Default for the resource-id extras when the request does not supply them.
     */
    private static final int NOT_SET = 0;

    /**
     * Static so the playlist outlives each service instance, which is destroyed once the queue
     * empties; load, expand, save and the package accessors all share it.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because it is written on the main thread and read on the worker thread; nothing in
     * this class resets it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled; // set to true by #onStartCommand() on a cancel request
    /**
     * Replaced by each load and save, so a cancel or onDestroy acts on whichever loader is
     * current.
     */
    private volatile Playlist.PlaylistLoader playlistFile; // used by loadPlaylist() and savePlaylist()
    private volatile Playlist.PlaylistExpander expander; // used when expanding
    /**
     * Mirrors the persisted status; broadcasts read this field, so it must be set before they are
     * sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1582164994_a92d3ad8c3_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.class.getSimpleName());
    }

    /* package */
    static void setCurrentPlaylist(Playlist playlist) {
        // Lets package code replace the playlist that a later expand or save acts on.
        Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.loadedPlaylist = playlist;
    }

    /* package */
    static Playlist getCurrentPlaylist() {
        return Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager; onCreate runs before any intent reaches
        // onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs once the queue is empty or after stopSelf; it cancels a pending or running loader
     * unless the status is SAVING, so a save in progress is left to finish, and it cancels any
     * pending or running expander.
     */
    @Override
    public void onDestroy() {
        // long running load/expansion must detect cancellation
        // and SHOULD abort if possible.

        // Should these really be conditional on status != SAVING?
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
                && (playlistFile.isPending()
                || playlistFile.isRunning())) {
            // Cancels by writing the loader's state field directly, the same way onStartCommand
            // does.
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls straight through to super.
        if (intent != null && Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            // Handle the Intent and then stop()
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which repeats the cancellation on any loader or
            // expander still pending or running.
            stopSelf();
        }
        // The cancel intent is still handed to super and queued, so it later reaches
        // onHandleIntent, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.EXTRA_FILENAME);
                // Falls back to one day when the extra is missing; createLoadIntent always
                // supplies 0, which turns the age check off.
                final long maxPlaylistAgeMilliseconds = intent.getLongExtra(
                        Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty name fails at once; broadcastError leaves out a null
                // filename.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    final Playlist playlist = this.loadPlaylist(filename, maxPlaylistAgeMilliseconds);
                    // Because && binds tighter than ||, this reads as cancelled OR (loader exists
                    // and is cancelled) OR (expander exists and is cancelled); it overwrites
                    // whatever status loadPlaylist set.
                    if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()
                            || (this.expander != null && this.expander.isCancelled()))) {
                        // check for cancellation before sending either
                        // the load succeeded or the error intent.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist == null) {
                        // the Playlist could not be loaded (missing, stale or unreadable)
                        final Intent localIntent = new Intent();
                        localIntent
                                .setAction(Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.BROADCAST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        localIntent.putExtra(
                                Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.EXTRA_STATUS,
                                this.status.name());
                        localIntent.putExtra(Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(localIntent);
                    } else {
                        if (playlist != null) {
                            final Intent localIntent = new Intent();
                            localIntent
                                    .setAction(Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.BROADCAST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes current only on success, so a stale or
                            // failed load leaves the previous one in place.
                            Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.loadedPlaylist = playlist;
                            localIntent
                                    .putExtra(Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.EXTRA_FILENAME, filename);
                            localIntent
                                    .putExtra(Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                }
            } else if (Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted before the current playlist is checked, so even the
                // no-playlist error path passes through it.
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.loadedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each missing id extra falls back to NOT_SET and is passed as it stands to
                    // getStringArray below.
                    final int filesResId = intent
                            .getIntExtra(
                                    Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.EXTRA_FILES_RES_ID,
                                    Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.NOT_SET);
                    final int titlesResId = intent
                            .getIntExtra(
                                    Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.EXTRA_TITLES_RES_ID,
                                    Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.NOT_SET);
                    final int descriptionsResId = intent
                            .getIntExtra(
                                    Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                                    Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.NOT_SET);
                    final int trackTypesResId = intent
                            .getIntExtra(
                                    Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                                    Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.NOT_SET);
                    final String filename = intent
                            .getStringExtra(Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.EXTRA_FILENAME);
                    // True only when the flag is set and the name is not empty; a null name passes
                    // this test and is then rejected by savePlaylist with ERROR_SAVING, after the
                    // expanded broadcast has already gone out.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                            Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                            false);

                    Playlist expandedPlaylist;
                    // A cancel that arrived before this request started returns early: it skips
                    // the result handling below and leaves the current playlist unchanged.
                    if (this.cancelled) {
                        expandedPlaylist = null;
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else if (playlist == null) { // serves as double-check
                        expandedPlaylist = null;
                    } else {
                        final Resources res = this.getResources();
                        if (res == null) { // defensive programming style
                            expandedPlaylist = null;
                        } else {
                            // The expander goes into the field before any tracks are added, so a
                            // cancel during addTracks can reach it.
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.title);
                            if (expander == null) { // defensive programming style
                                expandedPlaylist = null;
                            } else {
                                // The four arrays are passed to addTracks by position, in the
                                // order files, titles, descriptions, track types.
                                final String[] filesList = res
                                        .getStringArray(filesResId);
                                final String[] titlesList =  res
                                        .getStringArray(titlesResId);
                                final String[] descriptionsList =  res
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypesList =  res
                                        .getStringArray(trackTypesResId);
                                // populate the missing metadata fields
                                expander.author = playlist.author;
                                // Copies the source playlist's metadata so the built playlist
                                // keeps it.
                                expander.copyright = playlist.copyright;
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expandedPlaylist = expander.addTracks(filesList, titlesList,
                                        descriptionsList, trackTypesList).build();
                            }
                        }
                    }

                    // Cancellation is checked after the build and outranks its result, so a
                    // playlist built after a cancel is discarded.
                    if (expander != null && expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist == null) {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        } else {
                            // Status is set before AudioService hears of the new playlist and
                            // before the expanded broadcast goes out.
                            this.setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                final Intent localIntent = new Intent();
                                localIntent
                                        .setAction(Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.BROADCAST_EXPANDED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one, so a later SAVE
                                // request writes the expanded version.
                                Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.loadedPlaylist = expandedPlaylist;
                                localIntent.putExtra(
                                        Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.EXTRA_PLAYLIST_ID,
                                        expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(localIntent);
                            }
                            // save the expanded Playlist if requested
                            if (saveAfterExpanding) {
                                // Saving runs after the expanded broadcast; the status then moves
                                // through SAVING to SAVED or ERROR_SAVING, with its own broadcast.
                                this.savePlaylist(expandedPlaylist, filename);
                            }
                        }
                    }
                } else {
                    // No current playlist: the error carries neither a filename nor an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.ACTION_SAVE.equals(action)) {
                // SAVING is set again in savePlaylist; if nothing was ever loaded or set, the
                // current playlist is null and the save reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.EXTRA_FILENAME);
                this.savePlaylist(Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.loadedPlaylist, filename);
            } else if (Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Loads the saved Playlist from the given file.
     * @param maxPlaylistAgeMilliseconds the maximum age of the saved Playlist; if it is
     *                                  exceeded the Playlist is flagged as stale and
     *                                  no playlist will be returned. 0 or less disables the check.
     */
    private Playlist loadPlaylist(final String filename, final long maxPlaylistAgeMilliseconds) {
        // Stored in the field before load starts, so a cancel from the main thread can reach it.
        this.playlistFile = new Playlist.PlaylistLoader();
        Playlist saved = null;
        if (playlistFile != null) {
            try {
                // Taken before the load, so the age is measured from when the request began, not
                // from when the read finished.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A loader that ends cancelled without an error leaves the status at LOADING and
                // returns null; the caller then reports CANCELLED_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
                    /* check staleness */
                    final long playlistAge = now - playlistFile.lastModified;
                    // Example: with a one-day limit of 86400000 and a file modified 90000000 ms
                    // before now, the age exceeds the limit and the file is STALE. A negative age,
                    // meaning a modification time after now, is stale too. A limit of 0 or less
                    // skips both tests.
                    if (maxPlaylistAgeMilliseconds > 0L && ( playlistAge < 0L
                            || playlistAge > maxPlaylistAgeMilliseconds) ) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        saved = playlistFile
                                .getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told on the worker thread, before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(saved);
                    }
                } else if (playlistFile.hasError()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass and Java rejects a subclass caught after its superclass.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return saved;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Any of these conditions fails the save without touching the file or the playlistFile
        // field.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            // While this loader is in use the status is SAVING, which onDestroy checks to leave
            // the save running.
            this.playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    this.playlistFile.save(this, filename);
                    // SAVED is reached only when save returns without throwing.
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                } catch (final IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(final PlaylistStatus status) {
        // Every status change goes through here, so the field and the stored value never drift
        // apart.
        this.status = status;
        this.saveStatus(Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.KEY_STATUS, status);
    }

    private void saveStatus(final String key, final PlaylistStatus newValue) {

        final SharedPreferences sharedPreferences = this.getSharedPreferences(
                Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.PREFSFILE, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, newValue.name());
                // commit writes synchronously on the worker thread, so a reader in another
                // component sees the new status once setStatus has returned.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(
                Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.PREFSFILE, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences
                    .contains(Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.KEY_STATUS)) {
                final String statusName = sharedPreferences.getString(
                        Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Reads the persisted value, so a process that ended mid-expansion still reads as expanding
     * afterwards.
     */
    static boolean isExpanding(final ContextWrapper context) {
        boolean expanding = false;
        final PlaylistStatus pls = Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.readStatus(context);
        if (pls == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    /**
     * True for LOADING or EXPANDING only; any other status, including UNKNOWN, gives false.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        boolean loadingOrExpanding = false;
        final PlaylistStatus pls = Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.readStatus(context);
        if (pls == PlaylistStatus.LOADING || pls == PlaylistStatus.EXPANDING) {
            loadingOrExpanding = true;
        }
        return loadingOrExpanding;
    }

    /**
     * True for SAVING or EXPANDING; expansion can end in a save, so both count.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        boolean savingOrExpanding = false;
        final PlaylistStatus pls = Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.readStatus(context);
        if (pls == PlaylistStatus.SAVING || pls == PlaylistStatus.EXPANDING) {
            savingOrExpanding = true;
        }
        return savingOrExpanding;
    }

    static Intent createLoadIntent(final Context c, final String filename) {
        // An explicit intent aimed at this service with ACTION_LOAD; onHandleIntent reads the name
        // from EXTRA_FILENAME.
        final Intent i = new Intent(
                Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.ACTION_LOAD, null, c,
                Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.class);
        i
                .putExtra(Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.EXTRA_FILENAME, filename);
        // a max age of 0 disables the staleness check
        i
                .putExtra(Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * The saved broadcast carries only the filename, with no status or playlist id.
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent localIntent = new Intent();
        localIntent.setAction(Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.BROADCAST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts an error together with the current status.
     * @param filename the file concerned, or null
     * @param playlistId the ID of the Playlist concerned, or null
     */
    private void broadcastError(final String filename, final String playlistId) {
        // The status extra is read from the field when the broadcast is sent, so each caller sets
        // the status before calling this.
        final Intent localIntent = new Intent();
        localIntent.setAction(Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.EXTRA_STATUS,
                this.status.name());
        if (filename != null) {
            localIntent.putExtra(Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Receivers can match every action and broadcast by this prefix; it must equal the start of
     * the action constants above.
     */
    public static String getActionPrefix() {
        return "com.GarviNor.Audioplayer_1582164994_a92d3ad8c3.PlaylistManager.";
    }
}
