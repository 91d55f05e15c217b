package com.mivorio.dev794332.app955967;

/* anonymous class */
final class AssetFailedRunnable
    implements Runnable
{

    AssetFailedRunnable(Audio516834 audio516834, AudioItem audioItem)
    {
        this$0 = audio516834;
        val$audioItem = audioItem;
    }

    @Override
    public final void run()
    {
	        // Fallback that shows the dialog with only the title and description, leaving every
	        // looked-up field empty.
	        this$0.removeDialog(3);
	        this$0.pendingTrackItem = null;
	        // Unlike the callback path, the task is cleared before the fields are set and the
	        // scroll offset reset.
	        this$0.pendingTask = null;
	        this$0.trackInfoTitle = val$audioItem.title;
	        this$0.trackInfoArtist = "";
	        this$0.trackInfoAlbum = "";
	        this$0.trackInfoYear = "";
	        this$0.trackInfoShoutcast = "";
	        this$0.trackInfoDescription = val$audioItem.description;
	        this$0.trackInfoScrollY = 0;
	        this$0.showingTrackInfo = true;
	        this$0.showDialog(2);
    }

    final Audio516834 this$0;
    final AudioItem val$audioItem;
}
