package com.belvaro.player;

import android.util.Log;

import java.io.RandomAccessFile;
import java.util.Locale;

/**
 * Pre-open patch for .avi files: an audio stream whose strf chunk carries
 * wFormatTag=0xFFFE (WAVE_FORMAT_EXTENSIBLE) gets that tag rewritten in place
 * to 0x2000 (WAVE_FORMAT_DVM, AC3-in-AVI) so the stream is read as AC3.
 */
final class AviHeaderPatch {
    private static final String TAG = "BelvaRo";
    private static final int WAVE_FORMAT_EXTENSIBLE = 0xFFFE;
    private static final int WAVE_FORMAT_DVM_AC3 = 0x2000;
    // scan limit for the header area
    private static final int MAX_HEADER_SCAN = 1 << 20;

    private AviHeaderPatch() {}

    /** In-memory entry point: returns the offset of the
     *  patched tag inside data, or -1 if nothing was changed. */
    static int patchExtensibleAudioTag(final byte[] data, final int len) {
        if (data == null || len < 32) return -1;
        // The loop stops 16 bytes short of the limit so the strf id, size, tag, channels and rate
        // reads at i through i+15 stay inside data. Only the first MAX_HEADER_SCAN bytes are
        // searched.
        final int limit = Math.min(len, MAX_HEADER_SCAN);
        for (int i = 0; i + 16 <= limit; i++) {
            if (data[i] != 's' || data[i + 1] != 't'
                    || data[i + 2] != 'r' || data[i + 3] != 'f') continue;
            final long csize = readU32(data, i + 4);
            // strf audio fmt block must be at least 18 bytes
            if (csize < 18 || csize > 1 << 20) continue;
            final int fmt = i + 8;
            // The declared chunk size can claim more than the buffer holds, so the 18-byte fmt
            // block must fit in data before any read or rewrite.
            if (fmt + 18 > len) continue;
            final int tag = readU16(data, fmt);
            if (tag != WAVE_FORMAT_EXTENSIBLE) continue;
            // Offsets follow the WAVEFORMATEX layout, all little-endian: tag at fmt, channels at
            // fmt+2, sample rate at fmt+4.
            final int channels = readU16(data, fmt + 2);
            final long rate = readU32(data, fmt + 4);
            // sanity: looks like the real audio strf, not video's bih
            if (channels < 1 || channels > 8 || rate < 8000 || rate > 192000) continue;
            // Low byte first, so 0x2000 is stored as 0x00, 0x20.
            data[fmt] = (byte) (WAVE_FORMAT_DVM_AC3 & 0xFF);
            data[fmt + 1] = (byte) (WAVE_FORMAT_DVM_AC3 >> 8);
            Log.i(TAG, "[avi] patched WAVE_FORMAT_EXTENSIBLE -> AC3 at offset " + fmt
                    + " (ch=" + channels + " rate=" + rate + ")");
            // Only the first matching stream is patched.
            return fmt;
        }
        return -1;
    }

    /** File entry point: patch in place. No-op for non-.avi or failures. */
    static void patchFile(final String path) {
        if (path == null || !path.toLowerCase(Locale.ROOT).endsWith(".avi")) return;
        try (RandomAccessFile raf = new RandomAccessFile(path, "rw")) {
            // At most 1 << 20 bytes are read, so the value fits in an int.
            final int n = (int) Math.min(raf.length(), MAX_HEADER_SCAN);
            final byte[] data = new byte[n];
            raf.seek(0);
            raf.readFully(data);
            final int off = patchExtensibleAudioTag(data, n);
            if (off >= 0) {
                raf.seek(off);
                // Only the two tag bytes are written back; the rest of the file is unchanged.
                raf.write(data, off, 2);
            }
        } catch (final Exception e) {
            // Any I/O error is logged and not rethrown.
            Log.w(TAG, "[avi] header patch failed: " + e.getMessage());
        }
    }

    private static int readU16(final byte[] b, final int o) {
        return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8);
    }

    private static long readU32(final byte[] b, final int o) {
        return (b[o] & 0xFFL) | ((b[o + 1] & 0xFFL) << 8) | ((b[o + 2] & 0xFFL) << 16)
                | ((b[o + 3] & 0xFFL) << 24);
    }
}
