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
		Audio516863.access$4500(owner);
		Audio516863.access$4700(owner);
		value = item.source;
		owner.infoSource = value;
		value = "";
		owner.infoTitle = value;
		value = "";
		owner.infoArtist = value;
		value = "";
		owner.infoAlbum = value;
		value = "";
		owner.infoComment = value;
		value = item.name;
		owner.infoItemName = value;
		Audio516863.access$4300(owner);
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
