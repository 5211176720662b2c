/*
 * Ends a failed track info lookup without opening dialog 2, leaving the owner's track info fields
 * and showingTrackInfo as they were.
 */
package com.mivorio.dev378700.app444886;

import android.widget.Toast;

final class Audio56667TrackInfoFailedRunnable
	implements Runnable
{

	final Audio56667 owner;

	Audio56667TrackInfoFailedRunnable(Audio56667 audio56667)
	{
		owner = audio56667;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Removes dialog 3, then shows a long toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
