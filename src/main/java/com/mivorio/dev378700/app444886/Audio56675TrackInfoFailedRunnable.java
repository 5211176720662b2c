/*
 * Failure runnable for Audio56675. It removes dialog 3 from the owning activity, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev378700.app444886;

import android.widget.Toast;

final class Audio56675TrackInfoFailedRunnable
  implements Runnable
{

  Audio56675TrackInfoFailedRunnable(Audio56675 audio56675)
  {
    owner = audio56675;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // A long toast replaces the track-info dialog.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio56675 owner;
}
