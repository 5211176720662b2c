/*
 * Holds one activity: when run, it removes dialog 3 from it and shows a long toast saying the
 * track info could not be fetched.
 */
package com.mivorio.dev378700.app444886;

import android.widget.Toast;

final class Audio56688TrackInfoFailedRunnable implements Runnable {
    final Audio56688 activity;

    Audio56688TrackInfoFailedRunnable(Audio56688 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
