/*
 * Reads the tags of one bundled audio file through a MediaMetadataRetriever into a TrackInfo and
 * hands it to the callback, or hands null when reading fails.
 */
package com.mivorio.dev794332.app955967;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled audio file; executed with the file's descriptor, which it closes.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    AssetMetadataTask(final TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is read; try-with-resources closes it however the read ends,
        // and an empty argument list ends in the catch with null.
        try (AssetFileDescriptor file = files[0]) {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackInfo(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            // The retriever is released on every path, after the TrackInfo has already been built
            // from it.
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
