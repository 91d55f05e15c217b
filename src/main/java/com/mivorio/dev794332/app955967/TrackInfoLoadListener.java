/*
 * Receives looked-up track details for one item and shows them: onTrackInfo dismisses dialog 3,
 * takes the title and description from the item and artist, album and year from the result,
 * blanking those three when the result is null, then clears the task and shows dialog 2.
 */
package com.mivorio.dev794332.app955967;

final class TrackInfoLoadListener implements TrackInfoCallback {
	
	TrackInfoLoadListener(Audio516844 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;				
        audio.trackInfoTask = null;	
        audio.showDialog(2);
    }
    
    private final Audio516844 audio;
    private final AudioItem item;
}
