/*
 * Dismisses the owner's dialog 3 and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.mivorio.dev378700.app444886;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
    final Audio56676 owner;

    ShowTrackInfoErrorRunnable(Audio56676 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
