/*
 * Failure path for a track info lookup: dialog 3 goes away and a long toast reports it, while the
 * fields keep their values.
 */
package com.mivorio.dev378700.app444886;

import android.widget.Toast;

final class Audio56673TrackInfoFailedRunnable
    implements Runnable
{

    final Audio56673 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio56673TrackInfoFailedRunnable(Audio56673 audio56673)
    {
        this.activity = audio56673;
    }
}
