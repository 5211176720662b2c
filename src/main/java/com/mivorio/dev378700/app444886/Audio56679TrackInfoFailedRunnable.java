package com.mivorio.dev378700.app444886;

import android.widget.Toast;

final class Audio56679TrackInfoFailedRunnable
    implements Runnable
{

    Audio56679TrackInfoFailedRunnable(Audio56679 activity)
    {
        super();
        this.activity = activity;
    }

    final Audio56679 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed first, so it is not left showing.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
