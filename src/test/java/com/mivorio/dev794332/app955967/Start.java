package com.mivorio.dev794332.app955967;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.BindException;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host: runs the screen named by the system property
 * {@code screen} (default Audio516817, the launcher's screen) as the system would, from its
 * manifest entry, lets it load, prints what it shows and saves a screenshot to
 * {@code target/<screen>.png}. Not a test (surefire's default includes leave it out); the README
 * gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ManagedDialogs.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        MediaServer server = startMediaServer();
        try {
            Activity screen = launch(System.getProperty("screen", "Audio516817"));
            AppHost.settle(10000);
            print(screen);
            screenshot(screen, "target/" + screen.getClass().getSimpleName() + ".png");
        } finally {
            server.stop();
        }
    }

    /** The media server stand-in on its port, waiting while another run holds it. */
    private static MediaServer startMediaServer() throws Exception {
        for (int i = 0; ; i++) {
            try {
                return MediaServer.start(MediaServer.configuredPort());
            } catch (BindException busy) {
                if (i == 300) {
                    throw busy;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Starts the screen as the system would: the launcher's intent, else the screen's own entry. */
    private static Activity launch(String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager packageManager = app.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(app.getPackageName());
        if (intent == null || !intent.getComponent().getShortClassName().equals("." + name)) {
            intent = new Intent().setClassName(app, app.getPackageName() + "." + name);
        }
        // throws NameNotFoundException for a screen the manifest does not declare
        String className = packageManager.getActivityInfo(intent.getComponent(), 0).name;
        AppHost.start();
        AppHost.service(AudioService.class);
        return Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), intent)
                .setup().get();
    }

    private static void print(Activity screen) {
        System.out.println("Screen:      " + screen.getClass().getSimpleName());
        System.out.println("Title:       " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        TextView nowPlaying = (TextView) screen.findViewById(R.id.track_title);
        if (nowPlaying != null) {
            System.out.println("Now playing: " + nowPlaying.getText());
        }
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println("Row " + i + ":       " + ((TextView) row.findViewById(R.id.row_title)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
    }

    private static void screenshot(Activity screen, String file) throws Exception {
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot:  " + file);
    }
}
