/*
 * Fills the dialog 2 fields from a track info result after removing dialog 3; the item supplies
 * title and description, the result artist, album and year.
 */
package com.mivorio.dev378700.app444886;

final class Audio56684TrackInfoCallback implements TrackInfoCallback {
	final Audio56684 activity;
	final AudioItem item;

	Audio56684TrackInfoCallback(final Audio56684 activity, final AudioItem paramItem) {
		this.activity = activity;
		this.item = paramItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		// Null gives empty strings for these three.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.prepareTrackInfo();
		activity.showingTrackInfo = true;
		// Called after the fields and showingTrackInfo are set, where the asset-missing path calls
		// it first.
		activity.refreshTrackInfoViews();
		activity.showDialog(2);
	}
}
