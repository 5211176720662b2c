/*
 * Closes dialog 3 on the activity given at construction, then shows a long toast saying the track
 * info could not be fetched.
 */
package com.mivorio.dev378700.app444886;

import android.widget.Toast;

final class Audio56684TrackInfoFailedRunnable implements Runnable {
	final Audio56684 activity;

	Audio56684TrackInfoFailedRunnable(final Audio56684 activity) {
		this.activity = activity;
	}

	/**
	 * Removes dialog 3, then shows a long toast.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
