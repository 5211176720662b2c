/*
 * Failure runnable for Audio56680. It removes dialog 3 from the activity, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev378700.app444886;

import android.widget.Toast;

final class Audio56680TrackInfoFailedRunnable
    implements Runnable
{

    final Audio56680 outer;

    Audio56680TrackInfoFailedRunnable(Audio56680 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Progress is not dismissed here, only dialog 3.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
