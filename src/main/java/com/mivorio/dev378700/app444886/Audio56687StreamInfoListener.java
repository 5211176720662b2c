/*
 * Forwards one item's stream info and errors to Audio56687.showTrackInfo.
 */
package com.mivorio.dev378700.app444886;

final class Audio56687StreamInfoListener implements AudioCallbacks.AudioListener {

	final Audio56687 audio;
	final AudioItem item;

	Audio56687StreamInfoListener(Audio56687 _audio, AudioItem ai) {
		audio = _audio;
		item = ai;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 ti) {
		audio.showTrackInfo(item, ti);
	}

	@Override
	public final void onError(String html, int statusCode) {
		// Only connection and not-a-status-page errors keep their text in lastBadHtml; every error
		// but a cancel shows empty info.
		if (statusCode == AudioCallbacks.ERROR_CONNECTION || statusCode == AudioCallbacks.ERROR_NOT_STATUS_PAGE) {
			audio.lastBadHtml = html;
		}
		if (statusCode != AudioCallbacks.ERROR_CANCELLED)
			audio.showTrackInfo(item, TrackInfo2.empty());
	}
}
