package com.GarviNor;

/**
 * Bound to one AudioItem. Loaded details are passed back to the activity together with that item.
 */
final class AudioItemTrackListener implements TrackDetailsLoader.TrackLoadListener {
    final Audioplayer_1582164994_a92d3ad8c3 this$0;
    final AudioItem val$item;

    AudioItemTrackListener(Audioplayer_1582164994_a92d3ad8c3 paramAudioplayer_1582164994_a92d3ad8c3, AudioItem paramAudioItem)
    {
        this.this$0 = paramAudioplayer_1582164994_a92d3ad8c3;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onTrackLoaded(TrackDetails paramTrackDetails)
    {
        this.this$0.showTrackDetails(this.val$item, paramTrackDetails);
    }

    @Override
    public final void onError(String paramString, int paramInt)
    {
        // Only failure codes -3 and -1 store the message. Other codes leave trackErrorMessage
        // unchanged.
        if ((paramInt == -3) || (paramInt == -1))
        {
            this.this$0.trackErrorMessage = paramString;
        }
    }
}
