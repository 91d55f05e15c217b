package com.mivorio.dev794332.app955967;

final class AudioReloadRunnable implements Runnable {
	final Audio516858 activity;
	final AudioItem resultItem;

	AudioReloadRunnable(final Audio516858 activity, AudioItem item) {
		this.activity = activity;
		resultItem = item;
	}

	/**
	 * Shows the track info dialog for the item with only its title and description.
	 */
	@Override
	public final void run() {
		// Like AudioInfoCallback without info, but the task is cleared before the fields are set.
		activity.removeDialog(3);
		activity.pendingItem = null;
		activity.pendingTask = null;
		activity.trackInfoTitle = resultItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = resultItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
