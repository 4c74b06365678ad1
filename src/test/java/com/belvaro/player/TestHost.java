/*
 * Wraps the Robolectric shadow calls the player tests need: waitFor advances the main looper's
 * clock until a condition holds or fails the test, addAc3Decoder registers a fake AC3 codec that
 * reports each input buffer to the test, and logged searches the app's log lines by prefix.
 */
package com.belvaro.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;

import androidx.media3.common.MimeTypes;

import java.nio.ByteBuffer;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** What the tests and the runner need of Robolectric, the app's host here. */
final class TestHost {

    private TestHost() {}

    /** Lets the main looper's clock run, 100 ms at a time, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds, so about 100 s of looper time and 10 s of real sleep before the
        // assert fails; the sleep gives other threads time between idles.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A 5.1 AC3 decoder, as a TV has: it hands each input to the consumer and turns it into 1536
     * samples of silent 6-channel PCM.
     */
    static void addAc3Decoder(Consumer<ByteBuffer> input) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("ac3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MimeTypes.AUDIO_AC3, 48000, 6)).build())
                .build());
        // Buffers are 4096 bytes in and 1536 × 12 = 18432 bytes out, which is 1536 frames of 6
        // channels at 2 bytes each.
        ShadowMediaCodec.addDecoder("ac3.decoder", new ShadowMediaCodec.CodecConfig(4096, 1536 * 12, (in, out) -> {
            // An empty input is neither reported nor turned into output.
            if (!in.hasRemaining()) return;
            input.accept(in);
            in.position(in.limit());
            out.put(new byte[1536 * 12]);
        }));
    }

    /** Whether the app has logged a line that starts with the prefix. */
    static boolean logged(String prefix) {
        return ShadowLog.getLogsForTag("BelvaRo").stream().anyMatch(item -> item.msg.startsWith(prefix));
    }
}
