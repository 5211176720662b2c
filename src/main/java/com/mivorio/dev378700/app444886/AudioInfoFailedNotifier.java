/*
 * Runnable that removes dialog 3 from the given Audio56668 and shows a long toast saying the track
 * info could not be obtained.
 */
package com.mivorio.dev378700.app444886;

import android.widget.Toast;

final class AudioInfoFailedNotifier implements Runnable {
    final Audio56668 audio;
    AudioInfoFailedNotifier(final Audio56668 audio) {
        this.audio = audio;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(this.audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
