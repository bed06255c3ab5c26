/*
 * Runs the app once as a demonstration rather than a check, with no assertions. It builds its own
 * set-up instead of extending AppHarness, and NATIVE graphics mode makes drawing the decor view
 * produce real pixels for the screenshot.
 */
package com.branotra.juicymatch;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import keystore.AndroidKeyStoreProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import playerapi.PlayerApiServer;

/**
 * The README's start command: starts the player API stand-in on loopback, points PlayerApi at it
 * and installs the keystore stand-in, then runs MainActivity in Robolectric, prints the texts on
 * its first screen and writes a screenshot to target/screenshots/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        PlayerApiServer server = PlayerApiServer.start();
        // Set before MainActivity is built so that the app's calls go to this server.
        System.setProperty("juicymatch.playerApiBaseUrl", server.url());
        System.out.println("Player API stand-in: " + server.url());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two seconds of looper time let animations and posted work finish before the screen is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View screen = activity.getWindow().getDecorView();
        System.out.println("Juicy Match, first screen:");
        print(screen);
        // setup() has laid the window out, so the decor view has its real width and height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/main.png");
        // The folder is made first so FileOutputStream can create the file; PNG is lossless, so
        // the quality argument of 100 is ignored.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        server.stop();
    }

    /**
     * Walks the view tree depth-first in child order, printing each TextView or subclass such as
     * Button or EditText with non-empty text.
     */
    private static void print(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
