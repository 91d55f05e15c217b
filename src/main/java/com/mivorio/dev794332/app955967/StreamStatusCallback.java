package com.mivorio.dev794332.app955967;

/**
 * Load callback for one audio item. It forwards the result, and records the url for some error
 * codes.
 */
final class StreamStatusCallback implements Loader.LoadCallback
{
	final Audio516863 owner;
	final AudioItem item;
	
	StreamStatusCallback(Audio516863 activity, AudioItem audioItem)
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
	public final void onError(String url, int code)
	{
		// A page that is not a status line or an HTTP error stores the url on the owner. A
		// network error and any other code are ignored.
		switch (code)
		{
		case Loader.ERROR_NOT_STATUS_PAGE:
		case Loader.ERROR_HTTP:
			// Overwrites any earlier value, so only the last bad url is kept.
			owner.lastBadUrl = url;
			return;
		// ERROR_NETWORK leaves lastBadUrl as it was.
		case Loader.ERROR_NETWORK:
		}
	}
}
