package com.mivorio.dev378700.app444886;

/**
 * Fills the owner's track info fields from a lookup result and then shows dialog 2.
 */
final class TrackInfoDialogCallback implements DialogCallback
{
	final Audio56692 owner;
	final AudioItem item;
	
	TrackInfoDialogCallback(Audio56692 _owner, AudioItem _item)
	{
		owner = _owner;
		item = _item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
	    // Dialog 3 and the progress indicator are removed before dialog 2 is shown.
	    owner.removeDialog(3);
	    owner.dismissProgress();
		
	    owner.trackInfoTitle = item.title;
		
	    // With no result, artist, album and genre are blank instead of null.
	    if (null == info)
	    {
	        owner.trackInfoArtist = "";
	    	owner.trackInfoAlbum = "";
	    	owner.trackInfoGenre = "";
	    }
	    else
	    {
	    	owner.trackInfoArtist = info.artist;
	    	owner.trackInfoAlbum = info.album;
	    	owner.trackInfoGenre = info.genre;
		}
		
		owner.trackInfoComment = "";
	    owner.trackInfoDescription = item.description;
	    owner.updateTrackInfo();
	    owner.trackInfoRequested = true;
	    owner.runPendingTask();
	    owner.showDialog(2);
    }
}
