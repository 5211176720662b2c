/*
 * Reports a failed track info lookup with a long toast; no track info field changes, and dialog 2
 * stays closed.
 */
package com.mivorio.dev378700.app444886;

import android.widget.Toast;

final class Audio56670TrackInfoFailedRunnable implements Runnable {

	final Audio56670 outer;

	Audio56670TrackInfoFailedRunnable(Audio56670 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Dialog 3 is dismissed first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
