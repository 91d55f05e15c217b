package com.mivorio.dev794332.app955967;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import java.io.FileOutputStream;
import java.io.OutputStream;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        MediaServer server = AppHost.startMediaServer();
        try {
            // Without the property, the launcher's screen Audio516817 is started.
            Activity screen = launch(System.getProperty("screen", "Audio516817"));
            // Prints and captures only after settling, so what the screen loads after starting is
            // shown.
            AppHost.settle(10000);
            print(screen);
            screenshot(screen, "target/" + screen.getClass().getSimpleName() + ".png");
        } finally {
            // Runs even when the launch throws, for example for a screen the manifest does not
            // declare.
            server.stop();
        }
    }

    /** Starts the screen as the system would, from its manifest entry. */
    private static Activity launch(String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // throws NameNotFoundException for a screen the manifest does not declare
        String className = app.getPackageManager()
                .getActivityInfo(new ComponentName(app, app.getPackageName() + "." + name), 0).name;
        AppHost.start();
        return AppHost.launch(Class.forName(className).asSubclass(Activity.class)).get();
    }

    private static void print(Activity screen) {
        System.out.println("Screen:      " + screen.getClass().getSimpleName());
        // Every screen must have a framework Toolbar with the id toolbar; track_title is optional.
        System.out.println("Title:       " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        TextView nowPlaying = (TextView) screen.findViewById(R.id.track_title);
        if (nowPlaying != null) {
            System.out.println("Now playing: " + nowPlaying.getText());
        }
        ViewGroup rows = AppHost.rows(screen);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println("Row " + i + ":       " + AppHost.text(row, R.id.row_title)
                    + " | " + AppHost.text(row, R.id.row_description));
        }
    }

    private static void screenshot(Activity screen, String file) throws Exception {
        View decor = screen.getWindow().getDecorView();
        // The decor view must already be laid out; a width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels need the NATIVE graphics mode set on the class; the legacy mode draws
        // nothing.
        decor.draw(new Canvas(bitmap));
        // The target folder must exist, or FileOutputStream throws.
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot:  " + file);
    }
}
