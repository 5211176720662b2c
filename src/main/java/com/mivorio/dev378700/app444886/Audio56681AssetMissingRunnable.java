/*
 * Shows dialog 2 for an item without a track info result: dialog 3 is removed, title and
 * description come from the item, and artist, album, year and Shoutcast are cleared.
 */
package com.mivorio.dev378700.app444886;

final class Audio56681AssetMissingRunnable implements Runnable
{
	final Audio56681 audio;
	final AudioItem item;

	Audio56681AssetMissingRunnable(Audio56681 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		this.audio.resetTrackInfoProgress();
		// Called before the fields are filled; the track info callback calls it last.
		this.audio.prepareTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.applyTrackInfoToViews();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
