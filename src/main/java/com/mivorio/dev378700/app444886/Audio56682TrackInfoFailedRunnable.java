package com.mivorio.dev378700.app444886;

import android.widget.Toast;

final class Audio56682TrackInfoFailedRunnable implements Runnable {
   final Audio56682 audio;

   Audio56682TrackInfoFailedRunnable(Audio56682 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);

      // Dialog 3 is removed first so it doesn't stay up behind the message.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
