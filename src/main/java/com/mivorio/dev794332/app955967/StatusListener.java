package com.mivorio.dev794332.app955967;

/**
 * Told by an AudioCacheMap each time the state of one of its items changes.
 */
public interface StatusListener {
    /**
     * fromUri names the changed item; state is its state after the change.
     */
    void onStatusChanged(String fromUri, CacheItem.CacheState state);
}
