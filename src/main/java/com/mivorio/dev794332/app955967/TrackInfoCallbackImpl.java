package com.mivorio.dev794332.app955967;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
    
    final Audio516832 owner;
    final AudioItem item;
    
    TrackInfoCallbackImpl(Audio516832 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Closes dialog 3 before dialog 2 is shown with the loaded info.
        owner.removeDialog(3);
        owner.pendingItem = null;
        owner.trackInfoDescription = item.description;
        // A null result still shows the dialog, with empty artist, album and year fields.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoTitle = item.title;
        
        owner.trackInfoScrollY = 0;
        
        // Flag that we have loaded the data and show the dialog
        owner.showingTrackInfo = true;
        owner.metadataTask = null;
        owner.showDialog(2);
    }
}
