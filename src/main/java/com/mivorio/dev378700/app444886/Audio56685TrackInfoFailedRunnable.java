/*
 * Bound to one activity, which it uses when run: it removes dialog 3 from it and shows a long
 * toast that track info is unavailable.
 */
package com.mivorio.dev378700.app444886;

import android.widget.Toast;

final class Audio56685TrackInfoFailedRunnable implements Runnable {
    final Audio56685 activity;

    Audio56685TrackInfoFailedRunnable(Audio56685 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
