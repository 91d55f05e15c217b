package com.mivorio.dev794332.app955967;

/**
 * Fills the owner's track-info fields from the result and then shows dialog 2.
 */
final class Audio516863$17 implements TrackInfoCallback
{
	final Audio516863 owner;
	final AudioItem item;

	Audio516863$17(Audio516863 activity, AudioItem audioItem)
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
		String title;
		String artist;
		String album;
		// A null info falls back to empty strings, so the info fields are never left null.
		if(info != null)
		{
			title = info.title;
			owner.infoTitle = title;
			artist = info.artist;
			owner.infoArtist = artist;
			album = info.album;
			owner.infoAlbum = album;
		} else
		{
			title = "";
			owner.infoTitle = title;
			artist = "";
			owner.infoArtist = artist;
			album = "";
			owner.infoAlbum = album;
		}

		// The comment is always cleared; info has no comment value to copy from.
		title = "";
		owner.infoComment = title;
		artist = item.title;
		owner.infoItemName = artist;
		owner.trackInfoScrollY = 0;
		owner.trackInfoShown = true;
		owner.trackInfoTask = null;
		owner.showDialog(2);
	}
}
