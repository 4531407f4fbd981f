/*
 * Fills the owner's track-info fields from the loaded metadata and the audio item, clears the
 * extra text, then prepares and shows dialog 2.
 */
package com.GarviNor;

final class TrackMetadataCallback implements MetadataCallback
{
	final Audioplayer_1582164354_26bcee003f owner;
	final AudioItem audioItem;

	TrackMetadataCallback(final Audioplayer_1582164354_26bcee003f owner, final AudioItem audioItem)
	{
		this.owner= owner;
		this.audioItem= audioItem;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata metaInfo)
	{
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		owner.infoFileName= audioItem.fileName;
		// Null metadata blanks title, artist and album instead of keeping values left over from an
		// earlier track.
		if(metaInfo != null) {
			owner.infoTitle= metaInfo.title;
			owner.infoArtist= metaInfo.artist;
			owner.infoAlbum= metaInfo.album;
		}
		else {
			owner.infoTitle= "";
			owner.infoArtist= "";
			owner.infoAlbum= "";
		}
		owner.infoExtra= "";
		owner.infoDescription= audioItem.description;
		owner.updateTrackInfoText();
		owner.showingTrackInfo= true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
