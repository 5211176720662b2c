/*
 * Dismisses dialog 3 on the owner activity and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev378700.app444886;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {

	final Audio56691 owner;

	ErrorToastRunnable(Audio56691 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
