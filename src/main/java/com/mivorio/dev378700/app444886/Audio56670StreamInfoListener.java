package com.mivorio.dev378700.app444886;

final class Audio56670StreamInfoListener implements AudioCallbacks.AudioListener {

	final Audio56670 outer;
	final AudioItem item;

	Audio56670StreamInfoListener(Audio56670 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo2) {
		outer.showTrackInfo(item, trackInfo2);
	}

	/**
	 * Only codes -3 and -1 store the url on the activity. Code -2 and all other codes are ignored.
	 */
	@Override
	public final void onError(String url, int code) {
		switch (code) {
		default:
			break;

		case -3:
		case -1:
			outer.lastUrl = url;
			break;

		case -2:
			break;
		}
	}
}
