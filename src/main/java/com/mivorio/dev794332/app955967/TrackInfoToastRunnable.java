/*
 * Removes the owner activity's dialog and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev794332.app955967;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable
{
	final Audio516863 owner;

	TrackInfoToastRunnable(Audio516863 activity)
	{
		owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
