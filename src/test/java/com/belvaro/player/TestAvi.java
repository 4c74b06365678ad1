/*
 * Builds in memory a RIFF AVI holding one audio stream, and synthetic AC3 frames to fill it, for
 * tests to save with write. A list of chunks, from chunks or straight from ac3Frames44k, goes to
 * avi, which stores each piece as a 00wb chunk in the movi list and indexes it in idx1. Every
 * level is wrapped by chunk, list and riff, which prefix a four-character id and a little-endian
 * length.
 */
package com.belvaro.player;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Writes small one-stream audio AVIs for the tests. */
final class TestAvi {

    /** An AC3 frame of 64 kbit/s at 48 kHz is 256 bytes. */
    static final int AC3_FRAME = 256;

    private TestAvi() {}

    /** AC3 frames numbered from 0, with sync, fscod 0, frmsizecod 8 and bsid 8. */
    static byte[] ac3Frames(int count) {
        byte[] data = new byte[count * AC3_FRAME];
        for (int i = 0; i < count; i++) {
            int p = i * AC3_FRAME;
            data[p] = 0x0B;
            data[p + 1] = 0x77;
            // Byte 4 packs fscod in its top two bits and frmsizecod in the low six, so 8 means 48
            // kHz with code 8; byte 5 carries bsid in its top five bits.
            data[p + 4] = 8;
            data[p + 5] = 8 << 3;
            data[p + 6] = (byte) i;
        }
        return data;
    }

    /** 44.1 kHz AC3 frames numbered from 0: 64 kbit/s, frame size codes 8 and 9 in turn (278 and 280 bytes). */
    static List<byte[]> ac3Frames44k(int count) {
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            byte[] frame = new byte[278 + 2 * (i & 1)];
            frame[0] = 0x0B;
            frame[1] = 0x77;
            // + binds tighter than |, so this is 64 | (8 + (i & 1)): fscod 1 for 44.1 kHz with
            // code 8, or code 9 for odd i; i = 3 gives 73 and a 280-byte frame.
            frame[4] = (byte) (1 << 6 | 8 + (i & 1));
            frame[5] = 8 << 3;
            frame[6] = (byte) i;
            frames.add(frame);
        }
        return frames;
    }

    /** Cuts data into chunks of the given size; the last one may be shorter. */
    static List<byte[]> chunks(byte[] data, int size) {
        List<byte[]> chunks = new ArrayList<>();
        for (int p = 0; p < data.length; p += size) {
            chunks.add(Arrays.copyOfRange(data, p, Math.min(data.length, p + size)));
        }
        return chunks;
    }

    /** An AVI with one 48 kHz audio stream of chunkMs long chunks, and an index. */
    static byte[] avi(int formatTag, int channels, int bitsPerSample, List<byte[]> chunks, int chunkMs) {
        ByteArrayOutputStream movi = new ByteArrayOutputStream();
        ByteArrayOutputStream idx1 = new ByteArrayOutputStream();
        for (byte[] chunk : chunks) {
            // idx1 offsets count from the movi list type, whose four bytes precede the first
            // chunk; two 256-byte chunks get offsets 4 and 268, since each chunk adds an 8-byte
            // header.
            int offset = 4 + movi.size();
            movi.writeBytes(chunk("00wb", chunk));
            idx1.writeBytes(le(0x62773030, 0x10, offset, chunk.length));
        }
        int rate = 48000;
        int blockAlign = channels * bitsPerSample / 8;
        byte[] strf = le16(formatTag, channels, rate, rate * blockAlign, blockAlign, bitsPerSample, 0);
        // The stream header's scale is chunkMs and its rate 1000, so each chunk lasts chunkMs
        // milliseconds, and its length is the chunk count; a 48 kHz AC3 frame of 1536 samples
        // matches chunkMs 32.
        byte[] strl = list("strl", chunk("strh", le(0x73647561, 0, 0, 0, 0, chunkMs, 1000, 0, chunks.size(), 0, 0, 0, 0, 0)),
                chunk("strf", strf));
        // Main header: 40000 microseconds per frame, the 0x10 has-index flag, the chunk count as
        // total frames, and one stream.
        byte[] avih = le(40000, 0, 0, 0x10, chunks.size(), 0, 1, 0, 0, 0, 0, 0, 0, 0);
        byte[] hdrl = list("hdrl", chunk("avih", avih), strl);
        return riff(hdrl, list("movi", movi.toByteArray()), chunk("idx1", idx1.toByteArray()));
    }

    static File write(File dir, String name, byte[] data) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        return file;
    }

    private static byte[] riff(byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes("AVI ".getBytes());
        for (byte[] part : parts) body.writeBytes(part);
        return chunk("RIFF", body.toByteArray());
    }

    private static byte[] list(String type, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(type.getBytes());
        for (byte[] part : parts) body.writeBytes(part);
        return chunk("LIST", body.toByteArray());
    }

    private static byte[] chunk(String id, byte[] body) {
        // An odd body gets one zero pad byte that the length field leaves out: a 5-byte body makes
        // 14 bytes with length 5.
        ByteBuffer out = ByteBuffer.allocate(8 + body.length + (body.length & 1)).order(ByteOrder.LITTLE_ENDIAN);
        out.put(id.getBytes()).putInt(body.length).put(body);
        return out.array();
    }

    private static byte[] le(int... values) {
        ByteBuffer out = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : values) out.putInt(v);
        return out.array();
    }

    /** WAVEFORMATEX: tag and channels are 16 bit, then two 32-bit rates, then 16-bit fields. */
    private static byte[] le16(int tag, int channels, int rate, int byteRate, int... shorts) {
        ByteBuffer out = ByteBuffer.allocate(12 + shorts.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        out.putShort((short) tag).putShort((short) channels).putInt(rate).putInt(byteRate);
        for (int v : shorts) out.putShort((short) v);
        return out.array();
    }
}
