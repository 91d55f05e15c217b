package com.mivorio.dev794332.app955967;

/**
 * Callback for a stream status load that passes results to the Audio516844 screen for the item
 * that was requested.
 */
final class PlaylistLoadCallback implements Loader.LoadCallback {

    PlaylistLoadCallback(Audio516844 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult playlistResult) {
        audio.showTrackInfo(item, playlistResult);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only an HTTP error or a page that is not a status line stores the url; every other
        // failure is dropped.
        if (errorCode == Loader.ERROR_HTTP || errorCode == Loader.ERROR_NOT_STATUS_PAGE)
            audio.lastBadUrl = url;
    }

    final Audio516844 audio;
    final AudioItem item;
}
