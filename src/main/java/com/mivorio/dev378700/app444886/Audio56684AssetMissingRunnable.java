package com.mivorio.dev378700.app444886;

final class Audio56684AssetMissingRunnable implements Runnable {
	final Audio56684 this$0;
	final AudioItem val$item;

	Audio56684AssetMissingRunnable(final Audio56684 this$0, final AudioItem paramItem) {
		this.this$0 = this$0;
		val$item = paramItem;
	}

	/**
	 * Removes dialog 3 and shows dialog 2 with only the item's title and description. Artist,
	 * album, year and shoutcast are left blank.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.refreshTrackInfoViews();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.prepareTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
