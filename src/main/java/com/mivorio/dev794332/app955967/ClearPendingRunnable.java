/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, leaving the
 * owner's pending fields unchanged.
 */
package com.mivorio.dev794332.app955967;

import android.widget.Toast;

final class ClearPendingRunnable
    implements Runnable
{

    ClearPendingRunnable(Audio516834 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
	        owner.removeDialog(3);
	        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio516834 owner;
}
