/*
 * Runs on the owner activity to remove dialog 3 and show a long toast saying the track info could
 * not be fetched.
 */
package com.GarviNor;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
	final Audioplayer_1582164354_26bcee003f owner;

	TrackInfoFailedRunnable(final Audioplayer_1582164354_26bcee003f owner)
	{
		this.owner= owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, com.GarviNor.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
