package com.mivorio.dev794332.app955967;

/**
 * Passes the load results for an audio item on to the activity.
 */
final class AudioDownloadListener implements Loader.LoadCallback {
	final Audio516858 activity;
	final AudioItem resultItem;

	AudioDownloadListener(final Audio516858 activity, final AudioItem item) {
		this.activity = activity;
		resultItem = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		activity.loadTrackInfo(resultItem, result);
	}

	@Override
	public final void onError(String url,
			int errorCode) {
		// Only an HTTP error or a page that is not a status line records the url on the activity;
		// other codes are ignored.
		if (errorCode == Loader.ERROR_HTTP || errorCode == Loader.ERROR_NOT_STATUS_PAGE) {
			activity.lastBadUrl = url;
		}
	}
}
