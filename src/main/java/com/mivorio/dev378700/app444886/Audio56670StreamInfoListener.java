/*
 * Forwards a TrackInfo2 result for one AudioItem to Audio56670.showTrackInfo. On an error it
 * records the string in lastUrl for the connection and not-status-page codes.
 */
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

	@Override
	public final void onError(String url, int code) {
		switch (code) {
		default:
			break;

		case AudioCallbacks.ERROR_CONNECTION:
		case AudioCallbacks.ERROR_NOT_STATUS_PAGE:
			outer.lastUrl = url;
			break;

		case AudioCallbacks.ERROR_CANCELLED:
			break;
		}
		// Any code other than ERROR_CANCELLED, including unlisted ones, shows the item with
		// TrackInfo2.empty().
		if (code != AudioCallbacks.ERROR_CANCELLED)
			outer.showTrackInfo(item, TrackInfo2.empty());
	}
}
