package com.mivorio.dev794332.app955967;

final class AssetFailedRunnable
    implements Runnable
{

    /**
     * run removes and shows the activity's dialogs, so it has to run on the main thread.
     */
    AssetFailedRunnable(Audio516834 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
	        // Fallback that shows the dialog with only the title and description, leaving every
	        // looked-up field empty.
	        owner.removeDialog(3);
	        owner.pendingTrackItem = null;
	        // Unlike the callback path, the task is cleared before the fields are set and the
	        // scroll offset reset.
	        owner.pendingTask = null;
	        owner.trackInfoTitle = item.title;
	        owner.trackInfoArtist = "";
	        owner.trackInfoAlbum = "";
	        owner.trackInfoYear = "";
	        owner.trackInfoShoutcast = "";
	        owner.trackInfoDescription = item.description;
	        // A new item's info opens scrolled to the top.
	        owner.trackInfoScrollY = 0;
	        owner.showingTrackInfo = true;
	        owner.showDialog(2);
    }

    final Audio516834 owner;
    final AudioItem item;
}
