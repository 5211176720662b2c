/*
 * Removes dialog 3 and shows a long toast that the track info couldn't be read; dialog 2 is not
 * shown.
 */
package com.mivorio.dev378700.app444886;

import android.widget.Toast;

final class Audio56686TrackInfoFailedRunnable implements Runnable {
    final Audio56686 activity;
    
    Audio56686TrackInfoFailedRunnable(Audio56686 audio56686) {
      this.activity = audio56686;
    }

    @Override
    public final void run() {
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
