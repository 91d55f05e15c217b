package com.mivorio.dev794332.app955967;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Does the Android system's part for the app under Robolectric: it runs the services the app
 * starts (one instance per class, as the system keeps them), answers binds with the service's own
 * binder, lets the main looper run, and tells the MediaPlayer shadow that every data source is a
 * short track and the MediaMetadataRetriever shadow the tags a file opened by descriptor holds
 * (a bundled track, {@code getAssets().openFd}), as a device's media stack would.
 */
final class AppHost {
    static final int TRACK_MILLIS = 5000;
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /** The IntentServices at work, with the start id of the last intent each was given. */
    private static final Map<IntentService, Integer> working = new HashMap<>();
    private static int lastStartId;
    /** WAV LIST/INFO tag -> the retriever's key. */
    private static final Map<String, Integer> INFO_TAGS = Map.of(
            "INAM", MediaMetadataRetriever.METADATA_KEY_TITLE,
            "IART", MediaMetadataRetriever.METADATA_KEY_ARTIST,
            "IPRD", MediaMetadataRetriever.METADATA_KEY_ALBUM,
            "ICRD", MediaMetadataRetriever.METADATA_KEY_YEAR,
            "IGNR", MediaMetadataRetriever.METADATA_KEY_GENRE);
    private static final AtomicInteger descriptors = new AtomicInteger();

    private AppHost() {
    }

    /** Prepares the host for a fresh application. */
    static void start() {
        running.clear();
        working.clear();
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        DataSource.setFileDescriptorTransform(AppHost::readTags);
    }

    /**
     * Names the data source of a file opened by descriptor (setDataSource(fd, offset, length)), a
     * new name each time, and tells the MediaMetadataRetriever shadow under it the tags of the WAV
     * file that starts at the offset, read from the file's own LIST/INFO chunk.
     */
    private static String readTags(final FileDescriptor fd, final long offset) {
        String name = "fd" + descriptors.incrementAndGet() + "@" + offset;
        DataSource source = DataSource.toDataSource(name);
        // not closed: the descriptor stays the app's
        FileChannel file = new FileInputStream(fd).getChannel();
        try {
            ByteBuffer riff = read(file, offset, 12);
            if (!"RIFF".equals(text(riff, 0, 4)) || !"WAVE".equals(text(riff, 8, 4))) {
                return name;
            }
            long end = offset + 8 + (riff.getInt(4) & 0xFFFFFFFFL);
            for (long at = offset + 12; at + 8 <= end; ) {
                ByteBuffer chunk = read(file, at, 12);
                long size = chunk.getInt(4) & 0xFFFFFFFFL;
                if ("LIST".equals(text(chunk, 0, 4)) && "INFO".equals(text(chunk, 8, 4))) {
                    ByteBuffer info = read(file, at + 12, (int) size - 4);
                    while (info.remaining() >= 8) {
                        String id = text(info, info.position(), 4);
                        int length = info.getInt(info.position() + 4);
                        String value = text(info, info.position() + 8, length).replace("\0", "");
                        if (INFO_TAGS.containsKey(id)) {
                            ShadowMediaMetadataRetriever.addMetadata(source, INFO_TAGS.get(id), value);
                        }
                        info.position(Math.min(info.limit(), info.position() + 8 + length + (length & 1)));
                    }
                }
                at += 8 + size + (size & 1);
            }
        } catch (IOException | RuntimeException e) {
            // not a WAV file, or a broken one: no tags
        }
        return name;
    }

    private static ByteBuffer read(final FileChannel file, final long at, final int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining() && file.read(buffer, at + buffer.position()) > 0) {
        }
        return buffer.flip();
    }

    private static String text(final ByteBuffer buffer, final int at, final int length) {
        return new String(buffer.array(), at, Math.min(length, buffer.limit() - at), StandardCharsets.UTF_8);
    }

    /** The running instance of a service, created (and made the answer to binds) if needed. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
            if (controller != null) {
                controller.destroy();
            }
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
            // Robolectric answers every bind with the binder set last: only a service that has a
            // binder (the player, the cache) sets it, so a bind of the player still gets the player's.
            Application app = RuntimeEnvironment.getApplication();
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
                try {
                    Class<? extends Service> type =
                            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    Service service = service(type);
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
            shadowOf(Looper.getMainLooper()).idle();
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
