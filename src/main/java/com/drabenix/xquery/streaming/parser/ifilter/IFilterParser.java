/*
 * Extracts plain text from a document through a native filter library and feeds it into the
 * PlainTextParser machinery. parse creates a native object, ensures the document size is known by
 * spooling the input to a temporary file if needed, initializes the native side and runs doParse.
 * readStream, reached through IFilterParserNative.readStream, serves raw bytes from m_inputStream,
 * while read, skip and seek pull extracted characters out by handle. I/O errors in readStream are
 * kept in m_ioException for read and skip to rethrow; the native object and any temporary file are
 * released when parse ends.
 */
package com.drabenix.xquery.streaming.parser.ifilter;

import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.io.NativeReader;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.streaming.parser.StreamingParserOptions;
import com.drabenix.xquery.streaming.parser.text.DefaultTextModel;
import com.drabenix.xquery.streaming.parser.text.PlainTextParser;
import com.drabenix.xquery.streaming.parser.text.TextModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IFilterParser extends PlainTextParser {
    private InputStream         m_inputStream;
    /**
     * Native object handle; 0 means none exists.
     */
    private long                m_handle;
    private CharArrayReference  m_contentType;
    private IFilterParserNative m_IFilterParserNative = new IFilterParserNative(this);
    private IOException         m_ioException;
    /**
     * Set when initialization reports the permission-denied code; readStream then returns -1 and
     * doParse is not run.
     */
    private boolean             m_skipParsing;
    private char[]              m_skip;
    private IFilterTextModel    m_ifilterTextModel;

    private static final String PERMISSION_DENIED_CODE = com.drabenix.xquery.streaming.parser.ifilter.NativeIFilterException.ifilterAccessError().getCode();

    public IFilterParser(CharArrayReference contentType) {
        m_contentType = contentType == null ? null : contentType.copy(true);
    }

    protected boolean doExtendedProfiling(QueryRuntime runtime) {
        return false;
    }

    /**
     * m_streamPos moves past the previous chunk before m_read takes the new count, so m_streamPos
     * stays the stream offset of the buffer's first char. A native count of 0 is reported as end
     * of data (-1).
     */
    protected int read(char[] buffer) throws IOException {
        try {
            int n = IFilterParserNative.readNative(m_handle, buffer, buffer.length);
            if (m_ioException != null) {
                throw m_ioException;
            }
            m_streamPos += m_read;
            m_read = n;
            return n == 0 ? -1 : n;
        } catch (TLException e) {
            throw new TLIOException(e);
        }
    }

    /**
     * Returns how many chars were consumed, fewer than n if the data ends first; positions are
     * updated as in read.
     */
    protected long skip(long n) throws IOException {
        if (m_skip == null) {
            m_skip = new char[2048];
        }
        int read = 0;
        long skipped = 0;
        // Reads into a scratch buffer of at most 2048 chars per call until n chars are skipped.
        // The loop stops on a negative return, and a 0 return means end of data.
        while (read >= 0 && n > 0) {
            try {
                read = IFilterParserNative.readNative(m_handle, m_skip, (int)Math.min(m_skip.length, n));
                m_streamPos += m_read;
                m_read = read;
                if (m_ioException != null) {
                    throw m_ioException;
                }
            } catch (TLException e) {
                throw new TLIOException(e);
            }
            if (read == 0) {
                break;
            }
            skipped += read;
            n -= read;
        }
        return skipped;
    }

    /* Wrap the text model with an IFilterTextModel. */ 
    protected void using(TextModel textModel) {
        super.using(m_ifilterTextModel = new IFilterTextModel(textModel));
    }

    protected void applyOptions(DefaultTextModel textModel) {
        textModel.breakAtTerminatedLines();
    }

    /**
     * Walks forward chunk by chunk from the model's last known chunk until one reaches past
     * offset. A chunk held in the buffer is stepped over in place, otherwise it is skipped through
     * the native stream. The next length is the short at j + 1, plus 2; when the buffer runs out,
     * read refills it and the walk resumes at its start, stopping if no data is left. Example:
     * chunk at 100 of length 10 and offset 125 step to 110, then 120; if the short there is 8, 120
     * + 10 is not below 125, so chunk 120 is chosen.
     */
    protected int seek(CharArraySequence sequence, int offset) throws IOException {
        assert offset >= m_streamPos : "Only forward iteration is expected.";
        int lastSuccessfulOffset = m_ifilterTextModel.getChunkOffset();
        int length = m_ifilterTextModel.getChunkLength();
        /* i: index into the IFilter stream
           j: index into the chars array */
        int i = lastSuccessfulOffset - m_streamPos;
        int j = sequence.getOffset() + i;
        char[] chars = sequence.getArray();
        // Chars in the buffer from the current chunk onward.
        int size = m_read - i;
        while (lastSuccessfulOffset + length < offset) {
            int s;
            if (size < length) {
                s = (int)skip(length);
                assert s == length : "We're assuming no partial skips, and we know our chunk exists...";
            } else {
                s = length;
            }
            lastSuccessfulOffset += s;
            size -= s;
            j += s;
            if (length > 0 && size > 0) {
                length = NativeReader.readShort(chars, j + 1) + 2;
            } else {
                int read = read(sequence);
                if (read <= 0) {
                    break;
                }
                chars = sequence.getArray();
                j = sequence.getOffset();
                length = NativeReader.readShort(chars, j + 1) + 2;
                size = read;
            }
        }
        // Leaves the sequence at the chosen chunk and tells the model where that chunk and the
        // target offset lie.
        sequence.reposition(j, size);
        m_ifilterTextModel.position(lastSuccessfulOffset, offset);
        return m_streamPos;
    }

    /**
     * The handle is zeroed even if deletion throws, so a second call does nothing.
     */
    public void deleteNativeObject() throws TLException {
        if (m_handle != 0) {
            try {
                IFilterParserNative.deleteCFilterParserObjectNative(m_handle);
            } finally {
                m_handle = 0;
            }
        }
    }

    /**
     * Returns -1 when parsing is skipped or the read fails; the failure is kept for read or skip
     * to rethrow rather than thrown here.
     */
    public int readStream(byte[] buffer) {
        int read = -1;
        if (!m_skipParsing) {
            try {
                read = m_inputStream.read(buffer);
            } catch (IOException e) {
                m_ioException = e;
            }
        }
        return read;
    }

    public final void parse(QueryRuntime runtime, CharArrayReference url, OutputSequence result,
                            InputStream inputStream, PropertyAccessor propertyAccessor,
                            StreamingParserOptions options) throws IOException, TLException {
        // profile returns the stream used from here on.
        inputStream = profile(runtime, propertyAccessor, inputStream);
        begin(runtime, result, url, propertyAccessor);
        m_handle = IFilterParserNative.createCFilterParserObjectNative();
        m_inputStream = inputStream;
        /* The temporary file needs to live for the lifetime of this method. */
        File ifilterDL = null;
        try {
            XSInteger documentSize = new XSInteger();
            if (propertyAccessor != null) {
                propertyAccessor.getProperty(documentSize, InputSequenceProperties.DOCUMENT_SIZE);
            }
            /* Without a known document size, copy the stream to a temporary file. */
            if (documentSize.isEmpty()) {
                (ifilterDL = File.createTempFile("chunkitdl_", ".tlt")).deleteOnExit();
                OutputStream tmpStream = null;
                // The whole input is copied in 4096-byte blocks; the file length becomes the
                // document size and m_inputStream switches to the file, while inputStream still
                // refers to the original.
                byte[] b = new byte[4096];
                try {
                    tmpStream = new FileOutputStream(ifilterDL);
                    for (int n = inputStream.read(b); n > 0; n = inputStream.read(b)) {
                        tmpStream.write(b, 0, n);
                    }
                } finally {
                    if (tmpStream != null) {
                        tmpStream.close();
                        tmpStream = null;
                    }
                }
                documentSize.attachLong(ifilterDL.length());
                m_inputStream = new FileInputStream(ifilterDL);
            }
            try {
                m_IFilterParserNative.initNative(m_handle, m_contentType.toString(), documentSize.getLongValue());
            } catch(NativeIFilterException e) {
                /* Documents that cannot be accessed are skipped instead of parsed. */
                if (e.getCode().equals(PERMISSION_DENIED_CODE)) {
                    m_skipParsing = true;
                } else {
                    throw e;
                }
            }
            if (!m_skipParsing) {
                doParse(runtime, result, inputStream, url, propertyAccessor, options);
            }
        } finally {
            try {
                // Nested finally blocks make the temporary file get deleted even if freeing the
                // native object throws; only the stream opened on that file is closed, never the
                // caller's.
                deleteNativeObject();
            } finally {
                if (ifilterDL != null) {
                    try {
                        if (m_inputStream != inputStream)
                            m_inputStream.close();
                    } finally {
                        ifilterDL.delete();
                    }
                }
            }
        }
    }

    /**
     * Reports PDF whatever content type the constructor was given.
     */
    public CharArrayReference getContentType() {
        return ContentType.APPLICATION_PDF;
    }
}
