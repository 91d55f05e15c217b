package com.mivorio.dev794332.app955967;

/**
 * Load callback for one audio item. It forwards the result, and records the message for some error
 * codes.
 */
final class Audio516863$16 implements Loader.LoadCallback
{
	final Audio516863 owner;
	final AudioItem item;
	
	Audio516863$16(Audio516863 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Codes -1 and -3 store the message on the owner. Code -2 and any other code are ignored.
		switch (code)
		{
		case -1:
		case -3:
			owner.loadErrorMessage = message;
			return;
		case -2:
		}
	}
}
