package com.mivorio.dev794332.app955967;

/**
 * How the player gets a track: streamed from its URL.
 */
enum PlayerType {
    /**
     * The only value, so every track is played from its URL.
     */
    STREAM
}
