/*
 * Failure runnable for Audio56683. It is built with only the activity and holds no item, since the
 * message it shows is the same for every track.
 */
package com.mivorio.dev378700.app444886;

import android.widget.Toast;

/**
 * Closes the pending dialog and shows a long toast.
 */
final class Audio56683TrackInfoFailedRunnable implements Runnable {
  final Audio56683 activity;

  Audio56683TrackInfoFailedRunnable(Audio56683 audio56683) {
    this.activity = audio56683;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
