package com.mivorio.dev794332.app955967;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be read.
 */
final class Audio516863$19 implements Runnable
{
	final Audio516863 owner;

	Audio516863$19(Audio516863 activity)
	{
		owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		int messageId = R.string.unable_to_get_track_info;
		// The duration value 1 is Toast.LENGTH_LONG.
		Toast toast = Toast.makeText(owner, messageId, 1);
		toast.show();
	}
}
