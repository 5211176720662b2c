/*
 * Shows dialog 2 for one AudioItem on an Audio56670 activity with only its title and description,
 * after removing dialog 3 and closing the play-files and shoutcast panels.
 */
package com.mivorio.dev378700.app444886;

final class Audio56670AssetMissingRunnable implements Runnable {

	final Audio56670 outer;
	final AudioItem item;

	Audio56670AssetMissingRunnable(Audio56670 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.closePlayFilesPanel();
		outer.closeShoutcastPanel();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// openTrackInfoPanel runs after every field is assigned.
		outer.openTrackInfoPanel();
		outer.showingTrackInfo = true;

		outer.showDialog(2);
	}
}
