/*
 * Passes reads through to the wrapped stream but records whether any read threw an IOException, so
 * gotReadError can report it afterwards even if the stream's consumer swallowed the exception.
 */
package com.calmevia.FireDrill.provider;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapDecoderFilter extends FilterInputStream {
    /**
     * Set on the first failed read and never reset.
     */
    private boolean mGotReadError;

    public BitmapDecoderFilter(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        try {
            return super.read();
        } catch (IOException e) {
            mGotReadError = true;
            throw e;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        try {
            return super.read(buffer, offset, count);
        } catch (IOException e) {
            mGotReadError = true;
            throw e;
        }
    }

    public boolean gotReadError() {
        return mGotReadError;
    }
}
