package com.mivorio.dev794332.app955967;

// Callback for fetching track info
final class LiveMetadataCallback implements Loader.LoadCallback {
  final Audio516834 owner;
  final AudioItem item;
  
  LiveMetadataCallback(Audio516834 activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }
  
  @Override
  public final void onLoaded(LoadResult result)
  {
    // The result is handed over together with the item it was requested for.
    owner.onTrackInfoLoaded(item, result);
  }
  
  @Override
  public final void onError(String url, int errorCode)
  {
    // Only an HTTP error or a page that is not a status line keeps the URL as a bad one; other
    // failures are ignored here.
    if(errorCode == Loader.ERROR_HTTP || errorCode == Loader.ERROR_NOT_STATUS_PAGE)
      owner.lastBadUrl = url;
  }
}
