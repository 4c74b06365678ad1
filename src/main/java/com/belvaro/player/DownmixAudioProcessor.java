package com.belvaro.player;

import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Software surround → stereo downmix for 16-bit PCM with 3 to 8 channels.
 *
 * Channel order is taken as FL FR FC [LFE] SL SR:
 *  L = FL + (FC + SL) * 0.7071, R = FR + (FC + SR) * 0.7071, clipped to 16 bit.
 * LFE is dropped. Mono and non-PCM16 input pass through untouched.
 */
public final class DownmixAudioProcessor extends BaseAudioProcessor {

    private static final float G = 0.7071f;

    @Override
    protected AudioFormat onConfigure(final AudioFormat inputAudioFormat)
            throws UnhandledAudioFormatException {
        Log.i("BelvaRo", "downmix onConfigure: ch=" + inputAudioFormat.channelCount
                + " rate=" + inputAudioFormat.sampleRate
                + " enc=" + inputAudioFormat.encoding);
        // Only 3 to 8 channel PCM16 is downmixed. Other input keeps its own format.
        if (inputAudioFormat.channelCount < 3 || inputAudioFormat.channelCount > 8
                || inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            return inputAudioFormat;
        }
        // The output is always stereo PCM16 at the input sample rate.
        return new AudioFormat(inputAudioFormat.sampleRate, 2, C.ENCODING_PCM_16BIT);
    }

    private static int feedCounter;

    @Override
    public void queueInput(final ByteBuffer inputBuffer) {
        if (!inputBuffer.hasRemaining()) return;
        // The counter is static, so it counts buffers across all instances. It logs the first five
        // buffers, then every 200th.
        if (feedCounter < 5 || feedCounter % 200 == 0) {
            Log.i("BelvaRo", "downmix feed #" + feedCounter + " bytes=" + inputBuffer.remaining());
        }
        feedCounter++;
        final int ch = inputAudioFormat.channelCount;
        if (ch < 2 || ch > 8 || inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            final ByteBuffer out = replaceOutputBuffer(inputBuffer.remaining());
            out.put(inputBuffer);
            ((Buffer) out).flip();
            return;
        }
        // Only whole frames are processed. For example, 6 channels and 1200 bytes give 100 frames
        // and 400 output bytes.
        final int frames = inputBuffer.remaining() / (ch * 2);
        final ByteBuffer out = replaceOutputBuffer(frames * 4); // stereo s16
        final int[] s = new int[ch];
        for (int f = 0; f < frames; f++) {
            for (int c = 0; c < ch; c++) s[c] = inputBuffer.getShort();
            int l;
            int r;
            if (ch >= 3) {
                // center is index 2; surrounds are 4/5 with LFE at 3 (6+ ch), else 3/4
                final int center = s[2];
                final int sl = (ch >= 6) ? s[4] : (ch >= 4 ? s[3] : 0);
                final int sr = (ch >= 6) ? s[5] : (ch >= 5 ? s[4] : 0);
                // For example, FL=10000, FC=10000, SL=10000 gives 10000 + round(20000 * 0.7071) =
                // 24142. Sums can exceed 16 bits.
                l = s[0] + Math.round((center + sl) * G);
                r = s[1] + Math.round((center + sr) * G);
            } else {
                // Stereo input is copied frame by frame unchanged.
                l = s[0];
                r = s[1];
            }
            // Clamp to the signed 16-bit range before the narrowing cast; otherwise loud peaks
            // would wrap around.
            out.putShort((short) (l > 32767 ? 32767 : (l < -32768 ? -32768 : l)));
            out.putShort((short) (r > 32767 ? 32767 : (r < -32768 ? -32768 : r)));
        }
        ((Buffer) out).flip();
    }
}
