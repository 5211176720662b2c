package com.mivorio.dev378700.app444886;

import android.widget.Toast;

final class Audio56677TrackInfoFailedRunnable
    implements Runnable
{

    final Audio56677 this$0;

    Audio56677TrackInfoFailedRunnable(Audio56677 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Closes dialog 3 and shows a long toast; 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
