/*
 * Shows dialog 2 for an item without a track info result: dialog 3 is removed, title and
 * description come from the item and the other fields are cleared.
 */
package com.mivorio.dev378700.app444886;

final class Audio56684AssetMissingRunnable implements Runnable {
	final Audio56684 activity;
	final AudioItem item;

	Audio56684AssetMissingRunnable(final Audio56684 activity, final AudioItem paramItem) {
		this.activity = activity;
		this.item = paramItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		// Runs before the fields are set on this path.
		activity.refreshTrackInfoViews();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.prepareTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
