package com.mivorio.dev378700.app444886;

final class Audio56693AssetMissingRunnable implements Runnable {
	final Audio56693 activity;
	final AudioItem item;

	Audio56693AssetMissingRunnable(Audio56693 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Gives the same view as a null result in Audio56693TrackInfoCallback, except that refreshControls runs
		// before the fields are filled.
		activity.removeDialog(3);
		activity.cancelTrackInfoRequest();
		activity.refreshControls();
		// No track details available, so show only the item's own title and description.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.applyTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
