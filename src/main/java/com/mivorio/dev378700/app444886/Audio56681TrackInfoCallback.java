/*
 * Turns a track info result into the fields behind dialog 2: dialog 3 is removed, the title and
 * description always come from the item, and artist, album and year come from the result.
 */
package com.mivorio.dev378700.app444886;

final class Audio56681TrackInfoCallback implements TrackInfoCallback
{
	final Audio56681 audio;
	final AudioItem item;

	Audio56681TrackInfoCallback(Audio56681 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.audio.removeDialog(3);
		this.audio.resetTrackInfoProgress();
		this.audio.trackInfoTitle = this.item.title;
		// A null result gives empty strings, not nulls, for artist, album and year.
		if (trackInfo != null)
		{
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.applyTrackInfoToViews();
		this.audio.showingTrackInfo = true;
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(2);
	}
}
