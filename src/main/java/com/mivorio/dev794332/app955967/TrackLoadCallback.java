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
        Audio516832.handleLoadResult(owner, item, result);
    }

    @Override
    public final void onLoadError(String errorMessage, int errorCode) {
        // Only these error codes keep the message for display
        if (errorCode == -3 || errorCode == -1) {
            owner.loadError = errorMessage;
        }
    }
}
