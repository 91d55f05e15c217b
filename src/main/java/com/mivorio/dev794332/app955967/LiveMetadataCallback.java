package com.mivorio.dev794332.app955967;

// Anonymous callback for fetching track info
final class LiveMetadataCallback implements Loader.LoadCallback {
  final /* synthetic */ Audio516834 this$0;
  final /* synthetic */ AudioItem val$audioItem;
  
  LiveMetadataCallback(Audio516834 audio516834, AudioItem audioItem)
  {
    this$0 = audio516834;
    val$audioItem = audioItem;
  }
  
  @Override
  public final void onLoaded(LoadResult result)
  {
    this$0.onTrackInfoLoaded(val$audioItem, result);
  }
  
  @Override
  public final void onError(String errorExtra, int errorCode)
  {
    // Only error codes -3 and -1 keep the URL as a bad one; other failures are ignored here.
    if(errorCode == -3 || errorCode == -1)
      this$0.lastMetadataHtml = errorExtra;
  }
}
