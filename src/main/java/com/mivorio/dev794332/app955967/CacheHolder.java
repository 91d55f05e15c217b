package com.mivorio.dev794332.app955967;

/**
 * Marks a holder of the audio cache. AudioCacheService implements it; the screens only keep a
 * field of this type and clear it, so it declares nothing.
 */
public interface CacheHolder {
}
