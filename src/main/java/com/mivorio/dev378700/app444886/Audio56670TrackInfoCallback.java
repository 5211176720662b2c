/*
 * Writes a TrackInfo lookup result for one AudioItem into the Audio56670 activity's fields and
 * opens dialog 2. The play-files panel closes before the fields are set, and the shoutcast panel
 * only after openTrackInfoPanel.
 */
package com.mivorio.dev378700.app444886;

final class Audio56670TrackInfoCallback implements TrackInfoCallback {

	final Audio56670 outer;
	final AudioItem item;

	Audio56670TrackInfoCallback(Audio56670 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.closePlayFilesPanel();
		outer.trackInfoTitle = item.title;
		// A null result gives empty artist, album and year.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.openTrackInfoPanel();
		outer.showingTrackInfo = true;
		outer.closeShoutcastPanel();

		outer.showDialog(2);
	}
}
