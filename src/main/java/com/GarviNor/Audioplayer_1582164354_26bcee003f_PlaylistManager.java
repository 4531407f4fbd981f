/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread, driven
 * by action intents. onHandleIntent sends LOAD to loadPlaylist, builds an expanded playlist from
 * four string-array resources on EXPAND, and passes SAVE to savePlaylist. Each outcome is reported
 * through LocalBroadcastManager broadcasts that carry filename, id or status extras. Every status
 * change is also written to a private SharedPreferences file, so other components can poll it
 * through readStatus and the is... helpers. CANCEL is caught in onStartCommand on the main thread,
 * while the static currentPlaylist carries results between requests, so EXPAND and SAVE need an
 * earlier successful LOAD or setCurrentPlaylist.
 */
package com.GarviNor;

import android.app.AlarmManager;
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
 * A IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1582164354_26bcee003f_PlaylistManager extends IntentService {

    /**
     * Constant extra parameter values
     */
	
    public static final String ACTION_PREFIX = "com.ExampleVendor.Audioplayer_1582164354_26bcee003f.PlaylistManager.";
    public static final String EXTRA_PREFIX = "com.ExampleVendor.PlaylistManager.";

    /**
     * Public actions
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Public broadcasts
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Public extras
     */

    public static final String EXTRA_PLAYLIST_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Ids of string-array resources read during EXPAND. A missing extra defaults to 0, which makes
     * Resources.getStringArray throw Resources.NotFoundException, so callers must supply all four.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Upper bound on the playlist file's age, measured from its lastModified to the load time. A
     * missing extra means one day (AlarmManager.INTERVAL_DAY); zero or a negative value accepts a
     * file of any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Only read for EXPAND. An empty filename extra turns the save off, but a missing filename
     * still reaches savePlaylist, which then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";


    /** (single) instance of the playlist manged by this class */
    private static Playlist currentPlaylist = null;

    /** current playlist status (not existing, fresh or stale) **/
    private volatile PlaylistStatus status  = PlaylistStatus.UNKNOWN;

    /** flag indicating if request was cancelled **/
    private volatile boolean cancelled = false;

    /** object used to load and save playlist files */
    private volatile Playlist.PlaylistLoader loader = null;

    /** object used to keep track of and expands playlists */
    private volatile Playlist.PlaylistExpander expander = null;

    /** name of the shared preferences file that holds the status */
    private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0,ACTION_PREFIX.length()-1);

    /**
     * The field is static, so the playlist outlives a destroyed service instance for as long as
     * the process lives. It is written on the worker thread and read by other components through
     * getCurrentPlaylist.
     */
    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Every status transition goes through here, keeping the volatile field and the persisted
     * "STATUS" entry in step.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status =  newStatus;
        persistStatus("STATUS",status);
    }

    /**
     * The enum constant's name is stored so readStatus can restore it with valueOf. commit()
     * writes synchronously on the worker thread, so the new value is on disk before the broadcast
     * that follows it.
     */
    private void persistStatus(String name, PlaylistStatus status) {

        SharedPreferences sharedPref = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the file or key is absent. A stored string that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains("STATUS")) {
            String statusName = sharedPref.getString("STATUS",PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Convenience methods
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a LOAD or EXPAND request is in progress according to the persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a SAVE or EXPAND request is in progress according to the persisted status.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method for creating an Intent for running this service
     * to load the specified file as the playlist XML file
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit component intent, so it is always delivered to this service class.
        Intent loadIntent = new Intent(ACTION_LOAD,null, context, Audioplayer_1582164354_26bcee003f_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_PLAYLIST_FILENAME,filename);
        // always retrieve the playlist
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,0l /* ageMillisecs*/);
        return loadIntent;
    }

    public Audioplayer_1582164354_26bcee003f_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1582164354_26bcee003f_PlaylistManager");
    }

    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcasts sent by this service stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to finish, so only a pending or running load is marked
        // cancelled. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander!= null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued. Cancelling here
            // reaches the current loader or expander at once instead of waiting behind queued
            // requests.
            if (ACTION_CANCEL.equals(action)) {
                // do this here since we want it to be responsive
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any helper still pending
                // or running.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still queued for onHandleIntent. CANCEL is a no-op
        // when it reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     *
     * @param intent The value passed to
     *               {@link Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // Without the extra, a file older than one day is reported as STALE rather than
                // loaded.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

                // An empty or missing filename fails before a loader is created. The error
                // broadcast then carries status ERROR_LOADING and no filename when the extra was
                // null.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // A cancel can land on the flag, the loader or the expander, so all three are
                // checked before any result is published.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent doneIntent = new Intent();
                            doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            setCurrentPlaylist(playlist);
                            doneIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                            doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(doneIntent);
                        }
                    } else {
                        // playlist was not loaded
                        Intent doneIntent = new Intent();
                        doneIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        doneIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                        doneIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                        broadcastManager.sendBroadcast(doneIntent);
                    }
                } else {
                    // Cancellation wins even when a playlist was read, and currentPlaylist keeps
                    // its old value. AudioService.onPlaylistLoaded may already have been called
                    // inside loadPlaylist.
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                updateStatus(PlaylistStatus.EXPANDING);

                // Takes a local copy so a concurrent setCurrentPlaylist cannot swap the playlist
                // mid-expansion.
                Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
                }
                String playlistId = loadedPlaylist.id;

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                String path = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // Example: a path of "" gives false. A null path gives true when the flag is set,
                // and savePlaylist then rejects the null.
                boolean bSaveAfterExpanding = !"".equals(path) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                // Checked before any resources are read, so a cancel that came in earlier stops
                // the request without building anything.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field so that onStartCommand or onDestroy
                        // can cancel it while addTracks runs.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id,loadedPlaylist.title);
                        if (expander != null) {
                            String[] audioFiles = resources.getStringArray(filesResId);
                            String[] audioTitles = resources.getStringArray(titlesResId);
                            String[] audioDescriptions = resources.getStringArray(descriptionsResId);
                            String[] audioTrackTypes = resources.getStringArray(trackTypesResId);
                            expander.filesPath = loadedPlaylist.filesPath;
                            expander.descriptionsPath = loadedPlaylist.descriptionsPath;
                            expander.titlesPath = loadedPlaylist.titlesPath;
                            expander.trackTypesPath = loadedPlaylist.trackTypesPath;
                            // The four arrays are handed over together. The expander inherits the
                            // loaded playlist's path fields, so the result keeps the same file
                            // locations.
                            expandedPlaylist = expander.addTracks(audioFiles,audioTitles,audioDescriptions,audioTrackTypes).build();
                        }
                    }
                }
                // A cancel during addTracks or build is reported as CANCELLED_EXPANDING and no
                // expanded playlist is published.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the expanded playlist before the broadcast goes
                    // out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent doneIntent = new Intent();
                        doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the shared playlist means a later SAVE writes the expanded
                        // version.
                        currentPlaylist = expandedPlaylist;
                        doneIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(doneIntent);
                    }
                    if (bSaveAfterExpanding) {
                        // Runs on the same worker thread, so the status moves on from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, path);
                        // doneIntent gets send in savePlaylist
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {

                updateStatus(PlaylistStatus.SAVING);

                // SAVE writes whatever currentPlaylist holds; a null playlist or filename ends as
                // ERROR_SAVING.
                String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                Playlist loadedPlaylist = currentPlaylist;
                savePlaylist(loadedPlaylist,filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Loads a playlist from a file - this process includes deserializing the playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        // A new loader for each call replaces the field, so a cancel always targets the active
        // load.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so the file's age is measured against the
                // request start.
                long time = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    // Example: time 10,000,000 and lastModified 9,000,000 give an age of 1,000,000
                    // ms, which is within the one-day default of 86,400,000, so the playlist is
                    // FRESH. A lastModified in the future gives a negative age, which is STALE
                    // unless the limit is 0 or less.
                    long ageMilliSecs = time - loader.lastModified;
                    if ((maxAgeMillisecs <= 0l) || (ageMilliSecs >= 0l && ageMilliSecs <= maxAgeMillisecs)) {
                        // FRESH is set only after getPlaylist succeeds. Its IOException ends as
                        // ERROR_LOADING.
                        playlist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasError()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fe) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ie) {
                ie.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a playlist to a file - this process includes serializing the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Rejects the request before any loader is created. The error broadcast carries the
        // filename only when it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            // error!!!
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // Replaces the field, so while the status is SAVING, onDestroy leaves this loader alone.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this,filename);
            updateStatus(PlaylistStatus.SAVED);
            // SAVED is persisted before the broadcast, so receivers polling readStatus already see
            // it.
            broadcastSaved(filename);
        }
        catch (IOException ie) {
            ie.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
    }

    /**
     * Sent only after a successful save, with the filename that was written.
     */
    private void broadcastSaved(String filename)
    {
        Intent doneIntent = new Intent();
        doneIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        doneIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        broadcastManager.sendBroadcast(doneIntent);
    }

    /**
     * Carries the current status name, which lets receivers tell which step failed and how
     * (ERROR_*, CANCELLED_* or NOT_FOUND). Filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename,String playlistId)
    {
        Intent doneIntent = new Intent();
        doneIntent.setAction(BROADCAST_ERROR);
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        doneIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) {
            doneIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(doneIntent);
    }
}
