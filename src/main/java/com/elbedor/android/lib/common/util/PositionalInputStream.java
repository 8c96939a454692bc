/*
 * Wraps another input stream and counts the bytes consumed through reads and skips, so callers can
 * ask at any point how far into the stream they are. Each method delegates to the wrapped stream
 * and then adjusts the count. mark records the current position and reset restores it: for
 * example, mark at 10, read 5 bytes to reach 15, then reset back to 10.
 */
package com.elbedor.android.lib.common.util;

import java.io.IOException;
import java.io.InputStream;

public class PositionalInputStream extends InputStream {

    private final InputStream is;
    private long position;
    private long mark;

    public PositionalInputStream(InputStream is) {
        this.is = is;
        mark = 0;
        position = 0;
    }

    public int available() throws IOException {
        return is.available();
    }

    public void close() throws IOException {
        is.close();
    }

    public synchronized void mark(int readLimit) {
        is.mark(readLimit);
        mark = position;
    }

    public boolean markSupported() {
        return is.markSupported();
    }

    /**
     * At end of stream this returns -1 and leaves the position unchanged.
     */
    public int read() throws IOException {
        int b = is.read();
        if (b >= 0) {
            position++;
        }
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int count = is.read(b, off, len);
        if (count > 0) {
            position += count;
        }
        return count;
    }

    /**
     * Calls the wrapped stream directly rather than read(b, off, len), so each byte is counted
     * once.
     */
    public int read(byte[] buffer) throws IOException {
        int count = is.read(buffer);
        if (count > 0) {
            position += count;
        }
        return count;
    }

    public synchronized void reset() throws IOException {
        is.reset();
        position = mark;
    }

    public long skip(long byteCount) throws IOException {
        long skipCount = is.skip(byteCount);
        if (skipCount > 0) {
            position += skipCount;
        }
        return skipCount;
    }

    /**
     * Bytes consumed since construction, adjusted back to the marked position by reset.
     */
    public long getPosition() {
        return position;
    }
}
