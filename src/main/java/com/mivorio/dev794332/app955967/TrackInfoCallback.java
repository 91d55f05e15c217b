package com.mivorio.dev794332.app955967;

/**
 * Receives the tags read by an {@link AssetMetadataTask} or a {@link StreamMetadataTask}, on the
 * main thread.
 */
interface TrackInfoCallback {
    /** The file's tags, or null if the file could not be read. */
    void onTrackInfo(TrackInfo info);
}
