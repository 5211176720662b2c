package com.mivorio.dev378700.app444886;

import android.widget.Toast;

final class Audio56684TrackInfoFailedRunnable implements Runnable {
	final Audio56684 this$0;

	Audio56684TrackInfoFailedRunnable(final Audio56684 this$0) {
		this.this$0 = this$0;
	}

	/**
	 * Removes dialog 3, then shows a long toast, since a duration of 1 equals Toast.LENGTH_LONG.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
