package com.mivorio.dev378700.app444886;

import android.widget.Toast;

final class Audio56688TrackInfoFailedRunnable implements Runnable {
    final Audio56688 this$0;

    Audio56688TrackInfoFailedRunnable(Audio56688 activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
