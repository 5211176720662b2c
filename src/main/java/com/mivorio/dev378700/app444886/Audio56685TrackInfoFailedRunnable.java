package com.mivorio.dev378700.app444886;

import android.widget.Toast;

final class Audio56685TrackInfoFailedRunnable implements Runnable {
    final Audio56685 this$0;

    Audio56685TrackInfoFailedRunnable(Audio56685 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
