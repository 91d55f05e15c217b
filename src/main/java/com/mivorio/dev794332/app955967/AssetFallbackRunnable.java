package com.mivorio.dev794332.app955967;

final class AssetFallbackRunnable implements Runnable {

    final Audio516851 audio;
    final AudioItem item;

    /**
     * run removes and shows the screen's dialogs, so it has to run on the main thread.
     */
    AssetFallbackRunnable(Audio516851 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {

        // Fallback that shows only the item's title and description; unlike TrackTagsCallback it
        // updates the track-info state before filling the fields.
        audio.removeDialog(3);

        audio.pendingItem = null;
        audio.pendingTask = null;
        audio.trackInfoTitle = item.title;

        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;

        // The info dialog of a new item opens at the top, not at an earlier item's offset.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }

}
