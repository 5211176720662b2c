/*
 * Shows dialog 2 for an item without a track info result: title and description come from the
 * item, and artist, album, year and Shoutcast are cleared.
 */
package com.mivorio.dev378700.app444886;

final class Audio56687AssetMissingRunnable implements Runnable {

	final Audio56687 audio;
	final AudioItem item;

	Audio56687AssetMissingRunnable(Audio56687 _audio, AudioItem ai) {
		audio = _audio;
		item = ai;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopQueueMarquee();
		audio.stopMarqueeListener();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Called only after the fields are set.
		audio.startQueueMarquee();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
