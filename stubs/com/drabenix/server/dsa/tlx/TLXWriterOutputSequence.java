// Stand-in for the database server's writer of the native document format (host program, not
// available here): the stand-in store keeps a document as XML text (binary content raw).
package com.drabenix.server.dsa.tlx;

import com.drabenix.error.TLException;
import com.drabenix.server.collections.Statistics;
import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;

/**
 * Writes the document it receives into an open field file, which it closes when the sequence
 * completes.
 */
public class TLXWriterOutputSequence extends DelegatingOutputSequence implements NodeOutputSequence
{
    private final NativeFieldFile m_fieldFile;

    /**
     * @param dataModelVersion  version of the native format; unused, the stand-in writes text
     * @param isLittleEndian    byte order of the native format; unused, the stand-in writes text
     * @param fieldFile         the file, open for writing
     * @param statistics        the collection's statistics; unused by the stand-in
     * @param metaData          the document's metadata; unused by the stand-in
     */
    public TLXWriterOutputSequence(int dataModelVersion, boolean isLittleEndian, NativeFieldFile fieldFile,
                                   Statistics statistics, MetaData metaData)
    {
        super(OutputSequenceSerializer.newInstanceUTF8(fieldFile.getOutputStream()));
        m_fieldFile = fieldFile;
    }

    public void setComplete() throws TLException
    {
        try
        {
            super.setComplete();
        }
        finally
        {
            m_fieldFile.close();
        }
    }
}
