/*
 * Passes track-detail results back to the owner: on success, the item and its details go to
 * showTrackDetails; on an error, the message may be stored in owner.trackInfoError.
 */
package com.GarviNor;

final class TrackInfoLoadListener implements TrackDetailsLoader.TrackLoadListener
{
	final Audioplayer_1582164354_26bcee003f owner;
	final AudioItem audioItem;

	TrackInfoLoadListener(final Audioplayer_1582164354_26bcee003f owner, final AudioItem audioItem)
	{
		this.owner= owner;
		this.audioItem= audioItem;
	}

	@Override
	public final void onTrackLoaded(final TrackDetails details)
	{
		owner.showTrackDetails(audioItem, details);
	}

	@Override
	public final void onError(final String message, final int code)
	{
		// Only these two codes store the message; all other codes are ignored.
		if(code == TrackDetailsLoader.ERROR_UNREADABLE || code == TrackDetailsLoader.ERROR_NOT_FOUND) {
			// The message is only stored here; nothing in this listener displays it.
			owner.trackInfoError= message;
		}
	}
}
