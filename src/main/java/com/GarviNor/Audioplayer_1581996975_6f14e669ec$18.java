package com.GarviNor;

/**
 * Shows the track info for one item with only its title and location. Every other field is set to
 * an empty string.
 */
final class Audioplayer_1581996975_6f14e669ec$18 implements Runnable {
    final Audioplayer_1581996975_6f14e669ec this$0;
    final AudioItem item;

    Audioplayer_1581996975_6f14e669ec$18(final Audioplayer_1581996975_6f14e669ec this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfoRequest();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoComment = "";
        this$0.trackInfoLocation = item.location;
        this$0.updateTrackInfoText();
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
