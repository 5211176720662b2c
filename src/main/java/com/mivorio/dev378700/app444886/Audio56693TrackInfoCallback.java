package com.mivorio.dev378700.app444886;

final class Audio56693TrackInfoCallback implements TrackInfoCallback {
	final Audio56693 this$0;
	final AudioItem val$a;

	Audio56693TrackInfoCallback(Audio56693 this$0, AudioItem a)
	{
		this.this$0 = this$0;
		val$a = a;
	}

	/**
	 * A null result still opens the track info view, with artist, album and year blank and the
	 * item's own title and description.
	 */
	@Override
	public void onTrackInfo(TrackInfo ti) {
		this$0.removeDialog(3);
		this$0.cancelTrackInfoRequest();
		this$0.trackInfoTitle = val$a.title;
		if (ti != null) {
			this$0.trackInfoArtist = ti.artist;
			this$0.trackInfoAlbum = ti.album;
			this$0.trackInfoYear = ti.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared here.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.applyTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.refreshControls();
		this$0.showDialog(2);
	}
}
