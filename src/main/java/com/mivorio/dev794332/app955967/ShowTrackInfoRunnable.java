/*
 * Shows track details for an item using only its own title and description: run dismisses dialog
 * 3, clears the pending item and task, blanks the artist, album, year and shoutcast fields, resets
 * scrolling and shows dialog 2.
 */
package com.mivorio.dev794332.app955967;

final class ShowTrackInfoRunnable implements Runnable  {
	
	ShowTrackInfoRunnable(Audio516844 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;				
        audio.showDialog(2);	
    }
    
    private final Audio516844 audio;
    private final AudioItem item;
}
