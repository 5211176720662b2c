package com.mivorio.dev378700.app444886;

import android.widget.Toast;

// Removes dialog 3 and shows a toast that track info could not be fetched.
final class Audio56669TrackInfoFailedRunnable implements Runnable {
    
    Audio56669TrackInfoFailedRunnable(final Audio56669 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Toast.makeText needs a thread with a Looper, so run this on the UI thread.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Audio56669 activity;
}
