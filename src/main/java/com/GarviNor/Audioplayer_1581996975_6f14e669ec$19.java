package com.GarviNor;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched. No track
 * fields change.
 */
final class Audioplayer_1581996975_6f14e669ec$19 implements Runnable {
    final Audioplayer_1581996975_6f14e669ec this$0;

    Audioplayer_1581996975_6f14e669ec$19(final Audioplayer_1581996975_6f14e669ec this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
