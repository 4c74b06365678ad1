package com.belvaro.player;

import android.net.Uri;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.avi.AviExtractor;
import androidx.media3.extractor.text.SubtitleParser;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Exo extractor pro AVI (delegát AviExtractoru), který AC3/E-AC3 audio rozdělí
 * na jednotlivé frames. Vlastní ExtractorOutput obalí každý TrackOutput
 * delegáta proxy, která:
 *  - bufferuje raw bajty ze sampleData()
 *  - v sampleMetadata() hledá AC3 sync a velikosti frames
 *  - každý frame posílá na real track jako samostatný sample s timestamp
 *    firstTimestamp + i * 1536 samples
 */
final class Ac3FrameAligner implements Extractor {

  private static final String TAG = "BelvaRo";
  /**
   * Once an undecided track has buffered more than this many bytes, framing is abandoned and the
   * whole buffer is flushed as one pass-through sample.
   */
  private static final int PROBE_LIMIT = 256 * 1024; // zkus chytit první AC3 frame

  private final AviExtractor delegate;
  private AligningOutput output;

  Ac3FrameAligner() {
    this.delegate = new AviExtractor(AviExtractor.FLAG_EMIT_RAW_SUBTITLE_DATA, SubtitleParser.Factory.UNSUPPORTED);
  }

  @Override
  public void init(ExtractorOutput output) {
    // The wrapper must be installed before the delegate's init, because the delegate registers its
    // tracks through whatever output it is handed.
    this.output = new AligningOutput(output);
    delegate.init(this.output);
  }

  @Override public boolean sniff(ExtractorInput input) throws IOException {
    return delegate.sniff(input);
  }

  @Override public int read(ExtractorInput input, PositionHolder seek) throws IOException {
    return delegate.read(input, seek);
  }

  @Override public void seek(long position, long timeUs) {
    // Seek zahodí bufferované bajty aligneru: bajty z doby před seekem nepatří
    // k hranicím frames po seeku.
    if (output != null) output.resetAligners();
    delegate.seek(position, timeUs);
  }

  @Override public void release() { delegate.release(); }

  // ─────────────────────────────────────────────────────────────────────────

  static final class Factory implements ExtractorsFactory {
    private final ExtractorsFactory base = new DefaultExtractorsFactory();
    @Override public Extractor[] createExtractors() { return wrap(base.createExtractors()); }
    @Override public Extractor[] createExtractors(Uri uri, Map<String, List<String>> responseHeaders) {
      return wrap(base.createExtractors(uri, responseHeaders));
    }
    /**
     * The aligner goes first so it is sniffed ahead of the default extractors, which include their
     * own AVI extractor. A base array of N becomes N + 1.
     */
    private static Extractor[] wrap(Extractor[] in) {
      Extractor[] out = new Extractor[in.length + 1];
      out[0] = new Ac3FrameAligner();
      System.arraycopy(in, 0, out, 1, in.length);
      return out;
    }
  }

  // ─── ExtractorOutput wrapping delegate's tracks ──────────────────────────

  private static final class AligningOutput implements ExtractorOutput {
    private final ExtractorOutput out;
    private final ArrayList<AligningTrack> tracks = new ArrayList<>();
    AligningOutput(ExtractorOutput out) { this.out = out; }

    /**
     * Every track is wrapped whatever its type. format() later switches non-AC3 tracks to
     * pass-through.
     */
    @Override public TrackOutput track(int id, int type) {
      TrackOutput t = out.track(id, type);
      AligningTrack at = new AligningTrack(t, type);
      tracks.add(at);
      return at;
    }
    @Override public void endTracks() { out.endTracks(); }
    @Override public void seekMap(SeekMap m) { out.seekMap(m); }

    /** Reset buffered bytes on all aligners — called from Ac3FrameAligner.seek. */
    void resetAligners() {
      for (AligningTrack t : tracks) t.reset();
    }
  }

  /**
   * Audio TrackOutput wrapper. Bufferuje raw bajty z delegate.sampleData(),
   * v sampleMetadata hledá AC3 frame sync a per-frame sample-uje na real track.
   *
   * mode=0: ještě nepoznáno, bufferujeme
   * mode=1: AC3 framing on
   * mode=2: non-audio nebo nelze detekovat AC3 → pass-through bez buffering
   */
  private static final class AligningTrack implements TrackOutput {

    private final TrackOutput real;
    private final int trackType;

    private byte[] buf = new byte[64 * 1024];
    private int len;

    /** Mode autodetekce: 0 = ještě nerozhodnuto, 1 = AC3 sync nalezen, 2 = pass-through */
    private int mode;
    private int sampleRate = 48000;
    /**
     * 1536 samples at 48000 Hz is 32000 µs. format() and frameSizeAt() replace both values.
     */
    private long frameDurationUs = 32000L; // 1536/48000 default

    AligningTrack(TrackOutput real, int trackType) { this.real = real; this.trackType = trackType; }

    /** Reset buffered bytes after seek. mode keeps decision. */
    void reset() { len = 0; }

    @Override public void durationUs(long d) { real.durationUs(d); }

    @Override public void format(Format format) {
      real.format(format);
      if (trackType != C.TRACK_TYPE_AUDIO) { mode = 2; return; }
      String mime = format.sampleMimeType;
      if (!MimeTypes.AUDIO_AC3.equals(mime) && !MimeTypes.AUDIO_E_AC3.equals(mime)) {
        mode = 2; return;
      }
      mode = 0; // čekáme na sync v prvním sampleMetadata()
      if (format.sampleRate > 0) sampleRate = format.sampleRate;
      // Integer division truncates: 44100 Hz gives 34829 µs and 32000 Hz gives 48000 µs.
      frameDurationUs = (1536L * 1_000_000L) / sampleRate;
    }

    @Override public int sampleData(DataReader in, int length, boolean allowEndOfInput,
                                    @SampleDataPart int sampleDataPart) throws IOException {
      // mode starts at 0, so data arriving before format() is buffered rather than forwarded.
      if (mode == 2) return real.sampleData(in, length, allowEndOfInput, sampleDataPart);
      // Grows buf so the read can write up to length bytes at buf[len].
      ensure(length);
      int r = in.read(buf, len, length);
      if (r == C.RESULT_END_OF_INPUT) {
        if (allowEndOfInput) return r;
        throw new EOFException();
      }
      len += r;
      return r;
    }

    @Override public void sampleData(ParsableByteArray data, int length, int sampleDataPart) {
      if (mode == 2) { real.sampleData(data, length, sampleDataPart); return; }
      ensure(length);
      data.readBytes(buf, len, length);
      len += length;
    }

    /**
     * Frames are emitted only from here, so the delegate's sample boundaries are replaced by frame
     * boundaries. Bytes not yet forming a confirmed frame stay in buf for the next call.
     */
    @Override public void sampleMetadata(long ts, int flags, int size, int offset,
                                         TrackOutput.CryptoData cryptoData) {
      if (mode == 2) { real.sampleMetadata(ts, flags, size, offset, cryptoData); return; }
      // Probe: hledej první AC3 sync v prvních několika KB
      if (mode == 0 && len < PROBE_LIMIT && len < 8960) {
        // While undecided and under 8960 bytes, a buffer without any sync word is kept and this
        // delegate sample produces no output.
        if (indexOfSync(buf, 0, len) < 0) return; // počkej na další chunk
      }

      int i = 0;
      // Frames are timed from the delegate sample's ts, less the time of the bytes left over from
      // earlier samples: a whole 256 B frame held over at 48 kHz starts 32000 us before ts.
      int held = len - size, fs0 = held > 0 ? frameSizeAt(buf, 0, len) : -1;
      long firstSampleUs = fs0 > 0 ? ts - held * frameDurationUs / fs0 : ts;
      while (i < len) {
        int fs = frameSizeAt(buf, i, len);
        if (fs < 0) {
          // Sync nesednul — najdi další sync offset
          int next = indexOfSync(buf, i + 1, len);
          if (next < 0) { i = len; break; } // žádný sync — zahoď zbytek
          i = next;
          continue;
        }
        // A frame plus 8 bytes of the next header must be buffered so the following sync can be
        // checked. The last frame in buf therefore always waits for later data.
        if (len - i < fs + 8) {
          // Nemáme celý frame v bufferu — počkej na další data
          break;
        }
        // Confirm: na offsetu i+fs by měl být další sync (jinak false positive)
        if (frameSizeAt(buf, i + fs, len) < 0) {
          // Nesedí → posuň se o 1 byte dál a hledej znovu
          int next = indexOfSync(buf, i + 1, len);
          if (next < 0) { i = len; break; }
          i = next;
          continue;
        }
        // Only a confirmed pair of consecutive frames switches an undecided track to framing.
        if (mode == 0) {
          mode = 1;
          Log.i(TAG, "[ac3-align] on: frames of " + fs + " B, ts=" + ts);
        }
        // Poslat celý AC3 frame (s timestamp po 1536 samples)
        ParsableByteArray data = new ParsableByteArray(buf);
        // The frame's fs bytes are read from buf starting at offset i.
        data.setPosition(i);
        real.sampleData(data, fs, SAMPLE_DATA_PART_MAIN);
        // Each frame carries the delegate sample's flags. Offset 0 because its bytes were the last
        // ones written to real.
        real.sampleMetadata(firstSampleUs, flags, fs, 0, null);
        firstSampleUs += frameDurationUs;
        i += fs;
      }
      // Pokud jsme probírali těch 256 KB od začátku a žádný AC3 sync nebyl
      // → není AC3 stream, přepni do pass-through
      if (mode == 0 && len > PROBE_LIMIT) {
        // The whole buffer, sync or not, goes out as one sample at the delegate's ts, and all
        // later data bypasses buf.
        mode = 2;
        Log.w(TAG, "[ac3-align] no AC3 frames in " + len + " B -> passthrough");
        ParsableByteArray data = new ParsableByteArray(buf);
        real.sampleData(data, len, SAMPLE_DATA_PART_MAIN);
        real.sampleMetadata(ts, flags, len, 0, null);
        len = 0;
        return;
      }
      // Přesuň zbytek do buf[0]; an undecided track keeps all its bytes for the probe.
      if (i > 0 && mode != 0) {
        // Unconsumed bytes move to the front. When i == len, len simply becomes 0.
        System.arraycopy(buf, i, buf, 0, len - i);
        len -= i;
      }
    }

    /**
     * Growth at least doubles: a 65536-byte buf holding 60000 bytes grows to 131072 for a
     * 10000-byte write.
     */
    private void ensure(int n) {
      if (len + n > buf.length) {
        byte[] nb = new byte[Math.max(buf.length * 2, len + n)];
        System.arraycopy(buf, 0, nb, 0, len);
        buf = nb;
      }
    }

    /** AC3 frame size z headeru, nebo -1 pokud sync/header nesedí.
     *  Při jiné vzorkovací frekvenci přepočte frameDurationUs. */
    private int frameSizeAt(byte[] a, int off, int end) {
      // Eight bytes are required even though only bytes 0..5 are read.
      if (end - off < 8) return -1;
      if ((a[off] & 0xFF) != 0x0B || (a[off + 1] & 0xFF) != 0x77) return -1;
      int fscod   = (a[off + 4] >> 6) & 0x3;
      int frmsize = a[off + 4] & 0x3F;
      // bsid musí být 6..10 (AC3) nebo 11..16 (E-AC3); další sync na offsetu + frame size to
      // potvrdí
      int bsid    = (a[off + 5] & 0xFF) >> 3;
      boolean eac3 = bsid > 10;
      // E-AC3: with fscod 3 the next two bits pick a lower rate, otherwise they count the blocks.
      int code2 = frmsize >> 4;
      if ((fscod == 3 && (!eac3 || code2 == 3)) || bsid < 6 || bsid > 16) return -1;
      // The upper five bits of frmsize index BR in kbit/s.
      int rateIdx = frmsize >> 1;
      if (!eac3 && rateIdx > 18) return -1;
      int sr;
      if (fscod == 0) sr = 48000; else if (fscod == 1) sr = 44100; else if (fscod == 2) sr = 32000;
      else sr = code2 == 0 ? 24000 : code2 == 1 ? 22050 : 16000;
      int samples = eac3 && fscod != 3 ? 256 * (code2 == 3 ? 6 : code2 + 1) : 1536;
      // Sizes count 16-bit words. E-AC3 gives them less one after the sync word.
      long bytes = eac3 ? 2L * ((((a[off + 2] & 0x07) << 8) | (a[off + 3] & 0xFF)) + 1)
          : ac3FrameBytes(frmsize, sr);
      if (bytes < 96 || bytes > 4096) return -1;
      // Side effect: a header with another rate or frame length retimes all later frames of this
      // track, including a header read only to confirm the previous frame.
      sampleRate = sr;
      frameDurationUs = samples * 1_000_000L / sr;
      return (int) bytes;
    }

    /**
     * Both sync bytes must lie before `to`, so a lone 0x0B in the last byte is not reported.
     */
    private static int indexOfSync(byte[] a, int from, int to) {
      for (int i = Math.max(0, from); i + 1 < to; i++) {
        if (a[i] == 0x0B && a[i + 1] == 0x77) return i;
      }
      return -1;
    }
  }

  /**
   * AC3 bit rates in kbit/s, indexed by frmsizecod >> 1.
   */
  private static final int[] BR = {32,40,48,56,64,80,96,112,128,160,192,224,256,320,384,448,512,576,640};

  /**
   * AC3 frame size in bytes, counted in 16-bit words: 384 kbit/s at 48 kHz gives 768 words
   * (1536 B); at 44.1 kHz the words are rounded down and an odd frmsize adds one, so 192 kbit/s
   * gives 834 or 836 B.
   */
  static long ac3FrameBytes(int frmsize, int sr) {
    return 2L * (BR[frmsize >> 1] * 96_000L / sr + (sr == 44100 ? frmsize & 1 : 0));
  }
}
