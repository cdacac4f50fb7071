/*
 * Output sequence that collects binary content and decodes it into text with a named character
 * encoding. Each storeBinary call appends its bytes to an in-memory buffer. On the call that marks
 * the value finished, every byte gathered since the last reset is decoded, and the text is
 * attached to the XSString given at construction, which getString returns. reset empties both the
 * text and the byte buffer, and it is needed between values because finishing does not clear the
 * bytes.
 */
package com.drabenix.xquery.dynamic.binary;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.io.QueryIOException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

//--------------------------------------
// class CharEncoderSequence
//--------------------------------------
public class CharEncoderSequence extends AbstractOutputSequence
{
    /**
     * Result supplied by the caller that receives the decoded text; getString hands back this same
     * object.
     */
    protected final          XSString              m_string;
    /**
     * Holds every byte since the last reset, across all chunks.
     */
    protected final ByteArrayOutputStream m_output;
    protected final String                m_encoding;

    //--------------------------------------
    // CharEncoderSequence
    //--------------------------------------
    public CharEncoderSequence(XSString result, String encoding)
    {
        assert result   != null : "CharEncoderSequence(): result is null.";
        assert encoding != null : "CharEncoderSequence(): encoding is null.";

        m_string   = result;
        m_output   = new ByteArrayOutputStream();
        m_encoding = encoding;
    }//CharEncoderSequence

    //--------------------------------------
    // getNameTable
    //--------------------------------------
    public final QNameTable getNameTable()
    {
        // No name table is offered; this sequence only takes binary content.
        return null;
    }

    //--------------------------------------
    // storeBinary
    //--------------------------------------
    public void storeBinary(int                nodeId,
                            CharArrayReference contentType,
                            byte[]             buffer,
                            int                offset,
                            int                length,
                            int                depth,
                            boolean            isFinished)
        throws TLException
    {
        // Bytes are always buffered first, so a value split across calls is decoded in one piece
        // once the last chunk arrives.
        m_output.write(buffer, offset, length);
        if (isFinished)
        {
            try
            {
                ByteArrayInputStream input  = new ByteArrayInputStream(m_output.toByteArray());
                // The encoding name goes to the JDK reader, which throws
                // UnsupportedEncodingException here for a name it does not know.
                InputStreamReader    reader = new InputStreamReader(input, m_encoding);
                char []            array  = new char[512];
                UnsyncStringBuffer string = new UnsyncStringBuffer();
                // Reads blocks of up to 512 chars until the reader returns -1; for example, 1200
                // decoded chars might come back as 512, 512 and 176, followed by -1.
                int                len    = reader.read(array);

                while (len >= 0)
                {
                    string.append(array, 0, len);
                    len = reader.read(array);
                }
                m_string.attach(string);
            }
            catch (UnsupportedEncodingException e)
            {
                // This catch comes before the IOException one because UnsupportedEncodingException
                // is a subclass, so the error still carries the encoding name.
                throw QueryIOException.unsupportedEncoding(e, m_encoding);
            }
            catch (IOException e)
            {
                throw QueryIOException.binaryIOException(e);
            }
        }
    }//storeBinary

    //--------------------------------------
    // getString
    //--------------------------------------
    public final XSString getString()
    {
        return m_string;
    }//getString

    //--------------------------------------
    // reset
    //--------------------------------------
    public final void reset()
    {
        // Clears the text and the bytes so the next value starts empty.
        m_string.makeEmpty();
        m_output.reset();
    }//reset
}//class CharEncoderSequence
