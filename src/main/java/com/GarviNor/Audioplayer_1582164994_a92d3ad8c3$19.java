package com.GarviNor;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. No track info fields are changed.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audioplayer_1582164994_a92d3ad8c3 this$0;

    UnableToGetTrackInfoRunnable(Audioplayer_1582164994_a92d3ad8c3 paramAudioplayer_1582164994_a92d3ad8c3)
    {
        this.this$0 = paramAudioplayer_1582164994_a92d3ad8c3;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
