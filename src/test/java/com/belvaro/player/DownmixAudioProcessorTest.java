/*
 * Runs DownmixAudioProcessor over single interleaved 16-bit frames of 5.1 and 5.0 audio and checks
 * the stereo it returns. mix() configures, flushes and queues one buffer, then reads back all the
 * output of that one queueInput.
 */
package com.belvaro.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor.AudioFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownmixAudioProcessorTest {

    @Test
    public void centreAndSurroundsJoinTheirSideAndLoudPeaksClip() throws Exception {
        // 5.1: FL FR FC LFE SL SR.
        assertArrayEquals(new short[] {24142, 7071, 32767, -32768}, mix(6,
                10000, 0, 10000, 5000, 10000, 0,
                30000, -30000, 0, 0, 30000, -30000));
        // 5.0 has no LFE: SL SR follow FC.
        assertArrayEquals(new short[] {7071, -7071}, mix(5, 0, 0, 0, 10000, -10000));
    }

    private static short[] mix(int channels, int... samples) throws Exception {
        DownmixAudioProcessor processor = new DownmixAudioProcessor();
        AudioFormat out = processor.configure(new AudioFormat(48000, channels, C.ENCODING_PCM_16BIT));
        assertEquals(2, out.channelCount);
        // Flushing after configure makes the new format active before input is queued.
        processor.flush();
        // A direct buffer in native order, the form an audio processor receives.
        ByteBuffer in = ByteBuffer.allocateDirect(samples.length * 2).order(ByteOrder.nativeOrder());
        for (int s : samples) in.putShort((short) s);
        in.flip();
        processor.queueInput(in);
        ByteBuffer output = processor.getOutput();
        short[] mixed = new short[output.remaining() / 2];
        output.asShortBuffer().get(mixed);
        return mixed;
    }
}
