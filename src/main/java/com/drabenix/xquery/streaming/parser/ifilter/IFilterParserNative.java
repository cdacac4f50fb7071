/*
 * Bridges IFilterParser to a native library: loads it once for the class, exposes the native calls
 * through public static wrappers over protected Impl methods, and forwards readStream to its
 * owning parser after checking for interruption.
 */
package com.drabenix.xquery.streaming.parser.ifilter;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.QueryTerminatedException;

public class IFilterParserNative {
    private static boolean  isLoaded;
         IFilterParser      m_filterParser;

    static {
        // On macOS the library is loaded from java.library.path taken as a single directory;
        // elsewhere by name through the normal search. Any Error, such as UnsatisfiedLinkError,
        // leaves isLoaded false instead of failing class loading.
        isLoaded = false;
        try {
            String osName = System.getProperty("os.name").toLowerCase();
            if (osName.indexOf("mac") >= 0) {
                System.load(System.getProperty("java.library.path") + "/libtlifilter.dylib");
            } else {
                System.loadLibrary("tlifilter");
            }
            isLoaded = true;
        } catch (Error e) {}
    }

    public IFilterParserNative(IFilterParser filterParser) {
        m_filterParser = filterParser;
    }

    public static boolean isLoaded() {
        return isLoaded;
    }

    /**
     * An interrupted thread ends the query with QueryTerminatedException before any bytes are
     * requested; isInterrupted leaves the interrupt flag set.
     */
    public int readStream(byte[] buffer) {
        if (Thread.currentThread().isInterrupted()) {
            throw new QueryTerminatedException();
        }
        return m_filterParser.readStream(buffer);
    }

    protected static long createCFilterParserObjectNativeImpl() throws TLException {
        return createCFilterParserObject();
    }

    protected static void deleteCFilterParserObjectNativeImpl(long handle) throws TLException {
        deleteCFilterParserObject(handle);
    }

    protected static int readNativeImpl(long handle, char[] buffer, int size) throws TLException {
        return read(handle, buffer, size);
    }

    /**
     * Unlike the static Impl methods, this is an instance method, so a subclass can override it.
     */
    protected void initNativeImpl(long handle, String contentType, long size) throws TLException {
        init(handle, contentType, size);
    }

    public static long createCFilterParserObjectNative() throws TLException {
        return createCFilterParserObjectNativeImpl();
    }

    public static void deleteCFilterParserObjectNative(long handle) throws TLException {
        deleteCFilterParserObjectNativeImpl(handle);
    }

    public static int readNative(long handle, char[] buffer, int size) throws TLException {
        return readNativeImpl(handle, buffer, size);
    }

    public void initNative(long handle, String contentType, long size) throws TLException {
        initNativeImpl(handle, contentType, size);
    }

    static void unsupportedError() throws TLException {
        throw new TLException(new Exception("Unsupported feature on Unix platform"));
    }

    private static native long createCFilterParserObject() throws TLException;

    private static native void deleteCFilterParserObject(long handle) throws TLException;

    private static native int read(long handle, char[] buffer, int size) throws TLException;

    /**
     * The only non-static native method, so the native side receives this object along with the
     * handle.
     */
    private native void init(long handle, String contentType, long length) throws TLException;
}
