/*
 * Reads the title, artist, album and year tags in the background, then passes the TrackInfo, or
 * null when reading throws, to the callback on the main thread.
 */
package com.mivorio.dev794332.app955967;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file; executed with its URL.
 */
final class StreamMetadataTask extends MetadataTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    StreamMetadataTask(final TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is read; setDataSource throws IllegalArgumentException when the
            // URL can't be read.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and failure; TrackInfo has already copied the tags.
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
