/*
 * Takes a TrackInfo lookup result for one AudioItem and writes title, artist, album, year,
 * shoutcast and description into the Audio56667 activity's fields. It then refreshes the views
 * through the static helpers and opens dialog 2.
 */
package com.mivorio.dev378700.app444886;

final class Audio56667TrackInfoCallback
	implements TrackInfoCallback
{

	final Audio56667 owner;
	final AudioItem item;

	Audio56667TrackInfoCallback(Audio56667 audio56667, AudioItem audioitem)
	{
		owner = audio56667;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		Audio56667.resetTrackInfoState(owner);
		owner.trackInfoTitle = item.title;
		// A null trackinfo leaves artist, album and year as empty strings.
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio56667.refreshTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Audio56667.updateTrackInfoState(owner);
		owner.showDialog(2);
	}
}
