package com.mivorio.dev794332.app955967;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that the track info could not be fetched.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
	
	UnableToGetTrackInfoRunnable(Audio516844 audio) {
		this.audio = audio;
	}


    @Override
    public final void run() {
        audio.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();	// Toast.LENGTH_LONG
    }
    
    private final Audio516844 audio;
}
