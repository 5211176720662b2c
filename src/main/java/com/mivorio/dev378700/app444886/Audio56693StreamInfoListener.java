/*
 * Passes live-stream info for one item to Audio56693.showShoutcastInfo. On error it keeps the
 * error text for connection and non-status-page failures, and shows empty info unless the fetch
 * was cancelled.
 */
package com.mivorio.dev378700.app444886;

final class Audio56693StreamInfoListener implements AudioCallbacks.AudioListener {
	final Audio56693 activity;
	final AudioItem item;

	Audio56693StreamInfoListener(Audio56693 activity, final AudioItem audioItem)
	{
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 ti) {
		activity.showShoutcastInfo(item, ti);
	}

	@Override
	public final void onError(String err, int errno) {
		// Keep the returned text for error codes -3 and -1.
		if (errno == AudioCallbacks.ERROR_CONNECTION || errno == AudioCallbacks.ERROR_NOT_STATUS_PAGE)
			activity.lastBadHtml = err;
		// A cancelled fetch shows nothing.
		if (errno != AudioCallbacks.ERROR_CANCELLED)
			activity.showShoutcastInfo(item, TrackInfo2.empty());
	}
}
