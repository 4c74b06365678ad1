/*
 * Serves reads of a stream whose length is known from 1 MiB blocks, and has Ac3StreamSanitizer
 * mend each block before anything is copied out of it. The blocks come from the upstream and stay
 * in an access-ordered cache of at most 32. open() finds the stream's length once per URI, by
 * opening the upstream from position 0 and closing it again, and that length chooses between block
 * mode and handing every call straight to the upstream. In block mode open() only sets position
 * and end, and each read() copies from one block, which on a miss is fetched with its own open,
 * read and close of the upstream. The cache and its lock are shared with the sanitizer.
 */
package com.belvaro.player;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.TransferListener;

import java.io.EOFException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Serves a stream in fixed-size blocks held in memory, and has Ac3StreamSanitizer mend each block
 * before it is read from. A stream whose length is unknown is served from the upstream as it is.
 */
final class BlockCacheDataSource implements DataSource {

    /**
     * Block i covers stream bytes i*BLOCK_SIZE up to (i+1)*BLOCK_SIZE, so position 2,500,000 falls
     * in block 2 at offset 402,848.
     */
    static final int BLOCK_SIZE = 1 << 20;
    /**
     * The sanitizer looks for idx1 in the last 27 blocks, and a film's idx1 runs to megabytes, so
     * the tail must still be held while the start is read.
     */
    static final int MAX_BLOCKS = 32;

    /**
     * Wraps each source from a DefaultDataSource factory, so every DataSource made gets its own
     * cache and sanitizer.
     */
    static final class Factory implements DataSource.Factory {
        private final DataSource.Factory upstream;

        Factory(Context context) {
            upstream = new DefaultDataSource.Factory(context);
        }

        @Override
        public DataSource createDataSource() {
            return new BlockCacheDataSource(upstream.createDataSource());
        }
    }

    private final DataSource upstream;
    /** Guards cache, for the sanitizer too. */
    private final Object lock = new Object();
    /** Blocks by index, least recently used first; the oldest goes once there are too many. */
    private final Map<Long, byte[]> cache = new LinkedHashMap<Long, byte[]>(MAX_BLOCKS, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, byte[]> eldest) {
            return size() > MAX_BLOCKS;
        }
    };
    /**
     * The DataSpec whose URI was last measured; each block request is built from it.
     */
    private DataSpec stream;
    /**
     * The whole length found by the measuring open, or C.LENGTH_UNSET.
     */
    private long streamSize;
    /** One per stream; null while the stream is passed through. */
    private Ac3StreamSanitizer sanitizer;
    /**
     * The next stream offset read() serves, and with end the range it stops at; both are set by
     * open() in block mode.
     */
    private long position;
    private long end;

    BlockCacheDataSource(DataSource upstream) {
        this.upstream = upstream;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        upstream.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Reopening the same URI, as a seek does, keeps the cache and the sanitizer; only a new
        // URI is measured again.
        if (stream == null || !stream.uri.equals(dataSpec.uri)) {
            // A new stream: its length decides between blocks and pass-through.
            stream = null;
            synchronized (lock) { cache.clear(); }
            try {
                // Asking from position 0 with no length makes the returned count the whole
                // stream's length, whatever range the caller wanted.
                streamSize = upstream.open(dataSpec.buildUpon().setPosition(0).setLength(C.LENGTH_UNSET).build());
            } finally {
                // Closed at once, because every block fetch opens the upstream anew with its own
                // range.
                upstream.close();
            }
            stream = dataSpec;
            // Without a length, blocks can't be bounded, so the sanitizer stays null and every
            // call passes through.
            sanitizer = streamSize == C.LENGTH_UNSET ? null
                    : new Ac3StreamSanitizer(streamSize, BLOCK_SIZE, cache, lock);
        }
        // In pass-through the upstream is left open for read() and close().
        if (sanitizer == null) return upstream.open(dataSpec);
        position = dataSpec.position;
        // The range is clamped to the stream: position 1,000 with length 5,000 in a 3,000-byte
        // stream gives end 3,000 and returns 2,000.
        end = dataSpec.length == C.LENGTH_UNSET ? streamSize : Math.min(streamSize, position + dataSpec.length);
        return end - position;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (sanitizer == null) return upstream.read(buffer, offset, length);
        // Returns 0 for an empty request even when the range is spent.
        if (length == 0) return 0;
        if (position >= end) return C.RESULT_END_OF_INPUT;
        long index = position / BLOCK_SIZE;
        byte[] block = block(index);
        // Called on every read, whether the block was cached or just fetched, with the block's
        // starting offset in the stream.
        sanitizer.sanitize(block, index * BLOCK_SIZE);
        int from = (int) (position - index * BLOCK_SIZE);
        // A call serves at most one block, bounded by the caller's length, what is left of the
        // block and what is left of the range. For example, position 1,048,000 with length 4,096
        // gives from 1,048,000 and n 576, and the next call starts block 1.
        int n = (int) Math.min(Math.min(length, block.length - from), end - position);
        System.arraycopy(block, from, buffer, offset, n);
        position += n;
        return n;
    }

    /**
     * Returns the block from the cache or, on a miss, reads it whole from the upstream and caches
     * it.
     */
    private byte[] block(long index) throws IOException {
        byte[] block;
        // The lock is held only for map access, never during upstream I/O.
        synchronized (lock) { block = cache.get(index); }
        if (block != null) return block;
        long start = index * BLOCK_SIZE;
        // The last block holds only what is left: a 2,500,000-byte stream has a block 2 of 402,848
        // bytes.
        block = new byte[(int) Math.min(BLOCK_SIZE, streamSize - start)];
        try {
            upstream.open(stream.buildUpon().setPosition(start).setLength(block.length).build());
            // Upstream reads may return fewer bytes than asked, so this loops until the block is
            // full. An early end of input means the stream is shorter than the measured length.
            for (int got = 0; got < block.length; ) {
                int r = upstream.read(block, got, block.length - got);
                if (r == C.RESULT_END_OF_INPUT) throw new EOFException("stream ended in block " + index);
                got += r;
            }
        } finally {
            // Closed whether the fetch succeeds or not; a failed block is never cached, so the
            // next read tries it again.
            upstream.close();
        }
        // This put can evict the least recently used block.
        synchronized (lock) { cache.put(index, block); }
        return block;
    }

    @Override
    public Uri getUri() {
        // In block mode the upstream is closed between fetches, so the URI comes from the stored
        // DataSpec.
        return sanitizer == null ? upstream.getUri() : stream.uri;
    }

    @Override
    public void close() throws IOException {
        // Closes the upstream in either mode; the cache and sanitizer stay for a reopen of the
        // same URI.
        upstream.close();
    }
}
