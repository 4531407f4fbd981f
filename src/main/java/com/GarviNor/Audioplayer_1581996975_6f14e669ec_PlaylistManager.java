/*
 * Loads, expands and saves a playlist on the worker thread of an IntentService, and reports each
 * outcome as a local broadcast. Requests arrive as intents whose actions share one prefix.
 * onStartCommand handles cancel at once, while onHandleIntent runs load, expand and save one at a
 * time. The static loadedPlaylist is the shared hand-off: a successful load or expansion replaces
 * it, and expand and save read from it, so a playlist must already be in place for those two to
 * succeed. Each status change is written to shared preferences, and the static is… helpers read it
 * back.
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

import com.GarviNor.Playlist.PlaylistExpander;
import com.GarviNor.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581996975_6f14e669ec_PlaylistManager extends IntentService
{
	/**
	 * These short names become full intent or broadcast actions only when joined with one of the
	 * prefixes below.
	 */
	private static final String ACTION_PLAYLIST_SAVED= "PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_LOADED= "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED= "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED= "PLAYLIST_EXPANDED";
	private static final String ACTION_CANCEL= "CANCEL";
	private static final String ACTION_LOAD= "LOAD";
	private static final String ACTION_EXPAND= "EXPAND";
	private static final String ACTION_SAVE= "SAVE";
	private static final String ACTION_ERROR= "ERROR";

	/**
	 * name of the file the playlist is loaded from or saved to
	 */
	private static final String EXTRA_FILENAME= "com.GarviNor.PlaylistManager.extra.FILENAME";

	/**
	 * string representing one of the statuses listed in {@link PlaylistStatus}
	 */
	private static final String EXTRA_STATUS= "com.GarviNor.PlaylistManager.extra.STATUS";

	/**
	 * Extras passed along with {@link #ACTION_EXPAND} actions
	 */
	private static final String EXTRA_FILES_RES_ID= "com.GarviNor.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID= "com.GarviNor.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID= "com.GarviNor.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID= "com.GarviNor.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING= "com.GarviNor.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Extras passed along with {@link #ACTION_LOAD} actions
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS= "com.GarviNor.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Extras passed along when broadcasting messages
	 */
	private static final String EXTRA_PLAYLIST_ID= "com.GarviNor.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Intent actions and broadcast actions share this base and differ only in the "action." or
	 * "broadcast." segment, so a load request arrives as base + "action.LOAD" and its result
	 * leaves as base + "broadcast.PLAYLIST_LOADED".
	 */
	private static final String PLAYLIST_MANAGER_ACTION_PREFIX= "com.GarviNor.Audioplayer_1581996975_6f14e669ec.PlaylistManager.";
	private static final String PLAYLIST_MANAGER_INTENT_ACTION_PREFIX= PLAYLIST_MANAGER_ACTION_PREFIX + "action.";
	private static final String PLAYLIST_MANAGER_BROADCAST_ACTION_PREFIX= PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.";

	private static final String BROADCAST_ERROR= PLAYLIST_MANAGER_BROADCAST_ACTION_PREFIX + ACTION_ERROR;
	private static final String BROADCAST_PLAYLIST_SAVED= PLAYLIST_MANAGER_BROADCAST_ACTION_PREFIX + ACTION_PLAYLIST_SAVED;
	private static final String BROADCAST_PLAYLIST_LOADED= PLAYLIST_MANAGER_BROADCAST_ACTION_PREFIX + ACTION_PLAYLIST_LOADED;
	private static final String BROADCAST_PLAYLIST_NOT_LOADED= PLAYLIST_MANAGER_BROADCAST_ACTION_PREFIX + ACTION_PLAYLIST_NOT_LOADED;
	private static final String BROADCAST_PLAYLIST_EXPANDED= PLAYLIST_MANAGER_BROADCAST_ACTION_PREFIX + ACTION_PLAYLIST_EXPANDED;

	/**
	 * Name of the preference file that holds the last status name under the STATUS key; setStatus
	 * rewrites it on every change.
	 */
	private static final String PLAYLIST_MANAGER_PERSIST_KEY= "com.GarviNor.Audioplayer_1581996975_6f14e669ec.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS_KEY= "STATUS";

	/**
	 * These are volatile because onStartCommand runs on the main thread and changes them while
	 * onHandleIntent may be reading them on the worker thread.
	 */
	private volatile PlaylistLoader playlistStorage;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Once a cancel intent sets this flag, it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Latest playlist loaded or expanded by this service.
	 */
	private static Playlist loadedPlaylist;

	public Audioplayer_1581996975_6f14e669ec_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(Audioplayer_1581996975_6f14e669ec_PlaylistManager.class.getSimpleName());
	}

	static void setLoadedPlaylist(final Playlist pl)
	{
		loadedPlaylist= pl;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper sends through this manager, so results stay inside the app
		// process.
		broadcastManager= LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		if(status != PlaylistStatus.SAVING) {
			// safe to cancel loading if in that status
			if(playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning())) {
				playlistStorage.state= PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The loader is left alone while status is SAVING because it is then the object writing
		// the file; the expander is cancelled in any status.
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here rather than queued, because queued intents run only after the
		// current one finishes; setting the flags lets the running work notice the cancel.
		if(intent != null && (PLAYLIST_MANAGER_INTENT_ACTION_PREFIX + ACTION_CANCEL).equals(intent.getAction())) {
			cancelled= true;

			if(playlistStorage != null) {
				playlistStorage.state= PlaylistLoader.LoaderState.CANCELLED;
			}
			if(playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued here; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent is ignored, with no status change and no broadcast.
		if(intent == null) {
			return;
		}
		final String action= intent.getAction();
		if((PLAYLIST_MANAGER_INTENT_ACTION_PREFIX + ACTION_LOAD).equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			Playlist p= null;
			final String filename= intent.getStringExtra(EXTRA_FILENAME);
			// With no extra, the maximum age is one day; createLoadIntent passes 0, which turns
			// the age check in loadPlaylist off.
			final long maxAge= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
			if(filename != null && !"".equals(filename)) {
				p= loadPlaylist(filename, maxAge);
			}
			else {
				// A null or empty filename ends the request as ERROR_LOADING, and the error
				// broadcast carries no playlist id.
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}

			// Cancellation takes priority over a result: even a loaded playlist is reported as
			// CANCELLED_LOADING if the service, the loader or the expander was cancelled.
			if(cancelled || (playlistStorage != null && playlistStorage.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
			}
			else if(p != null) {
				// report that the playlist was loaded
				if(p != null) {
					final Intent i= new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced before the broadcast, so receivers can fetch
					// it with getLoadedPlaylist.
					loadedPlaylist= p;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, p.id);
					broadcastManager.sendBroadcast(i);
				}
			}
			else {
				final Intent i= new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
			}
		}
		else if((PLAYLIST_MANAGER_INTENT_ACTION_PREFIX + ACTION_EXPAND).equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from whatever playlist is shared at this moment; with none, the
			// request ends as ERROR_EXPANDING with no filename or id.
			final Playlist basePlaylist= loadedPlaylist;
			final String basePlaylistId;
			Playlist expandedPlaylist= null;
			if(basePlaylist != null) {
				basePlaylistId= basePlaylist.id;
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
			// Each resource id defaults to 0 when its extra is absent.
			final int filesResId= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename= intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag set and a non-empty filename; a null filename still passes
			// this test, and savePlaylist then reports ERROR_SAVING.
			final boolean toSave= !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, basePlaylistId);
				return;
			}
			else if(basePlaylist != null) {
				final Resources res= getResources();
				if(res != null) {
					// The expander takes the base id and title, then copies folder, source URL,
					// owner and tracks from the base playlist; the four string arrays are passed
					// to addTracks, and build produces the expanded playlist.
					playlistExpander= new PlaylistExpander(basePlaylist.id, basePlaylist.title);
					if(playlistExpander != null) {
						final String[] files= res.getStringArray(filesResId);
						final String[] titles= res.getStringArray(titlesResId);
						final String[] descriptions= res.getStringArray(descriptionsResId);
						final String[] trackTypes= res.getStringArray(trackTypesResId);
						playlistExpander.folder= basePlaylist.folder;
						playlistExpander.sourceUrl= basePlaylist.sourceUrl;
						playlistExpander.ownerId= basePlaylist.ownerId;
						playlistExpander.tracks= basePlaylist.tracks;
						expandedPlaylist= playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancel that arrives while the build runs throws away the result, even if one was
			// produced.
			if(playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, basePlaylistId);
				return;
			}
			else if(expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told about the expanded playlist before the shared playlist is
				// replaced and before the broadcast goes out.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if(expandedPlaylist != null) {
					// report that the playlist was expanded
					final Intent i= new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);

					loadedPlaylist= expandedPlaylist;
					i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(i);
				}
				// The save runs after the EXPANDED broadcast, so status moves EXPANDED → SAVING →
				// SAVED (or ERROR_SAVING), and listeners get the expanded broadcast first.
				if(toSave) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, basePlaylistId);
			}
		}
		else if((PLAYLIST_MANAGER_INTENT_ACTION_PREFIX + ACTION_SAVE).equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename= intent.getStringExtra(EXTRA_FILENAME);
			// The save writes whatever playlist is shared; if there is none, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(loadedPlaylist, filename);
		}
		else if((PLAYLIST_MANAGER_INTENT_ACTION_PREFIX + ACTION_CANCEL).equals(action)) {
			// cancel is handled in onStartCommand
		}
	}

	/**
	 * Attempts to load a playlist from the given file, rejecting it when older than maxAge
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist p= null;
		playlistStorage= new PlaylistLoader();
		if(playlistStorage != null) {
			try {
				// The time is read before load, so the age is measured from the moment of the
				// request.
				final long now= System.currentTimeMillis();
				playlistStorage.load(this, filename);

				// If the loader was cancelled without an error, no status is set here: LOADING
				// stays in place, p stays null, and the caller's cancel check reports the outcome.
				if(!playlistStorage.isCancelled() && !playlistStorage.hasError()) {
					// check age
					final long age= now - playlistStorage.lastModified;
					// With maxAge of one day (86,400,000 ms), a file last changed 90,000,000 ms
					// ago is STALE. A modification time in the future gives a negative age and is
					// also STALE. A maxAge of 0 accepts any age.
					if(maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						p= playlistStorage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				}
				else if(playlistStorage.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	private void savePlaylist(final Playlist pl, final String filename)
	{
		// Only this path ends in SAVED and returns early; a null playlist, a null or empty
		// filename, or an IOException all fall through to ERROR_SAVING.
		if(pl != null && (filename != null && !"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// playlistStorage now refers to this writer, so onDestroy's SAVING check protects the
			// save that is in progress.
			playlistStorage= new PlaylistLoader(pl);
			if(playlistStorage == null) {
				return;
			}
			try {
				playlistStorage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			}
			catch(final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	private void setStatus(final PlaylistStatus s)
	{
		// The field and the stored value always change together, so readStatus in other components
		// sees the same status as this instance.
		status= s;
		persistStatus(PLAYLIST_MANAGER_STATUS_KEY, s);
	}

	private void persistStatus(final String key, final PlaylistStatus value)
	{
		SharedPreferences settings= getSharedPreferences(PLAYLIST_MANAGER_PERSIST_KEY, Context.MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor= settings.edit();
			if(editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the stored status is current before the worker
				// moves on to the next step.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(final ContextWrapper cw)
	{
		PlaylistStatus s= PlaylistStatus.UNKNOWN;
		SharedPreferences settings= cw.getSharedPreferences(PLAYLIST_MANAGER_PERSIST_KEY, Context.MODE_PRIVATE);
		if(settings != null && settings.contains(PLAYLIST_MANAGER_STATUS_KEY)) {
			// The status is UNKNOWN when no key is stored; valueOf throws IllegalArgumentException
			// if the stored string is not a PlaylistStatus name.
			s= PlaylistStatus.valueOf(settings.getString(PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	/**
	 * This helper and the next two read only the stored status, so they work from any context
	 * whether or not an instance is running.
	 */
	static boolean isExpanding(final ContextWrapper cw)
	{
		final PlaylistStatus s= readStatus(cw);
		return s == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper cw)
	{
		final PlaylistStatus s= readStatus(cw);
		return s == PlaylistStatus.LOADING
				|| s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw)
	{
		final PlaylistStatus s= readStatus(cw);
		return s == PlaylistStatus.SAVING
				|| s == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent tmpIntent= new Intent(PLAYLIST_MANAGER_INTENT_ACTION_PREFIX
			+ ACTION_LOAD, null, context,
			Audioplayer_1581996975_6f14e669ec_PlaylistManager.class);
		tmpIntent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns the staleness check off, so any existing file loads.
		tmpIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return tmpIntent;
	}

	private void sendSavedBroadcast(final String filename)
	{
		final Intent i= new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void sendErrorBroadcast(final String filename, final String playlistId)
	{
		// The status name is read when the broadcast is sent, so callers set the status first;
		// filename and playlist id are left out when they are null.
		final Intent i= new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	public static String getActionPrefix()
	{
		// Receivers add "broadcast." and an action name to this prefix to build the result actions
		// they listen for.
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}
}
