package com.mivorio.dev378700.app444886;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that the track info could not be fetched.
 */
final class TrackInfoErrorTask implements Runnable
{
	final Audio56692 owner;
	
	TrackInfoErrorTask(Audio56692 src)
	{
		owner = src;
	}

	@Override
	public final void run()
    {
    	owner.removeDialog(3);
    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
