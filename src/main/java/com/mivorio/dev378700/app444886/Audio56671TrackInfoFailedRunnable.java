/*
 * Removes dialog 3 and shows the unable_to_get_track_info toast; the owner's track info fields
 * stay as they were, and no info dialog opens.
 */
package com.mivorio.dev378700.app444886;

import android.widget.Toast;

final class Audio56671TrackInfoFailedRunnable implements Runnable
{
    final Audio56671 owner;

    Audio56671TrackInfoFailedRunnable(Audio56671 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
