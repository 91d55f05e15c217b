package com.mivorio.dev794332.app955967;

import android.widget.Toast;

/* anonymous class */
final class ClearPendingRunnable
    implements Runnable
{

    ClearPendingRunnable(Audio516834 audio516834)
    {
        this$0 = audio516834;
    }

    @Override
    public final void run()
    {
	        this$0.removeDialog(3);
	        // The 1 passed here is the Toast.LENGTH_LONG value.
	        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio516834 this$0;
}
