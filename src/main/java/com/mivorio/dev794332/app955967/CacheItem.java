package com.mivorio.dev794332.app955967;

/**
 * One entry of the audio cache, kept in an AudioCacheMap under the source URI of the track.
 */
public class CacheItem {
    /**
     * What the cache and the player are doing with a track. The names are broadcast as the
     * STATUS extra and stored in the cache file, so they must not change.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * The shared empty item has a null file name.
     */
    private static final CacheItem EMPTY = new CacheItem(null);

    // The source URI the item is kept under (the "file" the screens hand back to getPath)
    public final String fileName;
    // Set while the downloaded file is to be kept in the cache
    public boolean pinned;
    /**
     * New items start as NONE, the same state the empty item reports.
     */
    public CacheState state = CacheState.NONE;

    // Where the downloaded file is, and the position to resume playing it from
    String path = "";
    int progress;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The item handed out for a track the cache does not know; never null, shared, not to be
     * changed.
     */
    public static CacheItem empty() {
        // Every call returns the same instance, so a change to its fields would show in every
        // later caller.
        return EMPTY;
    }
}
