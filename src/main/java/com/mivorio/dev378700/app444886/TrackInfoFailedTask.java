/*
 * Closes dialog 3 on an Audio56672 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev378700.app444886;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable
{
    final Audio56672 audio;
    
    TrackInfoFailedTask(final Audio56672 audio) {
        super();
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
