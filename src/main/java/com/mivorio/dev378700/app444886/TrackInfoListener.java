/*
 * Relays one AudioItem's track-info callback to its owner: a result is shown as is, while an error
 * shows empty track info, and connection or not-status-page faults also keep their message in the
 * owner's lastBadHtml.
 */
package com.mivorio.dev378700.app444886;

final class TrackInfoListener implements AudioCallbacks.AudioListener
{
	final AudioItem item;
	final Audio56692 owner;

	TrackInfoListener(Audio56692 src, AudioItem _item)
	{
		owner = src;
		item = _item; 
	}

	@Override
	public final void onTrackInfo(TrackInfo2 result)
    {
    	owner.showTrackInfo(item, result);
    }

	@Override
	public final void onError(String fault, int sourceOfFault)
    {
       	// Only these fault sources keep their message
       	switch (sourceOfFault)
		{
            case AudioCallbacks.ERROR_CONNECTION:
            case AudioCallbacks.ERROR_NOT_STATUS_PAGE:
            	owner.lastBadHtml = fault;
            	break;
		}
        // A cancelled lookup calls nothing on the owner; every other fault source shows empty
        // info.
        if (sourceOfFault != AudioCallbacks.ERROR_CANCELLED)
            owner.showTrackInfo(item, TrackInfo2.empty());
    }
}
