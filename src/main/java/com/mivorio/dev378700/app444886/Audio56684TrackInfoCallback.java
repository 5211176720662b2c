package com.mivorio.dev378700.app444886;

final class Audio56684TrackInfoCallback implements TrackInfoCallback {
	final Audio56684 this$0;
	final AudioItem val$item;

	Audio56684TrackInfoCallback(final Audio56684 this$0, final AudioItem paramItem) {
		this.this$0 = this$0;
		val$item = paramItem;
	}

	/**
	 * Removes dialog 3 and shows dialog 2. Artist, album and year come from trackInfo and are
	 * blank when it is null. Title and description always come from the item.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.prepareTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.refreshTrackInfoViews();
		this$0.showDialog(2);
	}
}
