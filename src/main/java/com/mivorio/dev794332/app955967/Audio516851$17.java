package com.mivorio.dev794332.app955967;

final class Audio516851$17 implements TrackInfoCallback {

    final Audio516851 audio;
    final AudioItem item;

    Audio516851$17(Audio516851 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo info) {
        // Dialog 3 is closed and dialog 2 opened once the fields are set, so the dialog sees the
        // new values.
        audio.removeDialog(3);

        audio.resetTrackInfo();

        audio.trackInfoTitle = item.title ;

        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            // Empty strings, not null, so later code that reads these fields gets a value when no
            // info was returned.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;

        audio.applyTrackInfo();
        audio.trackInfoShowing = true;
        audio.updateTrackInfoState();

        audio.showDialog(2);
    }
}
