/*
 * Runs one suite against four PlaylistManager IntentService classes, each paired with the prefix
 * its intent extras use. Action and broadcast names are built from the prefix each class reports
 * through its static getActionPrefix. Commands go through Host.start, which drains the worker
 * looper before the assertions run. Each outcome is checked twice: against the last local
 * broadcast recorded since @Before, and against the status the class stores, read through
 * readStatus. Every static member is reached by name through call(), so classes that name their
 * playlist accessor "loaded" or "current" can share the tests.
 */
package com.GarviNor;

import static com.GarviNor.Host.app;
import static com.GarviNor.Host.record;
import static com.GarviNor.Host.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** The four builds' PlaylistManagers, each started as Android starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> builds() {
        // The second column is the extras prefix; one row's prefix differs from the other three.
        return Arrays.asList(new Object[][]{
                {Audioplayer_1581996961_17f2d144d0_PlaylistManager.class, "com.GarviNor.PlaylistManager.extra."},
                {Audioplayer_1581996975_6f14e669ec_PlaylistManager.class, "com.GarviNor.PlaylistManager.extra."},
                {Audioplayer_1582164354_26bcee003f_PlaylistManager.class, "com.ExampleVendor.PlaylistManager.extra."},
                {Audioplayer_1582164994_a92d3ad8c3_PlaylistManager.class, "com.GarviNor.PlaylistManager.extra."}});
    }

    private final Class<? extends IntentService> manager;
    private final String extra;
    private final String prefix;
    /**
     * Filled by the receiver in arrival order; assertLast reads the last entry.
     */
    private List<Intent> broadcasts;

    public PlaylistManagerTest(Class<? extends IntentService> manager, String extra) {
        this.manager = manager;
        this.extra = extra;
        // Read by reflection in the constructor, so the prefix is ready before listen() builds the
        // action names.
        this.prefix = (String) call("getActionPrefix");
    }

    @Before
    public void listen() {
        // Reset before record, so the new receiver is the only one registered on the fresh
        // instance.
        Host.reset();
        broadcasts = record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    @Test
    public void savedPlaylistLoadsBackTheSame() {
        Playlist saved = fullPlaylist();
        // Saved from the current playlist, so this must be set before SAVE runs.
        setCurrent(saved);
        start(action("SAVE").putExtra(extra + "FILENAME", "list.xml"));
        assertLast("PLAYLIST_SAVED", PlaylistStatus.SAVED);

        // Cleared so the loaded playlist cannot simply be the saved object still in place.
        setCurrent(null);
        start((Intent) call("createLoadIntent", app(), "list.xml"));
        assertLast("PLAYLIST_LOADED", PlaylistStatus.FRESH);
        // Index 0 is the PLAYLIST_SAVED broadcast and index 1 is PLAYLIST_LOADED.
        assertEquals("p1", broadcasts.get(1).getStringExtra(extra + "PLAYLIST_ID"));
        Playlist loaded = current();
        // The compared fields include "Title & <more>" and a null titlesPath, so escaping and
        // nulls must survive the round trip.
        assertEquals(fields(saved), fields(loaded));
        assertEquals(2, loaded.tracks.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(track(saved.tracks.get(i)), track(loaded.tracks.get(i)));
        }
        // The loaded item's fileName is the part of its URL location after the last slash.
        assertEquals("two.ogg", loaded.tracks.get(1).fileName);
        // Loading also leaves an equal playlist in AudioService.playlist.
        assertEquals(loaded, AudioService.playlist);
    }

    @Test
    public void expandAddsTheArrayTracksThenSaves() {
        setCurrent(new Playlist("base", "Base"));
        start(action("EXPAND").putExtra(extra + "FILENAME", "expanded.xml")
                .putExtra(extra + "FILES_RES_ID", R.array.track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true));
        // EXPANDED comes first, and SAVE_AFTER_EXPANDING then makes PLAYLIST_SAVED the last
        // broadcast.
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertLast("PLAYLIST_SAVED", PlaylistStatus.SAVED);
        Playlist expanded = current();
        // Id and title are kept from the base playlist; only tracks are added.
        assertEquals(Arrays.asList("base", "Base"), Arrays.asList(expanded.id, expanded.title));
        assertEquals(3, expanded.tracks.size());
        AudioItem first = expanded.tracks.get(0);
        assertEquals(Arrays.asList("morning_walk.mp3", "Morning Walk", "An acoustic piece for slow mornings", "music"),
                Arrays.asList(first.fileName, first.title, first.description, first.trackType));
        assertTrue(app().getFileStreamPath("expanded.xml").exists());
        assertEquals(expanded, AudioService.playlist);
    }

    @Test
    public void loadReportsStaleMissingMalformedAndUnnamedFiles() throws IOException {
        setCurrent(new Playlist("old", "Old"));
        start(action("SAVE").putExtra(extra + "FILENAME", "old.xml"));
        // Backdated two days (2 × 86400000 ms) against a one-day MAX_AGE_MILLISECS, so 2 days > 1
        // day gives STALE.
        app().getFileStreamPath("old.xml").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        start(action("LOAD").putExtra(extra + "FILENAME", "old.xml").putExtra(extra + "MAX_AGE_MILLISECS", 86400000L));
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

        start((Intent) call("createLoadIntent", app(), "missing.xml"));
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        try (FileOutputStream out = app().openFileOutput("bad.xml", 0)) {
            // The track and playlist elements are never closed, so parsing fails with
            // ERROR_LOADING.
            out.write("<playlist id=\"x\"><track location=\"a.mp3\"/>".getBytes("UTF-8"));
        }
        start((Intent) call("createLoadIntent", app(), "bad.xml"));
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);

        start((Intent) call("createLoadIntent", app(), ""));
        // A file name with no characters is reported under the ERROR action, not
        // PLAYLIST_NOT_LOADED.
        assertLast("ERROR", PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void expandWithoutAPlaylistAndSaveWithoutANameFail() {
        setCurrent(null);
        start(action("EXPAND"));
        // EXPAND with no current playlist fails before any resource is read.
        assertLast("ERROR", PlaylistStatus.ERROR_EXPANDING);

        setCurrent(new Playlist("p", "P"));
        start(action("SAVE"));
        // SAVE without a FILENAME extra fails with ERROR_SAVING.
        assertLast("ERROR", PlaylistStatus.ERROR_SAVING);
    }

    @Test
    public void cancelEndsTheLoadsStartedAfterIt() {
        ServiceController<? extends IntentService> controller = Robolectric.buildService(manager).create();
        // Both commands are queued on one controller before any idling, with start ids 1 and 2, so
        // CANCEL is handled first and the later load ends as CANCELLED_LOADING.
        controller.withIntent(action("CANCEL")).startCommand(0, 1);
        controller.withIntent((Intent) call("createLoadIntent", app(), "any.xml")).startCommand(0, 2);
        Host.idle(controller.get());
        assertLast("ERROR", PlaylistStatus.CANCELLED_LOADING);
    }

    @Test
    public void statusQueriesReadTheLastStoredStatus() {
        // UNKNOWN is the status before any command has run in this test's fresh application.
        assertEquals(PlaylistStatus.UNKNOWN, call("readStatus", app()));
        setCurrent(new Playlist("p", "P"));
        // without resource ids the expansion throws, and the status stays EXPANDING
        assertThrows(Resources.NotFoundException.class,
                () -> Robolectric.buildIntentService(manager, action("EXPAND")).create().handleIntent());
        assertEquals(PlaylistStatus.EXPANDING, call("readStatus", app()));
        assertEquals(Arrays.asList(true, true, true), Arrays.asList(call("isExpanding", app()),
                call("isLoadingOrExpanding", app()), call("isSavingOrExpanding", app())));

        // A completed SAVE replaces the EXPANDING status, so all three queries turn false.
        start(action("SAVE").putExtra(extra + "FILENAME", "p.xml"));
        assertEquals(Arrays.asList(false, false, false), Arrays.asList(call("isExpanding", app()),
                call("isLoadingOrExpanding", app()), call("isSavingOrExpanding", app())));
    }

    private Intent action(String name) {
        // An explicit intent to the manager class, named prefix + "action." + name.
        return new Intent(prefix + "action." + name, null, app(), manager);
    }

    private void assertLast(String broadcast, PlaylistStatus status) {
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(prefix + "broadcast." + broadcast, last.getAction());
        // SAVED and LOADED broadcasts get no STATUS check here; for example, assertLast("ERROR",
        // ERROR_SAVING) expects the STATUS extra "ERROR_SAVING".
        if (!broadcast.equals("PLAYLIST_SAVED") && !broadcast.equals("PLAYLIST_LOADED")) {
            assertEquals(status.name(), last.getStringExtra(extra + "STATUS"));
        }
        // The stored status must agree with the broadcast one.
        assertEquals(status, call("readStatus", app()));
    }

    private Playlist current() {
        // Audioplayer_1581996975_6f14e669ec_PlaylistManager names its accessor getLoadedPlaylist;
        // the other classes use getCurrentPlaylist.
        return (Playlist) call(manager == Audioplayer_1581996975_6f14e669ec_PlaylistManager.class
                ? "getLoadedPlaylist" : "getCurrentPlaylist");
    }

    private void setCurrent(Playlist playlist) {
        call(manager == Audioplayer_1581996975_6f14e669ec_PlaylistManager.class
                ? "setLoadedPlaylist" : "setCurrentPlaylist", playlist);
    }

    /** Calls the manager's static method of that name. */
    private Object call(String name, Object... args) {
        // The first declared method with that name is used, whatever its parameter types, so
        // overloads are not told apart.
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                try {
                    // A null receiver works because only static methods are called; setAccessible
                    // above lets private ones be reached too.
                    return method.invoke(null, args);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // Wrapped so that a failing or unreachable method fails the test instead of
                    // escaping as a checked exception.
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static Playlist fullPlaylist() {
        // The ampersand and angle brackets exercise escaping when the playlist is written and read
        // back.
        Playlist p = new Playlist("p1", "Title & <more>");
        p.description = "description";
        p.artwork = "artwork.png";
        p.author = "author";
        p.genre = "genre";
        p.copyright = "copyright";
        p.folder = "folder";
        p.sourceUrl = "http://example.com/list";
        p.ownerId = "owner";
        p.filesPath = "files";
        p.descriptionsPath = "descriptions";
        p.titlesPath = null;
        p.trackTypesPath = "types";
        p.tracks.add(new AudioItem("/music/one.mp3", "One", "first", "music"));
        // Quotes in the title and an empty description must round-trip unchanged.
        p.tracks.add(new AudioItem("http://example.com/two.ogg", "Two \"2\"", "", "speech"));
        return p;
    }

    private static List<String> fields(Playlist p) {
        // Collected into one list so a single assertEquals compares every field and prints them
        // all on failure.
        return Arrays.asList(p.id, p.title, p.description, p.artwork, p.author, p.genre, p.copyright, p.folder,
                p.sourceUrl, p.ownerId, p.filesPath, p.descriptionsPath, p.titlesPath, p.trackTypesPath);
    }

    private static List<String> track(AudioItem t) {
        return Arrays.asList(t.location, t.fileName, t.title, t.description, t.trackType);
    }
}
