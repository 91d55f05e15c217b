package com.mivorio.dev794332.app955967;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
    
    final Audio516832 owner;
    final AudioItem item;
    
    TrackInfoCallbackImpl(Audio516832 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // Closes dialog 3 before dialog 2 is shown with the loaded info.
        owner.removeDialog(3);
        Audio516832.clearTrackInfo(owner);
        owner.path = item.path;
        // A null result still shows the dialog, with empty artist, album and genre fields.
        if (ti != null) {
            owner.artist = ti.artist;
            owner.album = ti.album;
            owner.genre = ti.genre;
        } else {
            owner.artist = "";
            owner.album = "";
            owner.genre = "";
        }
        owner.comment = "";
        owner.title = item.title;
        
        Audio516832.updateTrackInfoViews(owner);
        
        // Flag that we have loaded the data and show the dialog
        owner.infoLoaded = true;
        Audio516832.prepareTrackInfo(owner);
        owner.showDialog(2);
    }
}
