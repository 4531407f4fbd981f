package com.GarviNor;

/**
 * Used when no metadata is fetched. It fills the same fields as the null-metadata branch of
 * AudioItemMetadataCallback, leaving artist, album, genre and comment empty.
 */
final class AudioItemUpdateRunnable implements Runnable {
    final Audioplayer_1582164994_a92d3ad8c3 this$0;
    final AudioItem val$item;

    AudioItemUpdateRunnable(Audioplayer_1582164994_a92d3ad8c3 paramAudioplayer_1582164994_a92d3ad8c3, AudioItem paramAudioItem)
    {
        this.this$0 = paramAudioplayer_1582164994_a92d3ad8c3;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoRequest();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.updateTrackInfoText();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
