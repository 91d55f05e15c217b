/*
 * Receives fetched track info, copies it onto the owning activity's track-info fields, and opens
 * dialog 2 in place of dialog 3. A null TrackInfo still opens the dialog with artist, album and
 * year blank, so the item's title and description are still shown.
 */
package com.mivorio.dev794332.app955967;

final class TrackMetadataCallback
    implements TrackInfoCallback
{

    TrackMetadataCallback(Audio516834 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
	        owner.removeDialog(3);
	        owner.pendingTrackItem = null;	        
	        owner.trackInfoTitle = item.title;
	        if(trackInfo != null)
	        {
	            owner.trackInfoArtist = trackInfo.artist;
	            owner.trackInfoAlbum = trackInfo.album;
	            owner.trackInfoYear = trackInfo.year;
	        } else
	        {
	            owner.trackInfoArtist = "";
	            owner.trackInfoAlbum = "";
	            owner.trackInfoYear = "";
	        }
	        // The Shoutcast field is blank on this path, whatever the TrackInfo holds.
	        owner.trackInfoShoutcast = "";
	        owner.trackInfoDescription = item.description;
	        owner.trackInfoScrollY = 0;
	        owner.showingTrackInfo = true;
	        // The task is done; the fields are set first so dialog 2 shows this track's values.
	        owner.pendingTask = null;
	        owner.showDialog(2);
    }

    final Audio516834 owner;
    final AudioItem item;
}
