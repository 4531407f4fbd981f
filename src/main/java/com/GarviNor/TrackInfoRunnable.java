/*
 * Fills the owner's track-info fields from the audio item alone, clearing title, artist, album and
 * extra text, then shows dialog 2.
 */
package com.GarviNor;

final class TrackInfoRunnable implements Runnable
{
	final Audioplayer_1582164354_26bcee003f owner;
	final AudioItem audioItem;

	TrackInfoRunnable(final Audioplayer_1582164354_26bcee003f owner, final AudioItem audioItem)
	{
		this.owner= owner;
		this.audioItem= audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		// Unlike TrackMetadataCallback, this prepares the dialog before setting the fields.
		owner.prepareTrackInfoDialog();
		owner.infoFileName= audioItem.fileName;
		owner.infoTitle= "";
		owner.infoArtist= "";
		owner.infoAlbum= "";
		owner.infoExtra= "";
		owner.infoDescription= audioItem.description;
		owner.updateTrackInfoText();
		owner.showingTrackInfo= true;
		owner.showDialog(2);
	}
}
