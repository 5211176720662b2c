/*
 * Dismisses dialog 3, rebuilds the owner's track-info fields from the item's title and description
 * with the rest blank, then shows dialog 2.
 */
package com.mivorio.dev378700.app444886;

final class TrackInfoRefreshRunnable implements Runnable {

	final Audio56691 owner;
	final AudioItem item;

	TrackInfoRefreshRunnable(Audio56691 activity, AudioItem i) {
		owner = activity;
		item = i;
	}

	@Override
	public final void run() {

		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Binding follows the field assignments so the dialog shows the new values.
		owner.bindTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
