package com.GarviNor;

/**
 * Listener for one item's track details. It forwards the loaded details with the item it was
 * created for.
 */
final class Audioplayer_1581996975_6f14e669ec$16 implements TrackDetailsLoader.TrackLoadListener {
    final AudioItem item;
    final Audioplayer_1581996975_6f14e669ec this$0;

    Audioplayer_1581996975_6f14e669ec$16(final Audioplayer_1581996975_6f14e669ec this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackDetails t) {
        this$0.showTrackDetails(item, t);
    }

    @Override
    public final void onError(String exc, int sC) {
        // Only codes -3 and -1 record the message. Any other code is ignored and leaves
        // trackErrorMessage unchanged.
        if (sC == -3 || sC == -1) {
            this$0.trackErrorMessage = exc;
        }
    }
}
