/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev794332.app955967;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    
    final Audio516832 owner;
    
    TrackInfoErrorTask(Audio516832 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
