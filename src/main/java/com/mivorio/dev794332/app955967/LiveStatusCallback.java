package com.mivorio.dev794332.app955967;

/**
 * Forwards track-info load results to the activity, keeping the item the request was made for.
 */
final class LiveStatusCallback implements Loader.LoadCallback {

    /**
     * Called on the main thread. result is null when the status could not be had, and in that case
     * onError has already run on the worker thread.
     */
    final Audio516851 audio;
    final AudioItem item;

    LiveStatusCallback(Audio516851 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final LoadResult result) {
        audio.loadTrackInfo(item, result);
    }

    @Override
    public final void onError(final String url, final int statusCode) {
        // Only an HTTP error or a page that is not a status line records the url in lastBadUrl;
        // any other error is ignored.
        if(statusCode == Loader.ERROR_HTTP || statusCode == Loader.ERROR_NOT_STATUS_PAGE) {
            audio.lastBadUrl = url;
        }
    }
}
