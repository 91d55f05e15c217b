/*
 * When run, dismisses dialog 3 on the given screen and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev794332.app955967;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	
	UnableToGetTrackInfoRunnable(Audio516844 audio) {
		this.audio = audio;
	}


    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    private final Audio516844 audio;
}
