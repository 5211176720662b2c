/*
 * Removes dialog 3 and shows a long toast that the track info couldn't be read, with no dialog 2
 * shown.
 */
package com.mivorio.dev378700.app444886;

import android.widget.Toast;

final class Audio56681TrackInfoFailedRunnable implements Runnable
{
	final Audio56681 audio;

	Audio56681TrackInfoFailedRunnable(Audio56681 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
