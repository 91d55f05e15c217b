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
        owner.pendingItem = null;
        // Unlike the callback path, the task is cleared here before the fields are filled in.
        owner.metadataTask = null;
        owner.trackInfoDescription = item.description;
        // This path does no lookup, so all metadata fields are left empty.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoTitle = item.title;
        
        owner.trackInfoScrollY = 0;
        
        // Flag that we have loaded the data and show the dialog
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
