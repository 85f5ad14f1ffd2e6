/*
 * Wraps an output stream and, after each block write passes through, reports the running total of
 * bytes written so far to a progress listener.
 */
package ru.selnetec.speedtest;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends FilterOutputStream {

    private final IProgressListener listener;
    private long transferred;

    public CountingOutputStream(final OutputStream out, final IProgressListener listener) {
        super(out);
        this.listener = listener;
        this.transferred = 0;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        // The total accumulates across calls, so writes of 100 and then 50 bytes report 100 and
        // then 150.
        this.transferred += len;
        this.listener.transferred(this.transferred);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }
}
