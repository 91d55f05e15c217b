/*
 * Robolectric tests of AudioService, driven by the same intents and playlists the screens use.
 * setUp makes every ShadowMediaPlayer source prepare in 100 ms and run for 2000 ms. It also
 * records each of the service's five broadcasts as an "ACTION extra" string in events, and binds
 * to the service to get the instance behind the binder. playlist() builds a screen's playlist from
 * that screen's resource arrays. send() delivers an intent and runs what is due now. idle(ms)
 * moves the looper clock forward, so preparation and track ends happen at set times.
 */
package com.mivorio.dev794332.app955967;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev794332.app955967.";
    /**
     * BROADCASTS and EXTRAS run in parallel: entry i of one names the action, entry i of the other
     * its extra, so both must change together.
     */
    private static final String[] BROADCASTS = {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
            "TRACK_CHANGED", "ERROR"};
    private static final String[] EXTRAS = {"STATE", "SEEK_POSITION", "NOW_PLAYING_TEXT", "TRACK_INDEX", "ERROR_MESSAGE"};

    private final Context context = RuntimeEnvironment.getApplication();
    /** The player's broadcasts as the screens read them: "ACTION extra". */
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // What a device's media stack would do: every source prepares in 100 ms and plays for 2 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 100));
        IntentFilter filter = new IntentFilter();
        for (String b : BROADCASTS) {
            filter.addAction(P + "broadcast." + b);
        }
        // Lets broadcasts that carry the default category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Strips P+"broadcast." to find the action's index, which then picks the extra key
                // and the label.
                int i = Arrays.asList(BROADCASTS).indexOf(intent.getAction().substring((P + "broadcast.").length()));
                Object extra = intent.getExtras().get(P + "extra." + EXTRAS[i]);
                events.add(BROADCASTS[i] + " " + extra);
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        // Binding with a START intent returns a ServiceBinder; the service is taken from its
        // serviceRef.
        IBinder binder = controller.get().onBind(new Intent(P + "audio.action.START", null, context, AudioService.class));
        service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
    }

    /** A screen's playlist, built as the screen builds it: two assets, a remote file, a live stream. */
    private Playlist playlist(String screen) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // For "Audio516817" this gives "Audio516817/playlist_955967_794332_516817", since
        // substring(5) drops "Audio".
        builder.name = screen + "/playlist_955967_794332_" + screen.substring(5);
        builder.id = P + screen;
        int[] arrays = new int[4];
        String[] names = {"files", "titles", "descriptions", "types"};
        for (int i = 0; i < 4; i++) {
            // Looks up arrays such as "Audio516817_track_titles" by name; getIdentifier returns 0
            // when no such resource exists.
            arrays[i] = context.getResources().getIdentifier(screen + "_track_" + names[i], "array", context.getPackageName());
        }
        return builder.addTracks(context, arrays[0], arrays[1], arrays[2], arrays[3]).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index leaves the extra out, as for pause, next, previous and stop.
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // idle(0) runs only tasks already due and does not move the clock.
        idle(0);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String last() {
        return events.get(events.size() - 1);
    }

    @Test
    public void playPauseSeekNextPreviousStop() {
        service.setPlaylist(playlist("Audio516817"));
        send(service.getPlayAction(), 1);
        // Exactly three events, in this order, before preparation ends.
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED 1",
                "NOW_PLAYING_TEXT_CHANGED Evening Silence"), events);
        assertEquals("Evening Silence", service.getTrackTitle());
        // The 100 ms preparation passes and playback starts.
        idle(100);
        assertEquals("STATE_CHANGED Playing", last());
        // Track 1 is an asset and not streamed; track 2, reached by Next, is remote and streamed.
        assertTrue(service.isPlaying() && !service.isStreaming());
        assertEquals(2000, service.getDuration());

        // The notification names the track and reopens the screen the playlist belongs to.
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Evening Silence", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + "Audio516817", open.getComponent().getClassName());
        // The notification's intent carries AutoPlayTrack -1 and fromNotification true.
        assertEquals(-1, open.getIntExtra("AutoPlayTrack", 0));
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -1);
        assertEquals("STATE_CHANGED Paused", last());
        // The position event appears only after the looper runs.
        service.seekTo(1500);
        idle(0);
        assertEquals("POSITION_CHANGED 1500", last());
        // PLAY of the paused track resumes it where it is.
        send(service.getPlayAction(), 1);
        assertEquals("STATE_CHANGED Playing", last());
        assertEquals(1500, service.getPosition());

        send(service.getNextAction(), -1);
        idle(100);
        assertEquals("Remote Silence", service.getCurrentItem().title);
        assertTrue(service.isPlaying() && service.isStreaming());
        send(service.getPrevAction(), -1);
        assertEquals("Evening Silence", service.getTrackTitle());

        send(service.getStopAction(), -1);
        assertEquals("STATE_CHANGED Stopped", last());
        assertTrue(service.isStopped() && !service.hasTrack());
        // After Stop the player has no track and reports position -1.
        assertEquals(-1, service.getPosition());
        assertNull(shadowOf(controller.get()).getLastForegroundNotification());
    }

    @Test
    public void unplayableTrackStopsThePlayerAndReportsIt() {
        // The remote file's data source is made to throw an IOException when it is set.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/media/remote1.wav"),
                new IOException("refused"));
        service.setPlaylist(playlist("Audio516817"));
        // Index 2 is the remote file.
        send(service.getPlayAction(), 2);
        // The message comes after Stopped, which clears the screens' title line.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Cannot play Remote Silence"),
                events.subList(events.size() - 2, events.size()));
        assertFalse(service.hasTrack());
    }

    @Test
    public void trackEndMovesOnByRepeatMode() {
        Playlist playlist = playlist("Audio516817");
        service.setPlaylist(playlist);
        // Repeat off: a track that ends is followed by the next; the last one ends the play.
        send(service.getPlayAction(), 2);
        // Track 2 ends and 3 starts. Track 3 is the last of four, so when it ends, play stops.
        idle(2200);
        assertEquals(3, playlist.getCurrentIndex());
        idle(2200);
        assertTrue(service.isStopped());
        assertEquals("STATE_CHANGED Stopped", last());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, track 0 starts again when it ends.
        send(service.getPlayAction(), 0);
        idle(2200);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Next still moves on while one track repeats.
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the last track (3) wraps to 0.
        send(service.getPlayAction(), 3);
        idle(2200);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void trackEndFollowsShuffleOrder() {
        String[] files = new String[12];
        String[] titles = new String[12];
        String[] types = new String[12];
        // Twelve remote tracks, each titled T followed by its index.
        for (int i = 0; i < files.length; i++) {
            files[i] = "http://localhost/" + i + ".wav";
            titles[i] = "T" + i;
            types[i] = "REMOTE_FILE";
        }
        Playlist playlist = new Playlist.PlaylistBuilder(P + "Audio516817", "list")
                .addTracks(files, titles, titles, types).build();
        // Shuffled as the screens' shuffle button does it, from the current track.
        playlist.setCurrentIndex(0);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        List<Integer> played = new ArrayList<>();
        // Records the current index, then plays 2200 ms, until the end of the last track leaves no
        // track.
        while (service.hasTrack()) {
            played.add(playlist.getCurrentIndex());
            idle(2200);
        }
        // Each track once, in the shuffled order, then the play stops (repeat off).
        assertEquals(12, played.size());
        // Twelve distinct indices show no track was repeated or skipped.
        assertEquals(12, new java.util.HashSet<>(played).size());
        // Passes only if the shuffle changed the order from 0 to 11.
        assertNotEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11), played);
        assertFalse(service.isPlaying());
    }

    @Test
    public void playIntentLoadsAPlaylistThePlayerDoesNotHold() throws Exception {
        // The playlist file the pending intent's LOAD will read.
        new Playlist.PlaylistLoader(playlist("Audio516834")).save(context, "Audio516834_playlist.json");
        Playlist held = playlist("Audio516817");
        service.setPlaylist(held);
        // As screen 834 builds it for the cache service to fire after a download.
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", P + "Audio516834");
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio516834_PlaylistManager.getActionPrefix());
        // A service PendingIntent with request code 7 that wraps the manager's LOAD intent.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 7,
                Audio516834_PlaylistManager.createLoadIntent(context, "Audio516834_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        // Round one, the screen takes over: startIndex and auto-play are reset, the held playlist
        // stays and nothing plays. Round two, nothing is reset: the loaded playlist replaces the
        // held one and plays.
        for (boolean screenTakesOver : new boolean[] {true, false}) {
            controller.withIntent(play).startCommand(0, 1);
            // The player fired the manager's LOAD; the manager runs it as the system would.
            Intent load = shadowOf((Application) context).getNextStartedService();
            assertEquals(Audio516834_PlaylistManager.ACTION_LOAD, load.getAction());
            if (screenTakesOver) {
                service.startIndex = 0;
                service.setAutoPlay(false);
            }
            // onHandleIntent is called directly, on the test thread.
            Robolectric.buildService(Audio516834_PlaylistManager.class, load).create().get().onHandleIntent(load);
            idle(100);
            assertEquals(!screenTakesOver, service.isPlaying());
            assertEquals(screenTakesOver, service.getPlaylist() == held);
        }
        // The loaded playlist plays the named track, an asset of 834's folder.
        assertEquals(P + "Audio516834", service.getPlaylist().id);
        // After the last round the loaded playlist is current and stands at the track the PLAY
        // intent named.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Evening Silence", service.getTrackTitle());
    }
}
