package com.belvaro.player;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Opravuje AC3 audio chunky v AVI streamu na úrovni dat. Podle idx1 zná pozice
 * audio chunků; chunk, který neprojde sekvencí AC3 sync slov, přepíše
 * opakovaným clean AC3 framem ("silence") zachyceným z téhož streamu.
 *
 * Strategie:
 *  1. Vezmi CLEAN AC3 frame z tohoto streamu → ulož jako "silence".
 *  2. Pro každý idx1 audio chunk `isChunkClean` (první valid AC3 header +
 *     sekvence sync slov po frame size) rozhodne co je broken → broken chunk
 *     se přepíše silencí z bodu 1.
 */
final class Ac3StreamSanitizer {

  private static final String TAG = "BelvaRo";
  /** Maximální délka AC3 frame v bajtech. */
  private static final int MAX_FRAME = 4096;
  /**
   * parseIdx1 looks for idx1 only in the last block and the 26 before it, among cached blocks. For
   * example, blocks 73..99 are searched when the last block is 99.
   */
  private static final long MAX_IDX_SCAN_BLOCKS = 26;

  private final long streamSize;
  private final long blockSize;
  /** Cache bloků podle indexu bloku; přístup chráněný cacheLock. */
  private final Map<Long, byte[]> cache;
  private final Object cacheLock;

  /** Absolutní offset fourcc "movi" — z něj se odvozuje báze offsetů idx1. */
  private long moviOffset = -1;
  /** Sorted audio chunk spans (absolute). */
  private long[] spanStarts = null, spanEnds = null;
  /** Clean AC3 frame použitý jako "silence" pro přepis broken chunků. */
  private byte[] silence = null;
  /** Číslo streamu, ze kterého je silence frame. Opravujeme jen ten. */
  private int ac3Stream = -1;
  /** Číslo streamu (z fourcc idx1) pro každý span. */
  private byte[] spanStream = null;
  /**
   * Start offsets of audio chunks judged broken in the block where they start. Their continuations
   * in later blocks are overwritten too.
   */
  private final HashSet<Long> dirtyChunks = new HashSet<>();
  /**
   * Absolute offsets of blocks already handled. Such blocks are returned unchanged.
   */
  private final HashSet<Long> sanitizedBlocks = new HashSet<>();
  /**
   * Number of calls to skip before the next idx1 attempt while no span table exists.
   */
  private long retryCountdown = 0L;
  private long fixedChunks = 0L, fixedBytes = 0L;

  Ac3StreamSanitizer(long streamSize, long blockSize, Map<Long, byte[]> cache, Object cacheLock) {
    this.streamSize = streamSize;
    this.blockSize  = blockSize;
    this.cache      = cache;
    this.cacheLock  = cacheLock;
  }

  /** Opraví broken audio chunky v bloku na absolutním offsetu absOffset.
   *  Již sanitizované bloky přeskočí.
   *
   *  @param body bajty bloku, upravují se na místě. */
  synchronized void sanitize(byte[] body, long absOffset) {
    try {
      // (1) Capture movi offset z prvního bloku — jinak je idx1 nepoužitelný
      if (moviOffset < 0) {
        // Until the block at offset 0 arrives, every call returns without touching body or marking
        // the block. Earlier blocks are checked only if they are passed in again.
        if (absOffset != 0) return; // počkej na první blok
        int i = indexOfAscii(body, "movi", 0);
        if (i < 0) { return; }
        moviOffset = i + absOffset;
        Log.i(TAG, "[ac3-fix] movi at " + moviOffset);
      }
      // (2) idx1 ještě nemáme → zkus ho naparsovat z posledních bloků v cache.
      if (spanStarts == null) {
        // Retry detekce jen při každém 9. volání
        if (retryCountdown > 0) { retryCountdown--; return; }
        // The first attempt runs at once. After a failure the next 8 calls are skipped, so parsing
        // runs on calls 1, 10, 19 and so on. An unmatched base leaves an empty table, which stops
        // retries for good.
        retryCountdown = 8;
        parseIdx1();
        if (spanStarts == null) return;
      }
      // Blok už byl sanitizován? skip
      if (sanitizedBlocks.contains(absOffset)) return;

      long bend = absOffset + body.length;
      // This is the first span ending after absOffset, the first one that can overlap this block.
      // It relies on spanEnds being ascending.
      int s0 = lowerBound(spanEnds, absOffset);

      // (3a) Zachyť "silence" template z prvního clean spanu v bloku.
      if (silence == null) {
        for (int k = s0; k < spanStarts.length; k++) {
          if (spanStarts[k] >= bend) break;
          long os = Math.max(spanStarts[k], absOffset);
          long oe = Math.min(spanEnds[k], bend);
          if (oe <= os) continue;
          // Offsets are clipped to the block, so len may cover only part of a chunk.
          int from = (int)(os - absOffset), len = (int)(oe - os);
          if (!isChunkClean(body, from, len)) continue;
          // Vezmeme první celý frame clean chunku.
          int[] f0 = firstFrame(body, from, len);
          // The template must be one whole frame lying inside this block.
          if (f0 == null || len - (f0[0] - from) < f0[1]) continue;
          captureSilence(body, f0[0], f0[1]);
          // Once a template exists, only chunks of this stream number are checked or rewritten.
          // Before that, ac3Stream is -1 and every audio stream is checked.
          ac3Stream = spanStream[k];
          break;
        }
      }

      // (3b) Přepiš broken AC3 chunky
      boolean postponed = false;
      for (int k = s0; k < spanStarts.length; k++) {
          if (spanStarts[k] >= bend) break;
          long os = Math.max(spanStarts[k], absOffset);
          long oe = Math.min(spanEnds[k], bend);
          if (oe <= os) continue;
          int from = (int)(os - absOffset), len = (int)(oe - os);
          if (ac3Stream >= 0 && spanStream[k] != ac3Stream) continue;
          // A chunk crossing into later blocks is judged only where it starts. Its tail is
          // rewritten only if that earlier block was sanitized first, since this block is then
          // marked done either way.
          boolean startsInBlock = spanStarts[k] >= absOffset;
          if (startsInBlock) {
            // Začíná v mém bloku → můžu rozhodnout já
            if (isChunkClean(body, from, len)) continue; // zdravý, dál
            dirtyChunks.add(spanStarts[k]);              // zapamatuj pro pokračování v dalším bloku
          } else {
            // Pokračuje z předchozího bloku — přepiš jen pokud byl chunk
            // už dřív označen jako broken.
            if (!dirtyChunks.contains(spanStarts[k])) continue;
          }
          if (silence == null) { postponed = true; continue; } // template ještě nemáme → nech projít
          fillSilence(body, from, len);
          // fixedBytes counts tails as well, while fixedChunks counts each chunk once, in its
          // starting block.
          fixedBytes += len;
          if (startsInBlock) {
            fixedChunks++;
            Log.w(TAG, "[ac3-fix] block=" + (absOffset / blockSize)
                + " chunk@" + spanStarts[k] + " len=" + len + " -> silence (total "
                + fixedChunks + " chunks, " + fixedBytes + " B)");
          }
      }

      // (4) Označ jako sanitized. Pokud se oprava odložila (postponed),
      //     blok se neoznačí, aby se zkusil znovu.
      if (!postponed) sanitizedBlocks.add(absOffset);
    } catch (Exception e) {
      // The exception is only logged. body may already be partly rewritten, and the block stays
      // unmarked.
      Log.w(TAG, "[ac3-fix] sanitize error: " + e);
    }
  }

  /** Chunk je CLEAN, jen když od svého prvního valid AC3 frame po konec
   *  na každém offsetu po krocích velikosti prvního frame leží AC3 sync slovo.
   *  Trailing <2 B ignorujeme (partial frame na boundary). Jakmile se sekvence
   *  rozbije, je broken → silence. */
  private static boolean isChunkClean(byte[] b, int from, int len) {
    // Bytes before the first valid frame are not checked. With 1536-byte frames, a 4608-byte chunk
    // is checked at 0, 1536 and 3072. A frame running past the end still counts as clean.
    int[] f0 = firstFrame(b, from, len);
    if (f0 == null) return false;
    int p = f0[0], flen = f0[1];
    int end = from + len;
    while (p < end) {
      if (p + 2 > end) return true;
      if ((b[p] & 0xFF) != 0x0B || (b[p+1] & 0xFF) != 0x77) return false;
      p += flen;
    }
    return true;
  }

  /** Najdi 1. valid AC3 frame v [from, from+len). Prohledává jen prvních
   *  MAX_FRAME + 2 B, abychom nescanovali celý blok byte-po-byte. Vrátí
   *  {offset, size} nebo null. */
  private static int[] firstFrame(byte[] b, int from, int len) {
    // lim clips to the array, so a span claiming more than body holds is scanned only up to the
    // array's end.
    int lim = Math.min(len, b.length - from);
    int stop = Math.min(from + lim, from + MAX_FRAME + 2);
    // A candidate needs only its first 6 bytes inside the window; the frame itself may run past
    // it.
    for (int p = from; p + 6 <= stop; p++) {
      int fs = validFrameAt(b, p);
      if (fs > 0) return new int[] {p, fs};
    }
    return null;
  }

  /** Ulož AC3 frame jako template pro "silenci". */
  private void captureSilence(byte[] b, int from, int size) {
    if (size < 64) return; // příliš malý
    byte[] s = new byte[size];
    System.arraycopy(b, from, s, 0, size);
    silence = s;
    Log.i(TAG, "[ac3-fix] silence frame captured: " + size + " B at " + from);
  }

  /** Vyplň úsek opakovaným silence framem. */
  private void fillSilence(byte[] b, int from, int len) {
    int sl = silence.length;
    int i = from;
    int end = from + len;
    // The last copy is truncated: a 1536-byte template over 4000 bytes writes 1536, 1536 and 928
    // bytes, so the range may end mid-frame.
    while (i < end) {
      int take = Math.min(sl, end - i);
      System.arraycopy(silence, 0, b, i, take);
      i += take;
    }
  }

  private static int validFrameAt(byte[] b, int p) {
    // Six bytes suffice here because only bytes 0..5 are read.
    if (p + 6 > b.length) return -1;
    if ((b[p] & 0xFF) != 0x0B || (b[p+1] & 0xFF) != 0x77) return -1;
    int b4 = b[p+4] & 0xFF, b5 = b[p+5] & 0xFF;
    int fscod   = (b4 >> 6) & 3;
    int frmsize = b4 & 0x3F;
    int bsid    = b5 >> 3;
    if (fscod == 3 || bsid < 6 || bsid > 10) return -1;
    int rateIdx = frmsize >> 1;
    if (rateIdx > 18) return -1;
    int sr = fscod == 0 ? 48000 : fscod == 1 ? 44100 : 32000;
    long bytes = Ac3FrameAligner.ac3FrameBytes(frmsize, sr);
    if (bytes < 96 || bytes > MAX_FRAME) return -1;
    return (int) bytes;
  }

  // ─── idx1 parsing ──

  private void parseIdx1() {
    if (streamSize <= 0) return;
    // This is the block index of the last byte: streamSize 200000 with 65536-byte blocks gives
    // block 3.
    long last = (streamSize - 1) / blockSize;
    long first = Math.max(0, last - MAX_IDX_SCAN_BLOCKS);
    long idx1Pos = -1;
    int idx1Size = 0;
    for (long bIdx = last; bIdx >= first; bIdx--) {
      byte[] blk;
      // Only cached blocks are searched, and the lock is held just for the lookup.
      synchronized (cacheLock) { blk = cache.get(bIdx); }
      if (blk == null) continue;
      for (int i = indexOfAscii(blk, "idx1", 0); i >= 0; i = indexOfAscii(blk, "idx1", i + 1)) {
        // A header split across two blocks is skipped.
        if (i + 8 > blk.length) continue;
        // The size is little-endian. Values of 2^31 and above turn negative and fail the next
        // check.
        int sz = (int) readU32(blk, i + 4);
        if (sz < 16L || sz % 16 != 0) continue;
        long blockStart = bIdx * blockSize;
        // The chunk may end at most 64 bytes past streamSize.
        if (blockStart + i + 8 + sz > streamSize + 64) continue;
        idx1Pos = blockStart + i;
        idx1Size = sz;
        break;
      }
      if (idx1Pos >= 0) break;
    }
    if (idx1Pos < 0) return;
    int n = idx1Size / 16;
    byte[] e = new byte[16];
    // Zkus několik kandidátních bází offsetů idx1 kolem "movi". Báze platí,
    // pokud první záznamy idx1 za sebou ukazují na chunk se stejným fourcc.
    long[] bases = {moviOffset, moviOffset + 4, moviOffset - 4, moviOffset - 8};
    byte[] probe = new byte[8];
    long base = -1;
    for (long cb : bases) {
      int hits = 0;
      for (int i = 0; i < n && hits < 3; i++) {
        // An unreadable idx1 entry aborts without setting spanStarts, so parsing is retried on a
        // later call.
        if (readCached(e, idx1Pos + 8 + (long)i * 16) < 16) return;
        long ofs = cb + readU32(e, 8);
        // An unreadable target only rejects this base.
        if (readCached(probe, ofs) < 8) { hits = 0; break; }
        // První 4 B na ofs musí odpovídat fourcc záznamu idx1
        if (probe[0] == e[0] && probe[1] == e[1]
            && probe[2]  == e[2] && probe[3] == e[3]) hits++;
        else { hits = 0; break; }
      }
      if (hits > 0) { base = cb; break; }
    }
    if (base < 0) {
      Log.w(TAG, "[ac3-fix] idx1 base not matched, sanitizer off");
      spanStarts = new long[0]; spanEnds = new long[0];
      return;
    }
    List<long[]> spans = new ArrayList<>();
    List<Byte> streams = new ArrayList<>();
    for (int i = 0; i < n; i++) {
      if (readCached(e, idx1Pos + 8 + (long)i * 16) < 16) return;
      // Only entries whose fourcc ends in "wb" become spans.
      if (e[2] != 'w' || e[3] != 'b') continue;
      long ofs = readU32(e, 8) + base;
      long len = readU32(e, 12);
      if (len <= 0 || len > 1024 * 1024) continue;
      // The +8 skips the chunk's fourcc and size header, so spans cover payload only.
      spans.add(new long[] {ofs + 8, ofs + 8 + len});
      // Two ASCII digits give the stream number: "01wb" yields 1.
      streams.add((byte) ((e[0] - '0') * 10 + (e[1] - '0')));
    }
    spanStarts = new long[spans.size()];
    spanEnds   = new long[spans.size()];
    spanStream = new byte[spans.size()];
    for (int i = 0; i < spans.size(); i++) {
      spanStarts[i] = spans.get(i)[0];
      spanEnds[i]   = spans.get(i)[1];
      spanStream[i] = streams.get(i);
    }
    Log.i(TAG, "[ac3-fix] idx1 parsed: " + spans.size() + " audio chunks, base=" + base);
  }

  /** Přečte až dst.length bajtů od absolutního offsetu z bloků v cache;
   *  vrátí počet přečtených bajtů. */
  private int readCached(byte[] dst, long abs) {
    // Reads continue across block boundaries and stop at the first uncached block. With 65536-byte
    // blocks, 8 bytes at 131070 come as 2 from block 1 and 6 from block 2.
    long bidx = abs / blockSize;
    int off = (int)(abs % blockSize);
    int got = 0;
    while (got < dst.length) {
      byte[] blk;
      synchronized (cacheLock) { blk = cache.get(bidx); }
      if (blk == null || off >= blk.length) break;
      int copy = Math.min(dst.length - got, blk.length - off);
      System.arraycopy(blk, off, dst, got, copy);
      got += copy; bidx++; off = 0;
    }
    return got;
  }

  // ─── utility ──────────────────────────────────────────────────────────────

  private static int lowerBound(long[] xs, long v) {
    // Returns the first index whose value exceeds v, or the array length: {10,20,30} with v = 20
    // gives 2.
    int lo = 0, hi = xs.length;
    while (lo < hi) {
      int m = (lo + hi) >>> 1;
      if (xs[m] <= v) lo = m + 1; else hi = m;
    }
    return lo;
  }

  private static int indexOfAscii(byte[] a, String s, int from) {
    byte[] p = s.getBytes(StandardCharsets.US_ASCII);
    outer:
    for (int i = Math.max(0, from); i + p.length <= a.length; i++) {
      for (int j = 0; j < p.length; j++) { if (a[i+j] != p[j]) continue outer; }
      return i;
    }
    return -1;
  }

  /**
   * Little-endian unsigned 32-bit value.
   */
  private static long readU32(byte[] b, int off) {
    return (b[off] & 0xFFL)
        | ((b[off+1] & 0xFFL) << 8)
        | ((b[off+2] & 0xFFL) << 16)
        | ((b[off+3] & 0xFFL) << 24);
  }
}
