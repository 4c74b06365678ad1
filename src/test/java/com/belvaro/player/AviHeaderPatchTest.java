/*
 * Feeds AviHeaderPatch.patchExtensibleAudioTag two strf chunks placed back to back in a
 * little-endian buffer, and checks that only the one with a non-zero channel count has its format
 * tag rewritten.
 */
package com.belvaro.player;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AviHeaderPatchTest {

    @Test
    public void onlyAStrfThatLooksLikeAudioIsPatched() {
        // Two extensible strf chunks: one with no channels, then a real 5.1 one.
        ByteBuffer data = ByteBuffer.allocate(96).order(ByteOrder.LITTLE_ENDIAN);
        // Each chunk is an 8-byte id and size, then 18 bytes: tag, channels, rate and ten bytes
        // more. The second chunk therefore starts at 26, and its tag sits at 34.
        data.put("strf".getBytes()).putInt(18).putShort((short) 0xFFFE).putShort((short) 0).putInt(48000).put(new byte[10]);
        data.put("strf".getBytes()).putInt(18).putShort((short) 0xFFFE).putShort((short) 6).putInt(48000).put(new byte[10]);

        // The call returns 34, the offset of the tag it rewrote.
        assertEquals(34, AviHeaderPatch.patchExtensibleAudioTag(data.array(), 96));
        // The first chunk, with zero channels, keeps 0xFFFE at offset 8.
        assertEquals((short) 0xFFFE, data.getShort(8));
        assertEquals(0x2000, data.getShort(34));
    }
}
