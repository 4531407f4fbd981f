package com.GarviNor;

/**
 * Fills the track info fields for one item and opens dialog 2 after closing dialog 3.
 */
final class AudioItemMetadataCallback implements MetadataCallback {
    final Audioplayer_1582164994_a92d3ad8c3 this$0;
    final AudioItem val$item;

    AudioItemMetadataCallback(Audioplayer_1582164994_a92d3ad8c3 paramAudioplayer_1582164994_a92d3ad8c3, AudioItem paramAudioItem)
    {
        this.this$0 = paramAudioplayer_1582164994_a92d3ad8c3;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata paramTrackMetadata)
    {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoRequest();
        this.this$0.infoTitle = this.val$item.title;
        // Without metadata, the fields are set to empty strings, so values from a previously shown
        // item do not remain.
        if (paramTrackMetadata != null)
        {
            this.this$0.infoArtist = paramTrackMetadata.artist;
            this.this$0.infoAlbum = paramTrackMetadata.album;
            this.this$0.infoGenre = paramTrackMetadata.genre;
        }
        else
        {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.updateTrackInfoText();
        // The flag is set before showDialog(2) is called.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
