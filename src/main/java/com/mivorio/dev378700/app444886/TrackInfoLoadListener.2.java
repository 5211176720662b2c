package com.mivorio.dev378700.app444886;

/**
 * Passes the fetch result for one item on to the owning activity.
 */
final class TrackInfoLoadListener implements TrackInfoFetcher.AudioListener {

	final Audio56691 owner;
	final AudioItem item;

	TrackInfoLoadListener(Audio56691 activity, AudioItem i) {
		owner = activity;
		item = i;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo2 ti) {
		owner.showTrackInfo(item, ti);
	}

	@Override
	public final void onError(String contentHtml, int responseCode) {

		// Keep the returned content only for these two error codes.
		if ((responseCode == -3) ||
				(responseCode == -1)) {
			owner.lastBadHtml = contentHtml;
		}
	}

}
