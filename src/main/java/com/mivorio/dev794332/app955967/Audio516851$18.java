package com.mivorio.dev794332.app955967;

final class Audio516851$18 implements Runnable {

    final Audio516851 audio;
    final AudioItem item;

    Audio516851$18(Audio516851 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {

        // Fallback that shows only the item's title and description; unlike $17 it updates the
        // track-info state before filling the fields.
        audio.removeDialog(3);

        audio.resetTrackInfo();
        audio.updateTrackInfoState();
        audio.trackInfoTitle = item.title;

        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;

        audio.applyTrackInfo();
        audio.trackInfoShowing = true;

        audio.showDialog(2);
    }

}
