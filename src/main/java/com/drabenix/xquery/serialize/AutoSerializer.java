package com.drabenix.xquery.serialize;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Strings;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;

import java.util.HashMap;
import java.util.Map;

public class AutoSerializer extends Serializer
    {
    private final QueryRuntime m_queryRuntime;
    private Map<CharArrayReference,Serializer> m_serializers;
    private Serializer m_serializer;
    private OutputSequence m_target;
    
    public AutoSerializer(QueryRuntime queryRuntime)
        {
        m_queryRuntime = queryRuntime;
        m_serializer = this;
        }

    @Override
    public void target(OutputSequence targetSequence, int depthDelta) throws TLException
        {
        // The sink each document's serializer writes to; a serializer's own wrapped sequence
        // may be its private writer.
        m_target = targetSequence;
        super.target(targetSequence, depthDelta);
        }
    
    @Override
    public void storeDocument(CharArrayReference documentURI, PropertyAccessor accessor) throws TLException
        {
        SerializerFactory factory = null;        
        CharArrayReference contentType = null;
        if (documentURI != null)
            {
            // lastIndexOf returns -1 when absent, so with no slash the file name starts at 0; e.g.
            // "a/b.csv" gives 2, dot 3, extension from 4.
            int startOfFileName = Strings.lastIndexOf(documentURI, '/') + 1;
            int dot = Strings.lastIndexOf(documentURI, '.');
            int startOfExtension = dot + 1;
            // A dot inside a directory name, as in "a.b/c", gives no extension because it lies
            // before the file name.
            if (startOfExtension > startOfFileName)
                // there is a dot
                {
                // extract the extension
                CharArrayReference extension = CharArrayReference.NULL_REFERENCE;
                try
                    {
                    extension = documentURI.getSubSequence(startOfExtension, documentURI.length());
                    contentType = ContentType.getContentType(extension);
                    factory = SerializerFactory.getInstance(contentType);
                    }
                finally
                    {
                    // Released in finally because the extension is a sub-sequence that must be
                    // freed even if the content type lookup throws.
                    extension.release();
                    }
                }
            }
        
        if (factory != null)
            {
            // we can use a multiplexing serializer
            Serializer serializer;
            if (m_serializers == null)
                // there are no serializers at all so far
                {
                m_serializers = new HashMap<CharArrayReference, Serializer>();
                
                // create and store...
                serializer = factory.newSerializer(m_queryRuntime, contentType);
                // The content type is the map key, so one serializer per type is reused across
                // documents.
                m_serializers.put(contentType, serializer);
                }
            else
                {                
                // retrieve...
                serializer = m_serializers.get(contentType);
                if (serializer == null)
                    // ... or create and store
                    {
                    serializer = factory.newSerializer(m_queryRuntime, contentType);
                    m_serializers.put(contentType, serializer);
                    }
                }

            if (serializer != null)
                {
                // The new serializer writes to the original target, then this object forwards to
                // it from depth 0.
                serializer.target(m_target, m_depth);
                super.target(serializer, 0);
                // Remembered so the next document or endDocument can restore the wrapped target.
                m_serializer = serializer; // our new best guess...
                }
            else if (m_serializer != this)
                {
                // back to default
                super.target(m_target, 0);
                m_serializer = this;
                }
            }
        else
            // back to the default
            {
            // No recognised extension: reconnect directly to the wrapped output and serialize this
            // document itself.
            super.target(m_target, m_depth);
            m_serializer = this;
            }
        // The document and its properties (e.g. has-column-headers) go on to the serializer picked.
        super.storeDocument(documentURI, accessor);
        }
    
    @Override
    public void endDocument() throws TLException
        {
        super.endDocument();
        // After each document the output is pointed back at the wrapped target so the next
        // storeDocument starts from a known state.
        super.target(m_target, m_depth);
        }
    }
