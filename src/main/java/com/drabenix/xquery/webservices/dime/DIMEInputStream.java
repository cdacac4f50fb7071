/*
 * Copies exactly length bytes from a source stream into a temporary file during construction, then
 * serves every read, skip and available call from a FileInputStream opened on that file. Because
 * the copy is complete before the constructor returns, the source can be consumed by other code
 * afterwards while this data is read later. Closing the stream closes the file reader and deletes
 * the temporary file.
 */
package com.drabenix.xquery.webservices.dime;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DIMEInputStream extends InputStream {
    
    /**
     * Opened on m_tmpFile at the end of writeDataToTempFile; each InputStream override delegates
     * to it.
     */
    private FileInputStream m_inputStream;

    private File m_tmpFile;

//===========================================================================================================================
// Constants
//===========================================================================================================================
    
    private static final int MAX_BUFFER_SIZE = 4096;
    

//===========================================================================================================================
// Constructors
//===========================================================================================================================

    public DIMEInputStream(byte[] b) throws IOException {
            
        // The array length is the copy length, so the whole array is buffered into the temp file.
        this(new ByteArrayInputStream(b), b.length);
        
    } // DIMEInputStream()

    public DIMEInputStream(InputStream inputStream, long length) throws IOException {

        assert inputStream != null : "DIMEInputStream::DIMEInputStream(): inputStream is null.";

        assert length >= 0 : "DIMEInputStream::DIMEInputStream(): length is negative.";

        // deleteOnExit removes the file at JVM exit if close is never called; close deletes it
        // sooner.
        File tmpfile = File.createTempFile("tig", "dime");
        tmpfile.deleteOnExit();
        m_tmpFile = tmpfile;

        writeDataToTempFile(inputStream, tmpfile, length);

    } // DIMEInputStream()


//===========================================================================================================================
// Methods
//===========================================================================================================================

    @Override
    public int available() throws IOException {
        return m_inputStream.available();
    }

    @Override
    public void close() throws IOException {
        m_inputStream.close();
        // The reader is closed first so the file is no longer held open when it is deleted.
        m_tmpFile.delete();
    }

    @Override
    public long skip(long n) throws IOException {
        return m_inputStream.skip(n);
    }

    @Override
    public int read() throws IOException {
        return m_inputStream.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return m_inputStream.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return m_inputStream.read(b, off, len);
    }

    private void writeDataToTempFile(InputStream dataInputStream, File tmpfile, long length) throws IOException {

        FileOutputStream outputStream = new FileOutputStream(tmpfile);
        byte b[] = new byte[MAX_BUFFER_SIZE];
        int offset = 0;
        int limit  = 0;
           
        // Each pass requests the smaller of MAX_BUFFER_SIZE and the remaining count, then advances
        // i by the bytes actually read. For length 10000, full reads request 4096, 4096 and 1808.
        // A source that ends early raises EOFException.
        for (long i=0; i < length; i+=limit) {
            if ((limit = dataInputStream.read(b, offset, (int) ((length - i > MAX_BUFFER_SIZE) ? MAX_BUFFER_SIZE : length - i))) == -1) {
              throw new EOFException();
            }
            outputStream.write(b, offset, limit);
        }
           
        outputStream.close();

        b = null;

        m_inputStream = new FileInputStream(tmpfile);

    } // writeDataToTempFile()

} // DIMEInputStream
