/*
 * Loops in real time and advances the main looper 10 ms per step, so the activity's posted work
 * runs as it would on a device. It prints the status text each time it changes. The loop ends once
 * TestHost.logged sees the "[player] state 4" line that MainActivity logs, or when the time is up.
 */
package com.belvaro.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric, its host here: with -Dvideo=PATH it plays that file, without
 * it shows the sign-in screen. Prints the app's log and the screen's status text until playback
 * ends or -Dseconds (default 30) pass. Not part of the test run: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void run() throws Exception {
        // Log calls from the app print to standard output as they happen.
        ShadowLog.stream = System.out;
        // Registers an AC3 decoder hook whose callback ignores each input, so AC3 tracks have a
        // decoder here.
        TestHost.addAc3Decoder(input -> {});
        String video = System.getProperty("video", "");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // ACTION_VIEW with an absolute file URI takes MainActivity into play(); plain ACTION_MAIN
        // carries no data, so it shows sign-in.
        if (!video.isEmpty()) intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(video).getAbsoluteFile()));
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        long until = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 30);
        String shown = "";
        while (System.currentTimeMillis() < until && !TestHost.logged("[player] state 4")) {
            Thread.sleep(10);
            // Robolectric's main looper runs nothing by itself; idling it 10 ms per pass lets the
            // one-second poll and the posted player events fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            String status = status(app.get().findViewById(android.R.id.content));
            // Prints only changes, so a screen that stays the same writes one line.
            if (!status.equals(shown)) System.out.println("[screen] " + (shown = status));
        }
        // Walks the lifecycle to onDestroy, which stops the poll and releases the player.
        app.pause().stop().destroy();
    }

    /** The first TextView's text, or "" when the screen has none. */
    private static String status(View view) {
        // Depth-first search; a TextView with empty text is passed over and the search goes on
        // with its siblings.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = status(group.getChildAt(i));
                if (!text.isEmpty()) return text;
            }
        }
        return "";
    }
}
