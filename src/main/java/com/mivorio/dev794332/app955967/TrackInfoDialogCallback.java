/*
 * Receives track info for one audio item and copies it into the owner activity's info fields,
 * using blank title, artist and album when no info arrives, then clears the pending request and
 * swaps one dialog for another.
 */
package com.mivorio.dev794332.app955967;

final class TrackInfoDialogCallback implements TrackInfoCallback
{
	final Audio516863 owner;
	final AudioItem item;

	TrackInfoDialogCallback(Audio516863 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.pendingTrackInfoItem = null;
		owner.infoSource = item.uri;
		if(info != null)
		{
			owner.infoTitle = info.title;
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
		} else
		{
			owner.infoTitle = "";
			owner.infoArtist = "";
			owner.infoAlbum = "";
		}

		owner.infoComment = "";
		owner.infoItemName = item.title;
		owner.trackInfoScrollY = 0;
		owner.trackInfoShown = true;
		owner.trackInfoTask = null;
		owner.showDialog(2);
	}
}
