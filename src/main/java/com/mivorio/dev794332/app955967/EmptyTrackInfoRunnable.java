/*
 * Fills the owner activity's track-info fields with the item's uri and title and blank tags,
 * clears the pending item and task, then removes one dialog and shows another.
 */
package com.mivorio.dev794332.app955967;

final class EmptyTrackInfoRunnable implements Runnable
{
	final Audio516863 owner;
	final AudioItem item;

	EmptyTrackInfoRunnable(Audio516863 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTask = null;
		owner.infoSource = item.uri;
		owner.infoTitle = "";
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoComment = "";
		owner.infoItemName = item.title;
		owner.trackInfoScrollY = 0;
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
