/*
 * Removes dialog 3 and shows a long toast that the track info couldn't be read.
 */
package com.mivorio.dev378700.app444886;

import android.widget.Toast;

final class Audio56687TrackInfoFailedRunnable implements Runnable {

	final Audio56687 audio;

	Audio56687TrackInfoFailedRunnable(Audio56687 _audio) {
		audio = _audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
