/*
 * A multipart HTTP entity that reports progress while it is written out. Each constructor matches
 * a base-class constructor and also stores the listener. writeTo hands the base entity a
 * CountingOutputStream, so every block the entity writes updates the listener with the bytes sent
 * so far.
 */
package ru.selnetec.speedtest;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class CustomMultiPartEntity extends MultipartEntity {

    private final IProgressListener listener;

    public CustomMultiPartEntity(final IProgressListener listener) {
        super();
        this.listener = listener;
    }

    public CustomMultiPartEntity(final HttpMultipartMode mode, final IProgressListener listener) {
        super(mode);
        this.listener = listener;
    }

    public CustomMultiPartEntity(HttpMultipartMode mode, final String boundary, final Charset charset, final IProgressListener listener) {
        super(mode, boundary, charset);
        this.listener = listener;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        // A new counter is created on each call, so the reported total starts from zero every time
        // the entity is written.
        super.writeTo(new CountingOutputStream(outstream, this.listener));
    }

}
