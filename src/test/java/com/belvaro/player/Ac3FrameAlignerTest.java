package com.belvaro.player;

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
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Ac3FrameAlignerTest {

    @Test(timeout = 20_000)
    public void aviCutShortEndsInEofException() {
        byte[] avi = TestAvi.avi(0x2000, 6, 0, TestAvi.chunks(TestAvi.ac3Frames(24), 384), 48);
        // Cut inside the last chunk, with idx1; avih's flags no longer claim an index.
        byte[] cut = Arrays.copyOf(avi, avi.length - 16 * 16 - 8 - 100);
        cut[44] = 0;
        assertThrows(EOFException.class, () -> extract(cut));
    }

    /** Runs the aligner over data as ExoPlayer does, seeks included. */
    private static void extract(byte[] data) throws IOException {
        Extractor extractor = new Ac3FrameAligner.Factory().createExtractors()[0];
        extractor.init(new Sink());
        PositionHolder seek = new PositionHolder();
        long position = 0;
        int result = Extractor.RESULT_SEEK;
        while (result == Extractor.RESULT_SEEK) {
            long[] at = {position};
            DataReader reader = (buffer, offset, length) -> {
                if (at[0] >= data.length) return C.RESULT_END_OF_INPUT;
                int n = (int) Math.min(length, data.length - at[0]);
                System.arraycopy(data, (int) at[0], buffer, offset, n);
                at[0] += n;
                return n;
            };
            DefaultExtractorInput input = new DefaultExtractorInput(reader, position, C.LENGTH_UNSET);
            do {
                result = extractor.read(input, seek);
            } while (result == Extractor.RESULT_CONTINUE);
            position = seek.position;
        }
    }

    /** Takes every sample and drops it. */
    private static final class Sink implements ExtractorOutput, TrackOutput {
        @Override public TrackOutput track(int id, int type) { return this; }
        @Override public void endTracks() {}
        @Override public void seekMap(SeekMap seekMap) {}
        @Override public void format(Format format) {}

        @Override
        public int sampleData(DataReader input, int length, boolean allowEndOfInput, int sampleDataPart)
                throws IOException {
            return input.read(new byte[length], 0, length);
        }

        @Override
        public void sampleData(ParsableByteArray data, int length, int sampleDataPart) {
            data.skipBytes(length);
        }

        @Override
        public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {}
    }
}
