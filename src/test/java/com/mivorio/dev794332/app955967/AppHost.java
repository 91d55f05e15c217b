package com.mivorio.dev794332.app955967;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * Does the Android system's part for the app under Robolectric: it runs the services the app
 * starts (one instance per class, as the system keeps them), answers binds with the service's own
 * binder, lets the main looper run, and tells the MediaPlayer shadow that every data source is a
 * short track, as a device's media stack would.
 */
final class AppHost {
    static final int TRACK_MILLIS = 5000;
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();

    private AppHost() {
    }

    /** Prepares the host for a fresh application. */
    static void start() {
        running.clear();
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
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
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, type), controller.get().onBind(new Intent(app, type)));
        }
        return (T) controller.get();
    }

    /**
     * Delivers every service start the app asked for and runs the main looper, until nothing has
     * happened for a while or the time is up.
     */
    static void settle(long timeoutMillis) {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + timeoutMillis;
        int quiet = 0;
        int startId = 1;
        while (quiet < 10 && System.currentTimeMillis() < end) {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                quiet = 0;
                try {
                    Class<? extends Service> type =
                            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(type).onStartCommand(intent, 0, startId++);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            } else if (shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet++;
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
     * The framework's Activity.showDialog prepares a dialog it keeps (onPrepareDialog) each time it
     * shows it; Robolectric's ShadowActivity prepares it only when it first makes it. Tests of
     * screens that show a kept dialog more than once use {@code @Config(shadows = AppHost.Dialogs.class)}.
     */
    @Implements(Activity.class)
    public static class Dialogs extends ShadowActivity {
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            Dialog kept = getDialogById(id);
            if (kept != null) {
                ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
                        ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, kept),
                        ClassParameter.from(Bundle.class, args));
            }
            return super.showDialog(id, args);
        }
    }
}
