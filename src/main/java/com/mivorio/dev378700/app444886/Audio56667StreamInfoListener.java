/*
 * Ties one stream info lookup to one item, so owner.showTrackInfo always pairs the result with the
 * item it was requested for.
 */
package com.mivorio.dev378700.app444886;

final class Audio56667StreamInfoListener
	implements com.mivorio.dev378700.app444886.AudioCallbacks.AudioListener
{

	final Audio56667 owner;
	final AudioItem item;

	Audio56667StreamInfoListener(Audio56667 audio56667, AudioItem audioitem)
	{
		owner = audio56667;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo2)
	{
		owner.showTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 store the message as lastBadHtml. Other codes are ignored.
		if (i == AudioCallbacks.ERROR_CONNECTION || i == AudioCallbacks.ERROR_NOT_STATUS_PAGE)
		{
			owner.lastBadHtml = s;
		}
		// Every code except ERROR_CANCELLED, the two stored above included, still opens the item's
		// info with TrackInfo2.empty(); a cancelled lookup shows nothing.
		if (i != AudioCallbacks.ERROR_CANCELLED)
			owner.showTrackInfo(item, TrackInfo2.empty());
	}
}
