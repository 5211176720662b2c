/*
 * Closes dialog 3 on Audio56690 and shows a long toast saying that track info could not be
 * fetched.
 */
package com.mivorio.dev378700.app444886;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audio56690 audio;

  TrackInfoErrorRunnable(Audio56690 audio)
  {
    this.audio = audio;
  }

  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
