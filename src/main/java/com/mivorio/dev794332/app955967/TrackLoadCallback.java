package com.mivorio.dev794332.app955967;

final class TrackLoadCallback implements Loader.LoadCallback {
    
    final Audio516832 owner;
    final AudioItem item;
    
    TrackLoadCallback(Audio516832 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(LoadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only these error codes mark the stream's status page as bad, so it is not fetched again
        if (errorCode == Loader.ERROR_HTTP || errorCode == Loader.ERROR_NOT_STATUS_PAGE) {
            owner.lastBadUrl = url;
        }
    }
}
