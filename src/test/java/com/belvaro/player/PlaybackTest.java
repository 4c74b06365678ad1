/*
 * Plays generated AVI files through MainActivity under Robolectric and watches two points. An AC3
 * decoder hook records which frame each input holds, and ShadowAudioTrack's listener records each
 * write's channel count and first samples. The first test covers the whole AC3 path: the header
 * rewritten on disk, the broken chunk mended, frames aligned and the audio downmixed. The second
 * sends 5.1 PCM straight to the sink's downmix. Both lists are copy-on-write because player
 * threads add to them while the test thread polls them through waitFor.
 */
package com.belvaro.player;

import static com.belvaro.player.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Rule public TemporaryFolder dir = new TemporaryFolder();

    /** Frame numbers of what the AC3 decoder is handed, or -1 for what isn't one frame. */
    private final List<Integer> decoded = new CopyOnWriteArrayList<>();
    /** Channel count and first two samples of each write to the AudioTrack. */
    private final List<List<Integer>> played = new CopyOnWriteArrayList<>();

    @Before
    public void listenToDecoderAndSink() {
        TestHost.addAc3Decoder(in -> {
            // An input counts as a frame only if it is exactly one frame long and starts with the
            // sync bytes 0x0B 0x77; byte 6 is then read as its number.
            boolean frame = in.remaining() == TestAvi.AC3_FRAME && in.get(0) == 0x0B && in.get(1) == 0x77;
            decoded.add(frame ? in.get(6) & 0xFF : -1);
        });
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            ByteBuffer pcm = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            // Writes of fewer than 4 bytes can't hold two 16-bit samples, so they are skipped.
            if (data.length >= 4) played.add(List.of(format.getChannelCount(), (int) pcm.getShort(), (int) pcm.getShort()));
        });
    }

    @Test
    public void extensibleAc3AviIsPatchedMendedAlignedAndDownmixed() throws Exception {
        List<byte[]> chunks = TestAvi.chunks(TestAvi.ac3Frames(24), 384);
        // Chunks of 384 bytes are one and a half frames, so chunk 9 spans bytes 3,456 to 3,840:
        // the back half of frame 13 and all of frame 14, which is why the expected list goes from
        // 12 through a 0 to 15.
        Arrays.fill(chunks.get(9), (byte) 0x55);
        // An extensible tag with six channels, which the header patch rewrites on disk.
        File film = TestAvi.write(dir.getRoot(), "film.avi", TestAvi.avi(0xFFFE, 6, 0, chunks, 48));
        play(film);
        // 22 inputs: frames 0 to 12, the mended frame, and frames 15 to 22.
        waitFor(() -> decoded.size() >= 22);
        // One sample per frame; the broken chunk became the clean frame 0, and the aligner found
        // the frames again after it. Frame 23 waits for a header that never comes.
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 0, 15, 16, 17, 18, 19, 20, 21, 22),
                decoded);
        // The decoder's 5.1 reaches the AudioTrack as stereo.
        waitFor(() -> !played.isEmpty());
        assertTrue(played.stream().allMatch(write -> write.get(0) == 2));
        byte[] header = Files.readAllBytes(film.toPath());
        // The first strf's format tag is 8 bytes past its id, read as little-endian.
        int tag = new String(header, StandardCharsets.ISO_8859_1).indexOf("strf") + 8;
        assertEquals(0x2000, (header[tag] & 0xFF) | (header[tag + 1] & 0xFF) << 8);
    }

    @Test
    public void surroundPcmIsDownmixedInTheSink() throws Exception {
        // Every sample of every channel is 257: L = R = 257 + round((257 + 257) * 0.7071).
        byte[] pcm = new byte[48000 * 12 / 2];
        // With every byte 1, each little-endian sample is 0x0101, or 257; 288,000 bytes are 24,000
        // six-channel frames, half a second at 48 kHz.
        Arrays.fill(pcm, (byte) 1);
        // Tag 1 is plain PCM at 16 bits, in chunks of 57,600 bytes, which is 4,800 frames.
        play(TestAvi.write(dir.getRoot(), "surround.avi", TestAvi.avi(1, 6, 16, TestAvi.chunks(pcm, 57600), 100)));
        waitFor(() -> played.contains(List.of(2, 620, 620)));
    }

    private static void play(File file) {
        // setup() runs the activity through onCreate, which starts play() from the intent's URI.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
    }
}
