package com.mivorio.dev794332.app955967;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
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
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
