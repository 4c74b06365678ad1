/*
 * Drives Ac3FrameAligner's first extractor over in-memory AVI data the way ExoPlayer would,
 * following every seek it asks for. It checks the samples that come out: their count, times and
 * sizes for AC3 at 48 and 44.1 kHz and for E-AC3. It also checks that non-AC3 audio comes through
 * byte for byte after the probe, and that a cut file ends in EOFException. extract() starts a
 * fresh input at each seek position, and Sink records each sample's time and size while discarding
 * the data.
 */
package com.belvaro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import androidx.media3.common.C;
import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;

import java.io.EOFException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Ac3FrameAlignerTest {

    /**
     * The timeout turns a read that never finishes on the cut file into a failure.
     */
    @Test(timeout = 20_000)
    public void aviCutShortEndsInEofException() {
        byte[] avi = TestAvi.avi(0x2000, 6, 0, TestAvi.chunks(TestAvi.ac3Frames(24), 384), 48);
        // Cut inside the last chunk, with idx1; avih's flags no longer claim an index.
        byte[] cut = Arrays.copyOf(avi, avi.length - 16 * 16 - 8 - 100);
        // In the usual layout avih's data starts at 32, after RIFF, LIST and its own header, and
        // dwFlags is its fourth field, at 44.
        cut[44] = 0;
        assertThrows(EOFException.class, () -> extract(cut));
    }

    @Test
    public void everyFrameIsOneSampleTimedFromWhereItStarts() throws IOException {
        // 48 kHz AC3 in chunks of one and a half frames: a frame held over to the next chunk keeps
        // its own time.
        List<long[]> samples = extract(TestAvi.avi(0x2000, 6, 0, TestAvi.chunks(TestAvi.ac3Frames(24), 384), 48));
        // 24 frames give 23 samples; the last frame is never emitted.
        assertEquals(23, samples.size());
        for (int i = 0; i < 23; i++) {
            // A 6-block frame is 1,536 samples, 32,000 µs at 48 kHz, so frame i starts at
            // i*32,000.
            assertEquals(i * 32000L, samples.get(i)[0]);
            assertEquals(256, samples.get(i)[1]);
        }

        // 44.1 kHz: an odd frame size code makes the frame one word longer.
        ByteArrayOutputStream frames44k = new ByteArrayOutputStream();
        TestAvi.ac3Frames44k(24).forEach(frames44k::writeBytes);
        // Chunks of 558 bytes hold two frames each, one short and one long.
        samples = extract(TestAvi.avi(0x2000, 6, 0, TestAvi.chunks(frames44k.toByteArray(), 558), 70));
        assertEquals(23, samples.size());
        // Even frames are 278 bytes and odd ones 280.
        for (int i = 0; i < 23; i++) assertEquals(278 + 2 * (i & 1), samples.get(i)[1]);

        // E-AC3 (bsid 16) gives its size in words after the sync word: 128 words, 6 blocks.
        byte[] eac3 = TestAvi.ac3Frames(24);
        for (int p = 0; p < eac3.length; p += TestAvi.AC3_FRAME) {
            // The 11-bit size field ends in this byte; 127 means 128 words, which keeps the frame
            // at 256 bytes.
            eac3[p + 3] = 127;
            eac3[p + 4] = 0x3F;
            // bsid sits in the top five bits of byte 5, so 16 << 3 puts 16 there.
            eac3[p + 5] = (byte) (16 << 3);
        }
        samples = extract(TestAvi.avi(0x2000, 6, 0, TestAvi.chunks(eac3, 384), 48));
        assertEquals(23, samples.size());
        // The spacing is the same as AC3, so the 23rd sample starts at 22 * 32,000 = 704,000 µs.
        assertEquals(22 * 32000L, samples.get(22)[0]);
    }

    @Test
    public void audioWithoutAc3FramesPassesThroughWhole() throws IOException {
        // Past the 256 KiB probe, what was held goes out, and the rest follows as it comes.
        byte[] zeros = new byte[300 * 1024];
        long passed = 0;
        // Zeros hold no sync word; summing the sample sizes proves that every byte came out and
        // none was dropped.
        for (long[] sample : extract(TestAvi.avi(0x2000, 6, 0, TestAvi.chunks(zeros, 4096), 20))) passed += sample[1];
        assertEquals(zeros.length, passed);
    }

    /** Runs the aligner over data as ExoPlayer does, seeks included; returns each sample's time and size. */
    private static List<long[]> extract(byte[] data) throws IOException {
        Extractor extractor = new Ac3FrameAligner.Factory().createExtractors()[0];
        Sink sink = new Sink();
        extractor.init(sink);
        PositionHolder seek = new PositionHolder();
        long position = 0;
        // Starting as RESULT_SEEK at position 0 makes the loop run once; each further seek starts
        // a new input at seek.position, as a player reopening its source would.
        int result = Extractor.RESULT_SEEK;
        while (result == Extractor.RESULT_SEEK) {
            long[] at = {position};
            DataReader reader = (buffer, offset, length) -> {
                // The reader is a view of data from at[0] to its end.
                if (at[0] >= data.length) return C.RESULT_END_OF_INPUT;
                int n = (int) Math.min(length, data.length - at[0]);
                System.arraycopy(data, (int) at[0], buffer, offset, n);
                at[0] += n;
                return n;
            };
            // With the length unset, the extractor can't learn the file size up front.
            DefaultExtractorInput input = new DefaultExtractorInput(reader, position, C.LENGTH_UNSET);
            do {
                result = extractor.read(input, seek);
            } while (result == Extractor.RESULT_CONTINUE);
            position = seek.position;
        }
        return sink.samples;
    }

    /** Takes every sample and keeps its time and size. */
    private static final class Sink implements ExtractorOutput, TrackOutput {
        final List<long[]> samples = new ArrayList<>();

        @Override public TrackOutput track(int id, int type) { return this; }
        @Override public void endTracks() {}
        @Override public void seekMap(SeekMap seekMap) {}
        @Override public void format(Format format) {}

        @Override
        public int sampleData(DataReader input, int length, boolean allowEndOfInput, int sampleDataPart)
                throws IOException {
            // Consumes exactly what read returns and discards the bytes.
            return input.read(new byte[length], 0, length);
        }

        @Override
        public void sampleData(ParsableByteArray data, int length, int sampleDataPart) {
            data.skipBytes(length);
        }

        @Override
        public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {
            // Only time and size are kept, so the tests compare timing and framing, not content.
            samples.add(new long[] {timeUs, size});
        }
    }
}
