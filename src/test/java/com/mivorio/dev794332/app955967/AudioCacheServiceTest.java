/*
 * Robolectric tests of AudioCacheService driven through its action intents: download, a repeated
 * download, delete, refusing an HTML answer, saving and loading the cache map, and a download
 * recorded for a cache file that is no longer current. A local MediaServer on a free port serves
 * the track files. A LocalBroadcastManager receiver collects the service's broadcasts into
 * broadcasts and, on each PROGRESS, takes a snapshot of the download notification. Tests call
 * send(), then await() a broadcast. The wait loop plays the system's part: it runs any started
 * services and idles the main looper until the broadcast arrives or ten seconds pass.
 */
package com.mivorio.dev794332.app955967;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mediaserver.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix used for every action and extra name below.
     */
    private static final String P = "com.mivorio.dev794332.app955967.";
    /**
     * Length of the stub file on disk, read relative to the working directory; the downloaded file
     * and the final progress must both match it.
     */
    private static final long TRACK_LENGTH = new File("stubs/media/remote1.wav").length();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One snapshot of the download notification per PROGRESS broadcast, in arrival order.
     */
    private final List<Notification> progressShown = new ArrayList<>();
    private MediaServer server;
    private String uri;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService acs;

    @Before
    public void setUp() throws Exception {
        // the cache maps registered by a former test's "process" are gone
        AudioCacheService.registerMap("audio_cache.dat", null);
        // Both cache file names are cleared before each test, not only the first.
        AudioCacheService.registerMap("other_cache.dat", null);
        // Port 0 lets the server pick a free port; uri is built from the base URL it reports.
        server = MediaServer.start(0);
        // a server answering with an HTML page where audio was asked for
        server.addHandler("/media/page.wav", x -> MediaServer.send(x, 200, "text/html; charset=utf-8", "<html></html>".getBytes()));
        uri = server.getBaseUrl() + "/media/remote1.wav";
        // Only create() runs here; each command comes later through send().
        controller = Robolectric.buildService(AudioCacheService.class).create();
        acs = controller.get();
        IntentFilter filter = new IntentFilter();
        // The six AudioCache broadcasts plus the downloader's PROGRESS, which the receiver handles
        // apart from the others.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // PROGRESS is not added to broadcasts, so last() and await() see only AudioCache
                // broadcasts.
                if (intent.getAction().endsWith("PROGRESS")) {
                    // the service has had this PROGRESS before us: its notification shows it now
                    progressShown.add(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification));
                } else {
                    broadcasts.add(intent);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void send(String action, String extra, String value) {
        // For example, send("DOWNLOAD", "FROM_URI", uri) delivers action
        // P+"AudioCache.action.DOWNLOAD" with extra P+"extra.FROM_URI" as start id 1.
        controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value))
                .startCommand(0, 1);
    }

    /** Does the system's part: starts the services asked for and delivers what is posted. */
    private void idleUntil(BooleanSupplier done) {
        // Ten seconds in all; the loop then fails with "timed out".
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Robolectric only queues services that are started, so each round builds and starts
            // them here, idles the looper to deliver what was posted, then sleeps 5 ms to let
            // background threads move on.
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void runStartedServices() {
        // Drains the queue of started services, builds each one from its component's class name
        // and hands it its intent.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, next).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Intent await(String action) {
        // Waits until a matching broadcast exists, then returns the most recent one.
        idleUntil(() -> last(action) != null);
        return last(action);
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) {
                // Later matches overwrite earlier ones, so the last one received wins.
                found = intent;
            }
        }
        return found;
    }

    private String download(String uri) {
        send("DOWNLOAD", "FROM_URI", uri);
        await("DOWNLOADED");
        // The path comes from the service after DOWNLOADED has arrived.
        return acs.getPath(uri);
    }

    @Test
    public void downloadPutsTheTrackInTheCacheWithProgress() {
        String path = download(uri);

        assertEquals(path, last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(TRACK_LENGTH, new File(path).length());
        // A fresh download ends DOWNLOADED and pinned.
        assertEquals(CacheItem.CacheState.DOWNLOADED, acs.getItem(uri).state);
        assertTrue(acs.getItem(uri).pinned);
        // the download notification showed the bytes received of the whole
        Notification shown = progressShown.get(progressShown.size() - 1);
        // The last snapshot has progress equal to its maximum, both the track's byte length, which
        // shows the whole file was counted.
        assertEquals(TRACK_LENGTH, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(TRACK_LENGTH, shown.extras.getInt(Notification.EXTRA_PROGRESS));
    }

    @Test
    public void downloadAgainAnswersAlreadyInCache() {
        String path = download(uri);

        send("DOWNLOAD", "FROM_URI", uri);
        // No service is started for a track already cached.
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // A second request leaves the item READY rather than DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, acs.getItem(uri).state);
        // no download runs, so no download notification stays
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteRemovesTheFile() {
        String path = download(uri);

        send("DELETE", "FROM_URI", uri);
        assertEquals(path, await("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(acs.isCached(uri));
    }

    @Test
    public void htmlAnswerIsRefused() {
        String page = server.getBaseUrl() + "/media/page.wav";
        send("DOWNLOAD", "FROM_URI", page);

        // The ERROR broadcast names the content type that was refused.
        assertTrue(await("ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, acs.getItem(page).state);
        // No file is left at the path the item would have had.
        assertFalse(new File(acs.getPath(page)).exists());
    }

    @Test
    public void saveThenLoadBringsTheMapBack() {
        // an item the cache holds before its file is named is kept under that file
        String early = server.getBaseUrl() + "/media/remote2.wav";
        // Pinned before any cache file is current; after the switch the item is still cached.
        acs.setPinned(early, true);
        acs.changeCurrent("audio_cache.dat");
        // The switch reports ERROR because audio_cache.dat does not exist yet.
        await("ERROR"); // no cache file yet
        assertTrue(acs.isCached(early));
        acs.setPinned(uri, true);
        acs.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

        // Saves to the current file, audio_cache.dat, as the check below shows.
        send("SAVE_CACHE", "FILENAME", "");
        await("SAVED");
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        // Changed after the save, so the load below can be seen putting the saved values back.
        acs.setStatus(uri, CacheItem.CacheState.ERROR);
        acs.setPinned(uri, false);

        send("LOAD_CACHE", "FILENAME", "");
        await("LOADED");
        assertEquals(CacheItem.CacheState.DOWNLOADED, acs.getItem(uri).state);
        assertTrue(acs.getItem(uri).pinned);

        // LOAD_CACHE of another file than the current one makes that file current
        broadcasts.clear();
        // Switching to another file brings a SAVED broadcast, and the new map does not hold uri.
        acs.changeCurrent("other_cache.dat");
        await("SAVED");
        assertFalse(acs.containsItem(uri));
        send("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        await("LOADED");
        assertEquals(CacheItem.CacheState.DOWNLOADED, acs.getItem(uri).state);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        acs.changeCurrent("audio_cache.dat");
        // The download is asked for while audio_cache.dat is current; the switch comes before it
        // ends.
        send("DOWNLOAD", "FROM_URI", uri);
        // the screen switches the cache file while the download runs
        acs.changeCurrent("other_cache.dat");

        String path = await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        // The file is read directly, so the result does not depend on the service's current map.
        AudioCacheMap recorded = AudioCacheMap.readFrom(app, "audio_cache.dat");
        assertEquals(CacheItem.CacheState.DOWNLOADED, recorded.getState(uri));
        assertEquals(path, recorded.getPath(uri));
        assertTrue(new File(path).exists());
        // The item was recorded only in the file the download started under, not in the current
        // map.
        assertFalse(acs.containsItem(uri));
    }
}
