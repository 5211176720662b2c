/*
 * Ends a failed track-info request by closing dialog 3 and showing a long toast that the info
 * could not be fetched.
 */
package com.mivorio.dev378700.app444886;

import android.widget.Toast;

final class Audio56693TrackInfoFailedRunnable implements Runnable {
	final Audio56693 activity;

	Audio56693TrackInfoFailedRunnable(Audio56693 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
