package com.mivorio.dev378700.app444886;

final class Audio56693AssetMissingRunnable implements Runnable {
	final Audio56693 this$0;
	final AudioItem val$a;

	Audio56693AssetMissingRunnable(Audio56693 this$0, AudioItem a)
	{
		this.this$0 = this$0;
		val$a = a;
	}

	@Override
	public final void run() {
		// Gives the same view as a null result in Audio56693TrackInfoCallback, except that refreshControls runs
		// before the fields are filled.
		this$0.removeDialog(3);
		this$0.cancelTrackInfoRequest();
		this$0.refreshControls();
		// No track details available, so show only the item's own title and description.
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.applyTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
