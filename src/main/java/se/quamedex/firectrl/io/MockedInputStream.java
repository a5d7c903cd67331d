package se.quamedex.firectrl.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This class serves as a mocker for some input that will replace the regular
 * serial port input for debugging purposes.
 */
public class MockedInputStream extends InputStream {
    private int mMarkPos;
    private int mMarkLimit;
    /**
     * Bytes fed through makeAvailable and consumed by the read methods; a concurrent queue, so
     * feeding and reading may be on different threads.
     */
    private ConcurrentLinkedQueue<Byte> mByteQueue;

    public MockedInputStream() {
        mMarkPos = -1;
        mMarkLimit = -1;
        mByteQueue = new ConcurrentLinkedQueue<>();
    }// ctor

    /**
     * length must not exceed aBuf.length; bytes are queued in order.
     */
    public void makeAvailable(byte[] aBuf, int length) throws java.io.IOException {
        for (int i = 0; i < length; i++) {
            mByteQueue.add(new Byte(aBuf[i]));
        }
    }// makeAvailable

    public int available() throws java.io.IOException {
        return mByteQueue.size();
    }// available

    public void close() throws java.io.IOException {
    }

    public void mark(int aLimit) {
        throw new java.lang.UnsupportedOperationException("mark called even though markSupported returns false!");
    }

    public boolean markSupported() {
        return false;
    }

    public int read(byte[] b) throws java.io.IOException {
        return read(b, 0, b.length);
    }

    /**
     * Returns 0 at once for a len of 0. Otherwise blocks by busy-yielding until at least one byte
     * is queued, then copies as many queued bytes as are available, up to len. Never returns -1.
     */
    public int read(byte[] b, int off, int len) throws java.io.IOException {
        if (len == 0) {
            return 0;
        }
        // Wait until data is available:
        while (mByteQueue.isEmpty()) {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
        }// while

        int count = 0;
        Byte v = mByteQueue.poll();
        do {
            b[off + count++] = v.byteValue();
            if (count == len) {
                return count;
            }
            v = mByteQueue.poll();
        } while (v != null);

        return count;
    }// read

    public int read() throws java.io.IOException {
        // Wait until data is available:
        while (mByteQueue.isEmpty()) {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
        }// while
        int intVal = mByteQueue.poll().intValue();
        // Maps a signed byte to 0..255, for example -1 becomes 255.
        return (intVal >= 0) ? intVal : intVal + 256;
    }// read

    public void reset() throws java.io.IOException {
    }// reset

    /**
     * Allocates n bytes and blocks until all n have been consumed, so it always returns n.
     */
    public long skip(long n) throws java.io.IOException {
        byte[] blackHole = new byte[(int) n];
        int nRead = 0;
        int totRead = 0;
        nRead = read(blackHole);
        totRead += nRead;
        for (; totRead < n; totRead += nRead) {
            nRead = read(blackHole, 0, (int) (n - totRead));
        }
        return n;
    }// skip

}// MockedInputStream
