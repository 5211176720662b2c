/*
 * Fills Audio56693's track-info fields from one item and its fetched TrackInfo, then shows dialog
 * 2. A null TrackInfo blanks artist, album and year, so only the title and description show.
 */
package com.mivorio.dev378700.app444886;

final class Audio56693TrackInfoCallback implements TrackInfoCallback {
	final Audio56693 activity;
	final AudioItem item;

	Audio56693TrackInfoCallback(Audio56693 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo ti) {
		activity.removeDialog(3);
		activity.cancelTrackInfoRequest();
		activity.trackInfoTitle = item.title;
		if (ti != null) {
			activity.trackInfoArtist = ti.artist;
			activity.trackInfoAlbum = ti.album;
			activity.trackInfoYear = ti.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.applyTrackInfo();
		activity.showingTrackInfo = true;
		// Here the controls refresh after the fields are filled, later than in the asset-missing
		// runnable.
		activity.refreshControls();
		activity.showDialog(2);
	}
}
