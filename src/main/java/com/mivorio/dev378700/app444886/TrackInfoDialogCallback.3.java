package com.mivorio.dev378700.app444886;

final class TrackInfoDialogCallback implements DialogCallback {

	final Audio56691 owner;
	final AudioItem item;

	TrackInfoDialogCallback(Audio56691 activity, AudioItem i) {
		owner = activity;
		item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;

		// A null ti clears artist, album and year, so values from the previous track are not
		// shown.
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// The fields must be filled before bindTrackInfo reads them.
		owner.bindTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfo();
		owner.showDialog(2);
	}

}
