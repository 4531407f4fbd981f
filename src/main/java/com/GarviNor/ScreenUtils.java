package com.GarviNor;

import android.content.Context;
import android.content.res.Configuration;

/**
 * What ColumnGridLayoutManager needs to know of the screen.
 */
final class ScreenUtils {
    private ScreenUtils() {
    }

    /** True when the screen-layout size is large or bigger. */
    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The display's width in pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
