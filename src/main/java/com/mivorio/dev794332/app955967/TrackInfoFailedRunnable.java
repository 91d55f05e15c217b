/*
 * Closes dialog 3 and shows a long toast saying the track info could not be got; it touches no
 * track-info fields.
 */
package com.mivorio.dev794332.app955967;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

    final Audio516851 audio;

    TrackInfoFailedRunnable(Audio516851 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }

}
