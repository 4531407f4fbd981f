package com.GarviNor;

/**
 * Fills the track info fields for one item from the loaded metadata, then shows dialog 2 in place
 * of dialog 3.
 */
final class Audioplayer_1581996975_6f14e669ec$17 implements MetadataCallback {
    final Audioplayer_1581996975_6f14e669ec this$0;
    final AudioItem item;

    Audioplayer_1581996975_6f14e669ec$17(final Audioplayer_1581996975_6f14e669ec this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        this$0.removeDialog(3);
        this$0.clearTrackInfoRequest();
        this$0.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year as empty strings rather than null.
        if (metadata != null) {
            this$0.trackInfoArtist = metadata.artist;
            this$0.trackInfoAlbum = metadata.album;
            this$0.trackInfoYear = metadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoComment = "";
        this$0.trackInfoLocation = item.location;
        this$0.updateTrackInfoText();
        // The fields are all set before the ready flag and before showDialog(2).
        this$0.trackInfoReady = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
