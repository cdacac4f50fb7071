/*
 * Wraps a stream and records whether it has reached end of stream. If it is closed before that
 * point, it invalidates itself through a subclass hook. Every read overload marks the stream
 * exhausted when the delegate returns a negative count, and markExhausted sets the same flag
 * directly.
 */
package com.drabenix.xquery.cache;

import com.drabenix.util.io.DelegatingInputStream;

import java.io.IOException;
import java.io.InputStream;

public abstract class CacheInputStream extends DelegatingInputStream {

    /**
     * Set by any read that returns a negative result, or by markExhausted. It is never cleared
     * again.
     */
    private boolean m_isExhausted;
    /**
     * Set by invalidate(), whether invalidate() was called directly or triggered by close().
     */
    private boolean m_isInvalidated;

    //----------------------------------------------------------------------------

    protected CacheInputStream(InputStream istream) {
        super(istream);
    }

    //----------------------------------------------------------------------------

    public int read() throws IOException {
        final int result = super.read();

        if (result < 0) {
            m_isExhausted = true;
        }

        return result;
    }

    public int read(byte[] b) throws IOException {
        final int result = super.read(b);

        if (result < 0) {
            m_isExhausted = true;
        }

        return result;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        final int result = super.read(b, off, len);

        if (result < 0) {
            m_isExhausted = true;
        }

        return result;
    }

    //----------------------------------------------------------------------------

    public void close() throws IOException {
        try {
            super.close();
        } finally {
            // Runs in finally, so an early close invalidates the stream even when the delegate's
            // close throws.
            if (!m_isExhausted) {
                invalidate();
            }
        }
    }

    //----------------------------------------------------------------------------

    public final boolean isInvalidated() {
        return m_isInvalidated;
    }

    //----------------------------------------------------------------------------

    public final void invalidate() {
        // The flag is set before invalidateImpl runs, so the flag is already true even if the hook
        // throws. invalidateImpl runs on every call, including repeated ones.
        m_isInvalidated = true;
        invalidateImpl();
    }

    //----------------------------------------------------------------------------

    public final void markExhausted() {
        // Lets a caller that knows the content is complete avoid invalidation on close without
        // reading the stream to its end.
        m_isExhausted = true;
    }

    //----------------------------------------------------------------------------

    protected abstract void invalidateImpl();

}
