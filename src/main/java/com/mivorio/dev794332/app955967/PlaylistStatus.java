package com.mivorio.dev794332.app955967;

/**
 * Status of a PlaylistManager's last operation. The managers store it by name() in their
 * preferences and send it as a broadcast extra, so the constant names must not change.
 */
public enum PlaylistStatus {
    /** Nothing stored yet. */
    UNKNOWN,
    /**
     * Constants may be reordered, because only names are stored and sent; renaming one changes
     * what is stored.
     */
    LOADING,
    /** Loaded from a file within the maximum age. */
    FRESH,
    /** The file was found but is older than the maximum age, or dated in the future. */
    STALE,
    NOT_FOUND,
    /** Empty file name, or the file could not be read. */
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    /** No playlist to expand, or the expansion gave no playlist. */
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
