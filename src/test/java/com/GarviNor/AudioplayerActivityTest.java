/*
 * Runs the same screen checks against each activity class from builds(), starting the playlist
 * services the activity queues by hand through Host. Each test either starts the screen with
 * nothing saved, or first saves a one-track playlist with startWith and then starts the activity.
 * A tap goes through track(), which idles the main looper so the row is bound first. The info
 * dialog and the toast are polled with waitFor, which keeps idling the main looper so that work
 * finished on other threads can post its result.
 */
package com.GarviNor;

import static com.GarviNor.Host.app;
import static com.GarviNor.Host.serve;
import static com.GarviNor.Host.startNext;
import static com.GarviNor.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The three builds of the main screen: their track list and a tapped track's info. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioplayerActivityTest {
    /**
     * The "{0}" name labels each run with its activity class, so a failure shows which class it
     * came from.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> builds() {
        return Arrays.asList(new Object[][]{
                {Audioplayer_1581996975_6f14e669ec.class},
                {Audioplayer_1582164354_26bcee003f.class},
                {Audioplayer_1582164994_a92d3ad8c3.class}});
    }

    /**
     * The activity class for this run, set once per parameter row through the constructor.
     */
    private final Class<? extends AudioplayerActivity> build;

    public AudioplayerActivityTest(Class<? extends AudioplayerActivity> build) {
        this.build = build;
    }

    /**
     * Clears the process-wide LocalBroadcastManager, so receivers left by earlier tests do not see
     * this test's broadcasts.
     */
    @Before
    public void forgetEarlierReceivers() {
        Host.reset();
    }

    @Test
    public void startsAndListsTheBundledTracksWhenNoneIsSaved() {
        AudioplayerActivity activity = Robolectric.setupActivity(build);
        startNext(); // LOAD: nothing saved
        startNext(); // EXPAND from the bundled tracks, then save
        // startNext takes services in the order they were started, so LOAD runs before EXPAND; the
        // three tracks come from the bundled arrays, with "Morning Walk" first.
        assertEquals(3, activity.tracks.size());
        assertEquals("Morning Walk", ((TextView) track(activity, 0)).getText().toString());
        // The file appears only because EXPAND saves after expanding.
        assertTrue(app().getFileStreamPath(AudioplayerActivity.PLAYLIST_FILE).exists());
    }

    @Test
    public void showsTheTagsOfALocalFile() throws IOException {
        File song = new File(app().getFilesDir(), "song.mp3");
        try (FileOutputStream out = new FileOutputStream(song)) {
            // Sixteen zero bytes are enough for the file to exist; the artist tag comes from the
            // shadow retriever, which keys it by path and not by file content.
            out.write(new byte[16]);
        }
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tagged");
        AudioplayerActivity activity = startWith(song.getPath());
        track(activity, 0).performClick();
        // Dialog 3 is already showing straight after the tap, before the info dialog (id 2) has
        // appeared.
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        waitFor(() -> trackInfo(activity) != null);
        assertTrue(message(trackInfo(activity)).contains("The Tagged"));
        // The pending request field is cleared once the info has been shown.
        assertNull(activity.trackInfoRequest);
    }

    @Test
    public void showsAStreamWithoutTags() throws IOException {
        // The server listens on a free loopback port, and no tags are registered for its URL.
        AudioplayerActivity activity = startWith(serve("/live.mp3", "audio/mpeg", new byte[16]));
        track(activity, 0).performClick();
        waitFor(() -> trackInfo(activity) != null);
        // "Live" is the title given in startWith, so the dialog still shows the playlist's own
        // fields when the stream has no tags.
        assertTrue(message(trackInfo(activity)).contains("Live"));
        assertFalse(message(trackInfo(activity)).contains("The Tagged"));
    }

    @Test
    public void toastsWhenTheTrackCannotBeOpened() throws IOException {
        // The path is never written, so opening the track fails.
        AudioplayerActivity activity = startWith(new File(app().getFilesDir(), "gone.mp3").getPath());
        track(activity, 0).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Null here means no dialog with id 3 was ever created for this tap.
        assertNull(shadowOf(activity).getDialogById(3));
    }

    /** Starts the screen with a saved playlist of one track at the location. */
    private AudioplayerActivity startWith(String location) throws IOException {
        // The playlist is saved before the activity is created, so its LOAD finds the file and
        // only one startNext is needed.
        Playlist playlist = new Playlist("saved", "Saved");
        playlist.tracks.add(new AudioItem(location, "Live", "Live", "music"));
        new Playlist.PlaylistLoader(playlist).save(app(), AudioplayerActivity.PLAYLIST_FILE);
        AudioplayerActivity activity = Robolectric.setupActivity(build);
        startNext(); // LOAD
        assertEquals(1, activity.tracks.size());
        return activity;
    }

    private static android.view.View track(AudioplayerActivity activity, int position) {
        // Runs pending layout first; without it findViewHolderForAdapterPosition can return null
        // and itemView would throw.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity.trackList.findViewHolderForAdapterPosition(position).itemView;
    }

    private static AlertDialog trackInfo(AudioplayerActivity activity) {
        Dialog dialog = shadowOf(activity).getDialogById(2);
        // Returns null both before the dialog is created and while it is hidden, so waitFor can
        // poll it as a condition.
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }
}
