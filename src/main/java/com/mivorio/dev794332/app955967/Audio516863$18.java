package com.mivorio.dev794332.app955967;

/**
 * Used when track info cannot be read. It shows dialog 2 with the item's source and name and every
 * other field empty.
 */
final class Audio516863$18 implements Runnable
{
	final Audio516863 owner;
	final AudioItem item;

	Audio516863$18(Audio516863 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// All fields are reset so that values from a previously shown track do not carry over.
		String value;
		owner.removeDialog(3);
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTask = null;
		value = item.uri;
		owner.infoSource = value;
		value = "";
		owner.infoTitle = value;
		value = "";
		owner.infoArtist = value;
		value = "";
		owner.infoAlbum = value;
		value = "";
		owner.infoComment = value;
		value = item.title;
		owner.infoItemName = value;
		owner.trackInfoScrollY = 0;
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
