/*
 * Receives track tags for an item, closes dialog 3, fills the activity's track-info fields from
 * the item and tags, clears pending state and opens dialog 2.
 */
package com.mivorio.dev794332.app955967;

final class TrackTagsCallback implements TrackInfoCallback {

    final Audio516851 audio;
    final AudioItem item;

    TrackTagsCallback(Audio516851 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        audio.removeDialog(3);

        audio.pendingItem = null;

        audio.trackInfoTitle = item.title ;

        // A null info blanks artist, album and year instead of leaving earlier values.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;

        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTask = null;

        audio.showDialog(2);
    }
}
