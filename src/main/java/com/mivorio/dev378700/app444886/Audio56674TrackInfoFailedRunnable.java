/*
 * Removes dialog 3 on an Audio56674 activity, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev378700.app444886;

import android.widget.Toast;

final class Audio56674TrackInfoFailedRunnable implements Runnable {
    final Audio56674 activity;

    Audio56674TrackInfoFailedRunnable(Audio56674 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
