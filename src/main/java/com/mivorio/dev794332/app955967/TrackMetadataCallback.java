package com.mivorio.dev794332.app955967;

/* anonymous class */
final class TrackMetadataCallback
    implements TrackInfoCallback
{

    TrackMetadataCallback(Audio516834 audio516834, AudioItem audioItem)
    {
        this$0 = audio516834;
        val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
	        // Dialog 3 is removed first so the loading dialog is gone before dialog 2 is shown.
	        this$0.removeDialog(3);
	        this$0.pendingTrackItem = null;	        
	        this$0.trackInfoTitle = val$audioItem.title;
	        // A null result still opens the dialog, with empty artist, album and year, rather than
	        // failing.
	        if(trackInfo != null)
	        {
	            this$0.trackInfoArtist = trackInfo.artist;
	            this$0.trackInfoAlbum = trackInfo.album;
	            this$0.trackInfoYear = trackInfo.year;
	        } else
	        {
	            this$0.trackInfoArtist = "";
	            this$0.trackInfoAlbum = "";
	            this$0.trackInfoYear = "";
	        }
	        this$0.trackInfoShoutcast = "";
	        this$0.trackInfoDescription = val$audioItem.description;
	        this$0.trackInfoScrollY = 0;
	        this$0.showingTrackInfo = true;
	        // The task is done; the fields are set first so dialog 2 shows this track's values.
	        this$0.pendingTask = null;
	        this$0.showDialog(2);
    }

    final Audio516834 this$0;
    final AudioItem val$audioItem;
}
