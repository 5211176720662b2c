/*
 * Per-item listener for Audio56681. It hands each result to showTrackInfo with the captured item.
 * On any error other than cancellation, it calls showTrackInfo with TrackInfo2.empty() instead.
 */
package com.mivorio.dev378700.app444886;

final class Audio56681StreamInfoListener implements AudioCallbacks.AudioListener
{
	final Audio56681 audio;
	final AudioItem item;

	Audio56681StreamInfoListener(Audio56681 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo)
	{
		this.audio.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String html, int resultCode)
	{
		// Only codes -3 and -1 keep the html. Any other code leaves lastBadHtml unchanged.
		if ((resultCode == AudioCallbacks.ERROR_CONNECTION) || (resultCode == AudioCallbacks.ERROR_NOT_STATUS_PAGE))
			this.audio.lastBadHtml = html;
		// This runs after the lastBadHtml update, so showTrackInfo can read the stored html.
		if (resultCode != AudioCallbacks.ERROR_CANCELLED)
			this.audio.showTrackInfo(this.item, TrackInfo2.empty());
	}
}
