/*
 * Wraps an HTTP entity so that writing its content reports upload progress. writeTo wraps the
 * output in ProgressOutputStream, which counts bytes and calls the listener after every write with
 * a percentage of the known length, or -1 when the length is unknown. A length of -1 given to the
 * constructor is replaced at the first write by the wrapped entity's own length.
 */
package com.privilia.mobile.android.zerodrive.sync;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Wrapper for reporting progress of http content upload.
 */
public class ProgressHttpEntity extends HttpEntityWrapper {

    private final ProgressListener listener;

    private long contentLength = -1;

    public ProgressHttpEntity(HttpEntity entity, long length, ProgressListener l) {
        super(entity);
        listener = l;
        contentLength = length;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        if(contentLength == -1) {
            contentLength = getContentLength();
        }
        OutputStream target;
        // A stream that already reports progress is reused, so nested wrappers don't count the
        // same bytes twice.
        if(out instanceof ProgressOutputStream) {
            target = out;
        } else {
            target = new ProgressOutputStream(out, listener, contentLength);
        }
        wrappedEntity.writeTo(target);
    }

    static class ProgressOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long totalLength;
        private long bytesWritten;

        ProgressOutputStream(OutputStream out, ProgressListener l, long length) {
            super(out);
            listener = l;
            bytesWritten = 0;
            totalLength = length;
        }

        private float computeProgress() {
            if(totalLength == -1) {
                return -1;
            }
            // For example, 2,500 of 10,000 bytes gives 25.0; the float cast keeps the ratio from
            // truncating to 0.
            return ((float) bytesWritten / totalLength) * 100;
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            bytesWritten += 1;
            // The listener is called on every write, even a single byte, so a slow listener slows
            // the upload.
            listener.onProgress(computeProgress());
        }

        @Override
        public void write(byte[] b) throws IOException {
            out.write(b);
            bytesWritten += b.length;
            listener.onProgress(computeProgress());
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            bytesWritten += len;
            listener.onProgress(computeProgress());
        }
    }

    public interface ProgressListener {
        void onProgress(float progress);
    }

}
