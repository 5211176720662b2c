/*
 * Failure runnable for Audio56677. It removes dialog 3 from the activity and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev378700.app444886;

import android.widget.Toast;

final class Audio56677TrackInfoFailedRunnable
    implements Runnable
{

    final Audio56677 activity;

    Audio56677TrackInfoFailedRunnable(Audio56677 audio)
    {
        this.activity = audio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
