package com.mivorio.dev794332.app955967;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service. For now it holds what the PlaylistManagers call: the player's state enum
 * and the static hooks through which a manager hands over a playlist it has just loaded or
 * expanded, for the player to take when it plays the playlist with the same id.
 */
public class AudioService extends Service {

    /** The player's state; sent by name in broadcasts and kept in Playlist.playerState. */
    public enum PlayerState {
        Preparing,
        Stopped,
        Playing,
        Paused
    }

    /** The playlist last handed over by a PlaylistManager, until the player takes it. */
    private static Playlist handedOverPlaylist;

    /** A PlaylistManager has loaded this playlist from its file (called on its worker thread). */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * A PlaylistManager has expanded a playlist; it passes the playlist as it was before the
     * expansion (called on its worker thread).
     */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static synchronized void handOver(Playlist playlist) {
        if (playlist != null) {
            handedOverPlaylist = playlist;
        }
    }

    /**
     * For the player: the playlist handed over for the one it plays (same id) if it has tracks,
     * else null. A playlist is taken once.
     */
    static synchronized Playlist takeHandedOverPlaylist(Playlist playing) {
        Playlist playlist = handedOverPlaylist;
        if (playlist != null && playlist.isSameAs(playing) && playlist.size() > 0) {
            handedOverPlaylist = null;
            return playlist;
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
