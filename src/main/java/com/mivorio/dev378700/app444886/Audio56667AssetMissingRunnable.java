/*
 * Shows dialog 2 for one AudioItem on an Audio56667 activity using only the item's title and
 * description, with artist, album, year and shoutcast set empty.
 */
package com.mivorio.dev378700.app444886;

final class Audio56667AssetMissingRunnable
	implements Runnable
{

	final Audio56667 owner;
	final AudioItem item;

	Audio56667AssetMissingRunnable(Audio56667 audio56667, AudioItem audioitem)
	{
		owner = audio56667;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio56667.resetTrackInfoState(owner);
		// updateTrackInfoState runs here before the fields are assigned.
		Audio56667.updateTrackInfoState(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio56667.refreshTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
