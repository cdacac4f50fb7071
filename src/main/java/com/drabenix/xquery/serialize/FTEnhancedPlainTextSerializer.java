/*
 * Reduces a document to plain text by passing only text and CDATA found at depth 3 to the base
 * serializer and discarding comments and processing instructions. Each no-namespace p element
 * after the first adds two line separators. Every chunk is passed with node id 1 and depth 0.
 */
package com.drabenix.xquery.serialize;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xquery.QueryRuntime;

public class FTEnhancedPlainTextSerializer
    extends Serializer
{
    /**
     * Looked up once from the runtime's name table and compared with ==, so a p element matches
     * only if it carries this same QName instance.
     */
    private final QName paragraphName;
    /**
     * Set at the first p and never cleared.
     */
    private boolean m_hasParagraphBeenRendered;
    /**
     * Two copies of the platform line separator, which makes one blank line.
     */
    private static final CharArrayReference BREAK;
    
    static {
        final UnsyncStringBuffer uss = new UnsyncStringBuffer();
        final String systemDependentNewline = System.getProperty("line.separator");
        uss.append(systemDependentNewline);
        uss.append(systemDependentNewline);
        BREAK = uss;
    }
    
    public FTEnhancedPlainTextSerializer(final QueryRuntime runtime) {
        this.paragraphName = runtime.getNameTable().get(null, "p");
    }
    
    /**
     * Elements write nothing of their own; only p can add the separator.
     */
    @Override
    public void storeElement(final int nodeId, final CharArrayReference prefix, final QName name, final int depth, final ElementAnnotation annotation, final boolean isEmpty) throws TLException {
        // Every paragraph after the first is preceded by a blank line.
        if (name == this.paragraphName) {
            if (this.m_hasParagraphBeenRendered) {
                super.storeText(1, FTEnhancedPlainTextSerializer.BREAK, 0, false);
            }
            else {
                this.m_hasParagraphBeenRendered = true;
            }
        }
    }
    
    /**
     * Ignored, like storePI: nothing reaches the base serializer.
     */
    @Override
    public void storeComment(final int nodeId, final CharArrayReference data, final int depth, final boolean complete) throws TLException {
    }
    
    @Override
    public void storePI(final int nodeId, final CharArrayReference target, final CharArrayReference data, final int depth, final CharArrayReference separator, final boolean complete) throws TLException {
    }
    
    @Override
    public void storeText(final int nodeId, final CharArrayReference data, final int depth, final boolean complete) throws TLException {
        // Text at any other depth is dropped entirely.
        if (depth == 3) {
            // complete is always sent as false, whatever the caller passed.
            super.storeText(1, data, 0, false);
        }
    }
    
    @Override
    public void storeCData(final int nodeId, final CharArrayReference data, final int depth, final boolean complete) throws TLException {
        // CDATA content is handled exactly like text, under the same depth filter.
        this.storeText(nodeId, data, depth, complete);
    }
    
    @Override
    public void endDocument() throws TLException {
        // An empty chunk with complete set to true; no other call in this class marks the text as
        // finished.
        super.storeText(1, CharArrayReference.NULL_REFERENCE, 0, true);
    }
}
