/*
 * A Runnable that closes the owner's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev378700.app444886;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Audio56689 owner;

    TrackInfoFailureRunnable(Audio56689 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is closed before the message appears.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
