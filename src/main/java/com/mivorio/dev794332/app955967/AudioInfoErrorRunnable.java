package com.mivorio.dev794332.app955967;

import android.widget.Toast;

final class AudioInfoErrorRunnable implements Runnable {
	final Audio516858 activity;

	AudioInfoErrorRunnable(final Audio516858 activity) {
		this.activity = activity;
	}

	/**
	 * Closes the loading dialog and tells the user that no track info could be retrieved.
	 */
	@Override
	public final void run() {
		// Only closes dialog 3; the track info dialog is not shown and its fields keep their
		// values.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
