/*
 * Fills the dialog 2 fields from a track info result after removing dialog 3; the item always
 * gives title and description, the result gives album, artist and year.
 */
package com.mivorio.dev378700.app444886;

final class Audio56687TrackInfoCallback implements TrackInfoCallback {

	final Audio56687 audio;
	final AudioItem item;

	Audio56687TrackInfoCallback(Audio56687 _audio, AudioItem ai) {
		audio = _audio;
		item = ai;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		audio.removeDialog(3);
		audio.stopQueueMarquee();
		// Null leaves album, artist and year empty; the title is set the same way in both
		// branches.
		if (ti != null) {
			audio.trackInfoAlbum = ti.album;
			audio.trackInfoArtist = ti.artist;
			audio.trackInfoYear = ti.year;
			audio.trackInfoTitle = item.title;
		} else {
			audio.trackInfoAlbum = "";
			audio.trackInfoArtist = "";
			audio.trackInfoYear = "";
			audio.trackInfoTitle = item.title;
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.startQueueMarquee();
		audio.showingTrackInfo = true;
		audio.stopMarqueeListener();
		audio.showDialog(2);
	}
}
