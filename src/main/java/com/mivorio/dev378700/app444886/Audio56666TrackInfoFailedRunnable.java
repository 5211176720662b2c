/*
 * Removes dialog 3 on an Audio56666 activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev378700.app444886;

import android.widget.Toast;

final class Audio56666TrackInfoFailedRunnable
    implements Runnable
{
    final Audio56666 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio56666TrackInfoFailedRunnable(Audio56666 audio56666)
    {
        this.activity = audio56666;
    }
}
