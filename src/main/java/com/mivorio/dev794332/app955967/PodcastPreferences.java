package com.mivorio.dev794332.app955967;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences, kept in the app's default shared preferences.
 */
final class PodcastPreferences {

    private static final String PREF_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** Returns the chosen player type; {@link PlayerType#STREAM} unless one was stored. */
    static PlayerType getPlayerType(final Context context) {
        // valueOf throws IllegalArgumentException for a stored string that names no PlayerType
        // constant, such as one that was renamed.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
