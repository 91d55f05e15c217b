/*
 * Copies track info for one audio item into the activity's track info fields, using empty artist,
 * album and year when the info is null, then clears the pending item and task, closes dialog 3 and
 * shows dialog 2.
 */
package com.mivorio.dev794332.app955967;

final class AudioInfoCallback implements TrackInfoCallback {
	final Audio516858 activity;
	final AudioItem resultItem;

	AudioInfoCallback(final Audio516858 activity, AudioItem item) {
		this.activity = activity;
		resultItem = item;
	}

	/**
	 * Shows the track info dialog for the item. The passed info may be null.
	 */
	@Override
	public final void onTrackInfo(TrackInfo data) {
		activity.removeDialog(3);
		activity.pendingItem = null;
		activity.trackInfoTitle = resultItem.title;
		if (data != null) {
			activity.trackInfoArtist = data.artist;
			activity.trackInfoAlbum = data.album;
			activity.trackInfoYear = data.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is blanked on every call, whatever the passed info holds.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = resultItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTask = null;
		activity.showDialog(2);
	}
}
