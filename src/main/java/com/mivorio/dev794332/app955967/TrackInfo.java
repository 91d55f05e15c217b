package com.mivorio.dev794332.app955967;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file; a tag the file lacks is null.
 */
final class TrackInfo {

    final String title;
    final String artist;
    final String album;
    final String year;

    /** Reads the tags from a retriever that has its data source set. */
    TrackInfo(final MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a tag the file lacks, so each field may be null on its
        // own.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    /** Frees a retriever the way every API level can (close() only came with API 29). */
    static void release(final MediaMetadataRetriever retriever) {
        try {
            // release() is declared to throw IOException from API 29 on, so the catch is needed to
            // compile there; a failure is dropped.
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }
}
