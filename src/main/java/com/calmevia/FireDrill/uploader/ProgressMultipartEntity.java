/*
 * Builds a multipart HTTP body that reports upload progress. writeTo wraps the destination stream
 * in a ProgressOutputStream, which forwards every write unchanged and then tells the listener the
 * running total of bytes written.
 */
package com.calmevia.FireDrill.uploader;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultipartEntity extends MultipartEntity {
    private final ProgressListener mListener;
    
    public static interface ProgressListener {
        /**
         * num is the total written so far, not the size of the last chunk; it is called on the
         * writing thread.
         */
        void transferred(long num);
    }

    public ProgressMultipartEntity(ProgressListener listener) {
        super();
        mListener = listener;
    }

    public static class ProgressOutputStream extends FilterOutputStream {
        private final ProgressListener mListener;
        /**
         * Cumulative and never reset, but writeTo makes a new stream on each call, so each
         * write-out counts from 0. Example: writes of 1024 and then 500 bytes report 1024, then
         * 1524.
         */
        private long mTransferred;
        
        public ProgressOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            mListener = listener;
            mTransferred = 0;
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            // Forwards the whole range in one call. The count and the callback come only after the
            // write returns, so a write that throws is not counted.
            out.write(buffer, offset, length);
            mTransferred += length;
            mListener.transferred(mTransferred);
        }

        @Override
        public void write(byte[] buffer) throws IOException {
            out.write(buffer);
            mTransferred += buffer.length;
            mListener.transferred(mTransferred);
        }

        @Override
        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            mTransferred++;
            mListener.transferred(mTransferred);
        }
        
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        super.writeTo(new ProgressOutputStream(outstream, mListener));
    }
}
