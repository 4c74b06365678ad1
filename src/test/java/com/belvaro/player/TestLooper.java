package com.belvaro.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

final class TestLooper {

    private TestLooper() {}

    /** Lets the main looper's clock run, 100 ms at a time, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Whether the app has logged a line that starts with the prefix. */
    static boolean logged(String prefix) {
        return ShadowLog.getLogsForTag("BelvaRo").stream().anyMatch(item -> item.msg.startsWith(prefix));
    }
}
