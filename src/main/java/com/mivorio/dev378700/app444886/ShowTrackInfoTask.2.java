package com.mivorio.dev378700.app444886;

/**
 * Shows track info using only the item's title and description, with every other field blank.
 */
final class ShowTrackInfoTask implements Runnable
{
	final AudioItem item;
	final Audio56692 owner;
	
	ShowTrackInfoTask(Audio56692 src, AudioItem _item)
	{
		owner = src;
		item = _item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.dismissProgress();
		// The pending task runs before the fields are filled in, unlike in
		// TrackInfoDialogCallback.
		owner.runPendingTask();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoGenre = "";
		owner.trackInfoComment = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfo();
		owner.trackInfoRequested = true;
		owner.showDialog(2);
    }
}
