package com.mivorio.dev378700.app444886;

import android.widget.Toast;

final class Audio56679TrackInfoFailedRunnable
    implements Runnable
{

    Audio56679TrackInfoFailedRunnable(Audio56679 this$0)
    {
        super();
        this.this$0 = this$0;
    }

    final Audio56679 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, so it is not left
        // showing.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
