package com.mivorio.dev794332.app955967;

/**
 * A live stream's status as its server reports it on its status page (see {@link Loader}).
 */
final class LoadResult {

    /**
     * A single shared instance, so callers can recognise it with ==. All counts are zero and the
     * title is empty.
     */
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero while the stream is up. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * Parse always passes the seventh field of the split line, so this is never null.
     */
    private final String songTitle;

    LoadResult(final int currentListeners, final int online, final int peakListeners,
               final int maxListeners, final int uniqueListeners, final int bitrate,
               final String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The shared "no status" result, shown for a stream whose status page failed before; the
     * screens recognise it by identity.
     */
    static LoadResult empty() {
        return EMPTY;
    }

    /** The title of the song now playing, "" if none; never null. */
    String getSongTitle() {
        return songTitle;
    }
}
