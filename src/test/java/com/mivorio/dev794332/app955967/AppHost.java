package com.mivorio.dev794332.app955967;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import mediaserver.MediaServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Does the Android system's part for the app under Robolectric: it runs the services the app
 * starts (one instance per class, as the system keeps them, a bound one alive after it stops
 * itself until its clients unbind), answers binds with the service's own binder, lets the main
 * looper run, and tells the MediaPlayer and MediaMetadataRetriever shadows what a device's media
 * stack reads of each source, a bundled file opened by descriptor ({@code getAssets().openFd}) or
 * a URL: the length and LIST/INFO tags of the WAV file, no length for a stream, a failure for
 * what can't be read. It also holds the steps the tests share: the media server's port, opening a
 * screen, its rows, context menu, dialogs and permission steps. (Its shadows, Binds and
 * RemoteTags, are named in robolectric.properties.)
 */
final class AppHost {
    /** The length of the bundled tracks (5 s WAV files). */
    static final int TRACK_MILLIS = 5000;
    /**
     * One controller per service class, as the system keeps one instance per class.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /** The class name of the service each bound connection is bound to. */
    private static final Map<ServiceConnection, String> bound = new HashMap<>();
    /** The intents of binds, which Robolectric lists among the started services too. */
    private static final List<Intent> binds = new ArrayList<>();
    /** The length in ms of each file opened by descriptor, by its data source's name (-1: none). */
    private static final Map<String, Integer> lengths = new ConcurrentHashMap<>();
    /** The IntentServices at work, with the start id of the last intent each was given. */
    private static final Map<IntentService, Integer> working = new HashMap<>();
    /**
     * Never reset, so start ids keep rising across applications. Only their equality with a
     * service's stopSelf id matters.
     */
    private static int lastStartId;
    /** WAV LIST/INFO tag -> the retriever's key. */
    private static final Map<String, Integer> INFO_TAGS = Map.of(
            "INAM", MediaMetadataRetriever.METADATA_KEY_TITLE,
            "IART", MediaMetadataRetriever.METADATA_KEY_ARTIST,
            "IPRD", MediaMetadataRetriever.METADATA_KEY_ALBUM,
            "ICRD", MediaMetadataRetriever.METADATA_KEY_YEAR,
            "IGNR", MediaMetadataRetriever.METADATA_KEY_GENRE);
    /**
     * Each opened descriptor gets a new number, so an earlier open's length is never overwritten.
     * Atomic so names stay unique on any thread.
     */
    private static final AtomicInteger descriptors = new AtomicInteger();
    /** How long a run waits for the media server's port while another run on the machine holds it. */
    private static final long PORT_WAIT_MILLIS = 120000;

    private AppHost() {
    }

    /** Prepares the host for a fresh application. */
    static void start() {
        // lengths is kept across applications; its names never repeat, so old entries are never
        // looked up again.
        running.clear();
        working.clear();
        bound.clear();
        binds.clear();
        ShadowMediaPlayer.setMediaInfoProvider(AppHost::mediaInfo);
        DataSource.setFileDescriptorTransform(AppHost::readFile);
    }

    /**
     * What the player's shadow is told of a source: the length of its WAV file; a stream has none
     * (-1) and plays until stopped; a source that can't be read fails in setDataSource.
     */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        // The string the player was given: a name made by readFile, or a URL.
        String name = ReflectionHelpers.getField(source, "dataSource");
        Integer millis = lengths.get(name);
        try {
            // A name not in lengths is fetched as a URL on every call. A readFile name whose WAV
            // could not be read is no valid URL either, so it fails here too.
            millis = millis != null ? millis : readUrl(name, source);
        } catch (IOException e) {
            // Thrown out of the player's setDataSource, as a source the device can't read fails
            // there.
            throw new UncheckedIOException(e);
        }
        ShadowMediaPlayer.MediaInfo info =
                new ShadowMediaPlayer.MediaInfo(millis < 0 ? Integer.MAX_VALUE : millis, 0);
        // The reported duration is the real value: -1 for a stream.
        info.duration = millis;
        return info;
    }

    /**
     * Names the data source of a file opened by descriptor (setDataSource(fd, offset, length)), a
     * new name each time, and reads the WAV file that starts at the offset: its tags and length.
     */
    private static String readFile(final FileDescriptor fd, final long offset) {
        // E.g. the third descriptor opened, at offset 1024, is named "fd3@1024". Opening the same
        // file twice gives two names.
        String name = "fd" + descriptors.incrementAndGet() + "@" + offset;
        try {
            // not closed: the descriptor stays the app's
            InputStream in = Channels.newInputStream(new FileInputStream(fd).getChannel().position(offset));
            // The length is stored only after a full read, so on failure the name is absent from
            // lengths.
            lengths.put(name, readWav(in, DataSource.toDataSource(name)));
        } catch (IOException | RuntimeException e) {
            // not a WAV file, or a broken one: no tags, and the player can't play it
        }
        return name;
    }

    /** Reads the WAV file a URL answers with; throws IOException where it can't be fetched. */
    private static int readUrl(String url, DataSource source) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return readWav(in, source);
        }
    }

    /**
     * Reads a WAV file from its start: tells the retriever's shadow its LIST/INFO tags under the
     * source and returns its length in ms (data size / byte rate), or -1 for a stream, whose data
     * size is unknown and whose data is not read.
     */
    private static int readWav(InputStream in, DataSource source) throws IOException {
        // The 12-byte header: "RIFF", the file size, then "WAVE" at offset 8.
        ByteBuffer riff = read(in, 12);
        if (!"RIFF".equals(text(riff, 0, 4)) || !"WAVE".equals(text(riff, 8, 4))) {
            throw new IOException("not a WAV file");
        }
        int byteRate = 0;
        long millis = 0;
        try {
            // Ends when fewer than 8 bytes are left, i.e. at the end of the stream.
            for (ByteBuffer chunk = read(in, 8); chunk.limit() == 8; chunk = read(in, 8)) {
                // Masked to read the 32-bit size as unsigned.
                long size = chunk.getInt(4) & 0xFFFFFFFFL;
                if ("data".equals(text(chunk, 0, 4))) {
                    // A size of 0xFFFFFFFF marks a stream of unknown length. The method returns
                    // before the data, so an endless stream is never read.
                    if (size == 0xFFFFFFFFL) {
                        return -1;
                    }
                    // E.g. 441000 bytes at 88200 bytes/s give 5000 ms. The byte rate comes from
                    // the fmt chunk, which must come before data.
                    millis = size * 1000 / byteRate;
                    // Chunks are padded to an even length, so a 7-byte chunk skips 8. A short
                    // stream throws EOFException here.
                    in.skipNBytes(size + (size & 1));
                    continue;
                }
                // The body is read with its pad byte, so the next read starts at the next chunk
                // header.
                ByteBuffer body = read(in, (int) (size + (size & 1)));
                if ("fmt ".equals(text(chunk, 0, 4))) {
                    // The byte rate sits at offset 8 of the fmt body, after the format, channel
                    // count and sample rate.
                    byteRate = body.getInt(8);
                } else if ("LIST".equals(text(chunk, 0, 4)) && "INFO".equals(text(body, 0, 4))) {
                    // Skips the "INFO" list type; sub-chunks follow as id, length, value.
                    body.position(4);
                    while (body.remaining() >= 8) {
                        String id = text(body, body.position(), 4);
                        int length = body.getInt(body.position() + 4);
                        // Values end in NUL bytes, and those are dropped.
                        String value = text(body, body.position() + 8, length).replace("\0", "");
                        if (INFO_TAGS.containsKey(id)) {
                            ShadowMediaMetadataRetriever.addMetadata(source, INFO_TAGS.get(id), value);
                        }
                        // Capped at the limit, so a length past the chunk's end ends the loop
                        // instead of throwing.
                        body.position(Math.min(body.limit(), body.position() + 8 + length + (length & 1)));
                    }
                }
            }
        } catch (EOFException end) {
            // the last chunk without its pad byte
        }
        // The length of the last data chunk read, or 0 if there was none.
        return (int) millis;
    }

    /** The next bytes of the stream (fewer at its end), little-endian. */
    private static ByteBuffer read(final InputStream in, final int length) throws IOException {
        // readNBytes returns fewer bytes at the end instead of throwing, so callers check the
        // limit.
        return ByteBuffer.wrap(in.readNBytes(length)).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static String text(final ByteBuffer buffer, final int at, final int length) {
        // Clipped to the bytes actually read, for a short buffer at the stream's end.
        return new String(buffer.array(), at, Math.min(length, buffer.limit() - at), StandardCharsets.UTF_8);
    }

    /** The running instance of a service, created (and made the answer to binds) if needed. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type);
        // A service is rebuilt only when it is absent, or when it stopped itself and no client is
        // bound. A bound one lives on.
        if (controller == null
                || shadowOf(controller.get()).isStoppedBySelf() && !bound.containsValue(type.getName())) {
            if (controller != null) {
                // The old instance is destroyed first, so only one per class is alive.
                controller.destroy();
            }
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
            // Robolectric answers every bind with the binder set last: only a service that has a
            // binder (the player, the cache) sets it, so a bind of the player still gets the player's.
            Application app = RuntimeEnvironment.getApplication();
            // onBind is called once, when the instance is made, with a plain intent for the class.
            IBinder binder = controller.get().onBind(new Intent(app, type));
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
            }
        }
        return (T) controller.get();
    }

    /**
     * Delivers every service start the app asked for and runs the main looper, until nothing has
     * happened for a while (and the IntentServices have done the work they were given, on their
     * own threads) or the time is up.
     */
    static void settle(long timeoutMillis) {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + timeoutMillis;
        int quiet = 0;
        while (quiet < 10 && System.currentTimeMillis() < end) {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                quiet = 0;
                // A bind's intent is dropped here, since a bind is no start.
                if (binds.remove(intent)) {
                    continue;
                }
                try {
                    Class<? extends Service> type =
                            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    Service service = service(type);
                    // a start makes a service that stopped itself (kept alive by a bind) a started one again
                    ReflectionHelpers.setField(shadowOf(service), "selfStopped", false);
                    // Flags are 0. Every start gets the next id, whichever service it goes to.
                    service.onStartCommand(intent, 0, ++lastStartId);
                    if (service instanceof IntentService) {
                        working.put((IntentService) service, lastStartId);
                    }
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            } else if (shadowOf(Looper.getMainLooper()).isIdle()) {
                // an IntentService stops itself with the start id of the last intent it handled
                working.entrySet().removeIf(w -> shadowOf(w.getKey()).getStopSelfId() == w.getValue());
                // Ten idle rounds in a row, each about 30 ms, end the wait, but only while no
                // IntentService still has work.
                quiet = working.isEmpty() ? quiet + 1 : 0;
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            } else {
                quiet = 0;
            }
            // Runs everything due on the main looper, including what the start above posted.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Binds the port the track arrays name (the media server's) by the start given, waiting while
     * another run on this machine holds it.
     */
    static <T> T onTrackPort(Callable<T> start) throws Exception {
        long end = System.currentTimeMillis() + PORT_WAIT_MILLIS;
        while (true) {
            try {
                return start.call();
            } catch (BindException busy) {
                // Retries every 100 ms until PORT_WAIT_MILLIS (2 minutes) has passed, then
                // rethrows. Any other exception ends the wait at once.
                if (System.currentTimeMillis() > end) {
                    throw busy;
                }
                Thread.sleep(100);
            }
        }
    }

    /** The media server stand-in on the port the track arrays name, waiting while another run holds it. */
    static MediaServer startMediaServer() throws Exception {
        return onTrackPort(() -> MediaServer.start(MediaServer.configuredPort()));
    }

    /**
     * Puts a server that answers with the handler in the media server's place on its port
     * (waiting while another run holds it), so that no other run's media server answers there.
     */
    static HttpServer holdTrackPort(HttpHandler handler) throws Exception {
        HttpServer server = onTrackPort(() -> HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), MediaServer.configuredPort()), 0));
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /**
     * Opens the screen as the system would: the player the screens bind to running, the screen
     * started by the launcher's intent where it is the launcher's screen, else by its own entry.
     */
    static <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher's intent is used only when it opens this screen.
        if (intent == null || !intent.getComponent().getClassName().equals(screen.getName())) {
            intent = new Intent(app, screen);
        }
        return launch(screen, intent);
    }

    /** Opens the screen by the intent given, with the player the screens bind to running. */
    static <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
        // The player is created first, so its binder is in place when the screen binds.
        service(AudioService.class);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /**
     * Opens the screen by an intent that names its second track to play (AutoPlayTrack), taps the
     * first row once that track plays, then recreates the screen as a rotation does; returns the
     * title the player plays after the rotation.
     */
    static String playingAfterRotation(Class<? extends Activity> screen) {
        ActivityController<? extends Activity> controller =
                launch(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("AutoPlayTrack", 1));
        AudioService player = service(AudioService.class);
        // Waits until the second row's track, the one named by the intent, is playing.
        until(() -> player.isPlaying() && text(row(controller.get(), 1), R.id.row_title).equals(player.getTrackTitle()));
        row(controller.get(), 0).performClick();
        until(() -> player.isPlaying() && text(row(controller.get(), 0), R.id.row_title).equals(player.getTrackTitle()));
        // The screen is recreated as on a rotation; settle lets it bind again and restore its
        // state.
        controller.recreate();
        settle(1000);
        return player.getTrackTitle();
    }

    /** Lets the app and its services run until the condition holds (30 s at most). */
    static void until(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 30000;
                !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            settle(100);
        }
        // Checked once more, so a timeout fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The row views of the screen's track list. */
    static ViewGroup rows(Activity screen) {
        // The list's first child holds the row views. Only rows on screen are children.
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    static View row(Activity screen, int index) {
        // The index is the child index; it matches the playlist position only while the list is
        // not scrolled.
        return rows(screen).getChildAt(index);
    }

    /** The titles the screen's track list shows. */
    static List<String> titles(Activity screen) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows(screen).getChildCount(); i++) {
            titles.add(text(rows(screen).getChildAt(i), R.id.row_title));
        }
        return titles;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Presses the dialog's positive button. */
    static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, before the caller looks at the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the row and picks the item of the context menu it opens that has the title. */
    static void contextItem(Activity screen, int row, int title) {
        // The long press must be handled, i.e. the row has a context menu.
        assertTrue(rows(screen).getChildAt(row).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        // Under Robolectric the context menu shows as an AlertDialog of its items.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(screen.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no context menu item " + screen.getString(title));
    }

    /** Picks Track info on the row and waits for the info dialog (after the progress dialog). */
    static Dialog trackInfo(Activity screen, int row) {
        contextItem(screen, row, R.string.audio_context_menu_track_info);
        // The progress dialog comes first; only the info dialog has title_text.
        until(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Picks a sound item on the row of a screen that may not write system settings yet and goes
     * through the permission steps as the user would: OK in the screen's dialog leads to the
     * system's settings page, where the right is granted, then the storage permission is asked for
     * and granted. Nothing is started before both are held.
     */
    static void grantSoundPermissions(Activity screen, int row, int title) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MODE_ERRORED refuses the right, so picking the item first asks for it.
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextItem(screen, row, title);
        ok(ShadowDialog.getLatestDialog());
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Nothing may be started while the storage permission is still missing.
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(app).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
    }

    /** Grants (MODE_ALLOWED) or refuses the app the right to change system settings. */
    private static void writeSettings(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Binds as Android keeps them: a bind is no start (Robolectric lists its intent among the
     * started services), and a service that stops itself lives on while a client is bound to it.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Binds extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            // Recorded both to skip the bind's intent in settle and to know the service has a
            // client.
            binds.add(intent);
            bound.put(connection, intent.getComponent().getClassName());
            return super.bindService(intent, connection, flags);
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            // Once no client is bound, a service that stopped itself is replaced on its next
            // start.
            bound.remove(connection);
            super.unbindService(connection);
        }
    }

    /**
     * The retriever as a device's media stack runs it on a URL: it reads the tags of the WAV file
     * that the URL answers with, and fails on a URL it can't fetch.
     */
    @Implements(MediaMetadataRetriever.class)
    public static class RemoteTags extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected void setDataSource(String uri, Map<String, String> headers) {
            try {
                // The tags are added under the same DataSource before super, so the retriever
                // finds them.
                readUrl(uri, DataSource.toDataSource(uri, headers));
            } catch (IOException e) {
                // A source that can't be fetched fails as an IllegalArgumentException, so
                // StreamMetadataTask's catch gives null.
                throw new IllegalArgumentException(e);
            }
            super.setDataSource(uri, headers);
        }
    }

    /**
     * An Activity's managed dialogs (showDialog, dismissDialog, removeDialog) as Android runs them:
     * prepared each time they are shown, dismissed when removed, kept across a configuration change.
     * (Robolectric's Activity shadow prepares a dialog only when it first makes it, does not dismiss
     * it on removeDialog and loses it on recreation.) Test classes that open screens take it with
     * {@code @Config(shadows = AppHost.ManagedDialogs.class)}.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // @Direct calls Activity's own implementation rather than the shadow's.
            return reflector(Framework.class, activity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(Framework.class, activity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(Framework.class, activity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Framework {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }
}
