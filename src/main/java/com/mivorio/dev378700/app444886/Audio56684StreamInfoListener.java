/*
 * Forwards one item's stream info and errors to Audio56684.showTrackInfo.
 */
package com.mivorio.dev378700.app444886;

final class Audio56684StreamInfoListener implements AudioCallbacks.AudioListener {
	final Audio56684 activity;
	final AudioItem item;

	Audio56684StreamInfoListener(final Audio56684 activity, final AudioItem paramItem) {
		this.activity = activity;
		this.item = paramItem;
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		// Only connection and not-a-status-page errors save their text in lastBadHtml; any error
		// other than a cancel shows empty info, and a cancel shows nothing.
		if (errorCode == AudioCallbacks.ERROR_CONNECTION || errorCode == AudioCallbacks.ERROR_NOT_STATUS_PAGE) {
			activity.lastBadHtml = html;
		}
		if (errorCode != AudioCallbacks.ERROR_CANCELLED)
			activity.showTrackInfo(item, TrackInfo2.empty());
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 trackInfo2) {
		activity.showTrackInfo(item, trackInfo2);
	}
}
