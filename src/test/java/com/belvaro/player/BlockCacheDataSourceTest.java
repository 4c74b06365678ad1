/*
 * Reads AVI files written to a temporary folder through a BlockCacheDataSource and compares the
 * output with the file as built. A chunk filled with 0x55 in a later block must come back as
 * copies of a clean frame once idx1 has been read, while clean frames of two sizes must come back
 * unchanged. read() opens a range, drains it in 4 KiB pieces and closes, so each call is one open,
 * read and close, as a player's would be.
 */
package com.belvaro.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlockCacheDataSourceTest {

    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void brokenChunkInALaterBlockIsMendedOnceIdx1IsRead() throws IOException {
        // About 3 MiB: chunks of six frames, the broken one in block 2, idx1 in block 3.
        byte[] frames = TestAvi.ac3Frames(12288);
        // 12,288 frames of 256 bytes make 3 MiB in 2,048 chunks of 1,536 bytes; chunk 1,500 lands
        // near 2.3 MB, inside block 2.
        List<byte[]> chunks = TestAvi.chunks(frames, 6 * TestAvi.AC3_FRAME);
        // clean is built before chunk 1,500 is overwritten, so it keeps the unbroken data to
        // compare against.
        byte[] clean = TestAvi.avi(0x2000, 6, 0, chunks, 192);
        Arrays.fill(chunks.get(1500), (byte) 0x55);
        File film = TestAvi.write(dir.getRoot(), "film.avi", TestAvi.avi(0x2000, 6, 0, chunks, 192));
        String text = new String(clean, StandardCharsets.ISO_8859_1);
        // The movi LIST begins at its LIST id, 8 bytes before the list type; idx1 is searched for
        // from the end.
        int moviList = text.indexOf("movi") - 8;
        int idx1 = text.lastIndexOf("idx1");

        // Read in the AVI extractor's order: the header, idx1 at the end, then movi.
        DataSource source = new BlockCacheDataSource.Factory(RuntimeEnvironment.getApplication()).createDataSource();
        read(source, film, 0, 4096);
        // Reading idx1 before movi means the chunk positions are known when block 2 is served.
        read(source, film, idx1, C.LENGTH_UNSET);
        byte[] movi = read(source, film, moviList, C.LENGTH_UNSET);

        // The broken chunk now holds one clean frame of the stream six times over; all else is as it was.
        int broken = moviList + 12 + 1500 * (8 + 6 * TestAvi.AC3_FRAME) + 8;
        byte[] silence = Arrays.copyOfRange(movi, broken - moviList, broken - moviList + TestAvi.AC3_FRAME);
        // The replacement frame is checked only to occur somewhere in the original frames.
        assertTrue(new String(frames, StandardCharsets.ISO_8859_1).contains(new String(silence, StandardCharsets.ISO_8859_1)));
        for (int i = 0; i < 6; i++) {
            // clean is patched to what the source should yield, and then the whole movi list up to
            // the file end is compared.
            System.arraycopy(silence, 0, clean, broken + i * TestAvi.AC3_FRAME, TestAvi.AC3_FRAME);
        }
        assertArrayEquals(Arrays.copyOfRange(clean, moviList, clean.length), movi);
    }

    @Test
    public void cleanFramesOfTwoSizesAreLeftAlone() throws IOException {
        // Frames of 278 and 280 bytes are mixed in one stream; the differing sizes must not be
        // taken for damage.
        byte[] avi = TestAvi.avi(0x2000, 6, 0, TestAvi.ac3Frames44k(24), 35);
        File film = TestAvi.write(dir.getRoot(), "film44k.avi", avi);
        DataSource source = new BlockCacheDataSource.Factory(RuntimeEnvironment.getApplication()).createDataSource();
        assertArrayEquals(avi, read(source, film, 0, C.LENGTH_UNSET));
    }

    private static byte[] read(DataSource source, File file, long position, long length) throws IOException {
        source.open(new DataSpec.Builder().setUri(Uri.fromFile(file)).setPosition(position).setLength(length).build());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops after length bytes or at end of input; an unset length never equals out.size(), so
        // such reads run to the end.
        for (int n; out.size() != length && (n = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; ) {
            out.write(buffer, 0, n);
        }
        source.close();
        return out.toByteArray();
    }
}
