/*
 * A Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev378700.app444886;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audio56678 owner;

    TrackInfoErrorTask(Audio56678 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
