package com.mivorio.dev794332.app955967;

final class ShowTrackInfoTask implements Runnable {
    
    final Audio516832 owner;
    final AudioItem item;
    
    ShowTrackInfoTask(Audio516832 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio516832.clearTrackInfo(owner);
        // Unlike the callback path, prepareTrackInfo runs here before the fields are filled in.
        Audio516832.prepareTrackInfo(owner);
        owner.path = item.path;
        // This path does no lookup, so all metadata fields are left empty.
        owner.artist = "";
        owner.album = "";
        owner.genre = "";
        owner.comment = "";
        owner.title = item.title;
        
        Audio516832.updateTrackInfoViews(owner);
        
        // Flag that we have loaded the data and show the dialog
        owner.infoLoaded = true;
        owner.showDialog(2);
    }
}
