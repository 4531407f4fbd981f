/*
 * Checks the column count of the track list's GridLayoutManager, read through spanCount, on the
 * Audioplayer_1581996975_6f14e669ec activity. One test uses an xlarge mdpi screen 1200dp wide and
 * widens the list to 1600 pixels before the first layout. It expects 4 columns after that layout,
 * and again after the list is detached and re-attached. The other test uses the default
 * configuration and expects the 3 columns the list asks for.
 */
package com.GarviNor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The track list's columns, on a screen 1200 pixels wide, for a list 1600 pixels wide. */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    @Before
    public void forgetEarlierReceivers() {
        Host.reset();
    }

    @Test
    @Config(qualifiers = "w1200dp-h1600dp-xlarge-mdpi")
    public void largeScreenColumnsFollowTheListWidth() {
        ActivityController<Audioplayer_1581996975_6f14e669ec> controller =
                Robolectric.buildActivity(Audioplayer_1581996975_6f14e669ec.class).create();
        RecyclerView list = controller.get().trackList;
        // Set before start() so the first layout already uses 1600 pixels; at mdpi one dp is one
        // pixel.
        list.getLayoutParams().width = 1600;
        // attached before it is laid out
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1600, list.getWidth());
        // With the list at 1600 pixels the count rises from 3 to 4.
        assertEquals(4, spanCount(list));

        // attached again once laid out: the count starts again from the 3 asked for
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        // Removing and adding the same view re-attaches it after it has been laid out, which runs
        // the column count again.
        parent.addView(list);
        assertEquals(4, spanCount(list));
    }

    @Test
    public void otherScreensKeepTheGivenColumns() {
        RecyclerView list = Robolectric.setupActivity(Audioplayer_1581996975_6f14e669ec.class).trackList;
        shadowOf(Looper.getMainLooper()).idle();
        // Without the large-screen qualifiers the count stays at 3.
        assertEquals(3, spanCount(list));
    }

    private static int spanCount(RecyclerView list) {
        return ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
    }
}
