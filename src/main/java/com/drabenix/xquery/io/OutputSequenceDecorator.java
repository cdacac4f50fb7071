/*
 * Wraps another output sequence and forwards its events after adding the decorator's own depth to
 * each depth, so that output made by a nested step lands at the right level inside the target.
 * Document-level events (declarations, doctype, document store and end, node identities) pass
 * through only at depth zero. A nested document is at most reduced to an identify call, and
 * m_avoidSubDocumentIdentify can suppress that too. At depth above zero, typed values are written
 * as text, and m_afterAtomic is the state that links calls: storeTypedValue sets it, while each
 * other content store and setOutputSequence clear it. The target and depth can be swapped at any
 * time through target, setOutputSequence and setDepthDelta, so one instance can be reused.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.parser.semtex.NullOutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.module.custom.RedirectOutputSequence;

public class OutputSequenceDecorator extends AbstractOutputSequence
implements RedirectOutputSequence
{
    /**
     * Receives every forwarded event; target and setOutputSequence replace it, and getNameTable
     * and every store method read it at call time.
     */
    protected OutputSequence m_outputSequence;
    /**
     * Offset added to each incoming depthDelta; for example storeElement with depthDelta 1 on a
     * decorator at depth 2 reaches the target at depth 3. Zero marks document level, which is the
     * only case where document events pass.
     */
    protected int m_depth;
    /**
     * When true, identify and storeDocument calls arriving at a nonzero depth are dropped instead
     * of being forwarded as identify.
     */
    private final boolean m_avoidSubDocumentIdentify;
    /**
     * True right after a typed value flattened to text, so the next adjacent one is joined by a space.
     */
    private boolean m_afterAtomic;
    
    /**
     * Handles naming this class and three of its methods by string and type; the strings are not
     * checked by the compiler, so they must change along with the method names and signatures
     * below.
     */
    public static final ClassInfo CLASS = 
        new ClassInfo(OutputSequenceDecorator.class);
    
    public static final MethodInfo SET_OUTPUT_SEQUENCE = 
        new MethodInfo(
            CLASS, "setOutputSequence", OutputSequence.class, OutputSequence.class);
    public static final MethodInfo SET_DEPTH_DELTA= 
        new MethodInfo(
            CLASS, "setDepthDelta", int.class, void.class);
    public static final MethodInfo NEW_INSTANCE= 
        new MethodInfo(
            CLASS, "newDecoratorInstance", OutputSequenceDecorator.class);

    /**
     * Defaults to forwarding identify for nested documents.
     */
    public OutputSequenceDecorator(OutputSequence outputSequence, int depthDelta)
    {
    	this(outputSequence, depthDelta, false);
    }
    
    public OutputSequenceDecorator(OutputSequence outputSequence, int depthDelta, boolean avoidSubIdentify)
    {
        super();
        // The assert runs only with assertions enabled; it is the only check on the target in the
        // constructor.
        assert (outputSequence != null) : "OutputSequenceDecorator(): outputSequence is null.";
        m_outputSequence = outputSequence;
        m_depth = depthDelta;
        m_avoidSubDocumentIdentify = avoidSubIdentify;
    }

    /**
     * setOutputSequence runs first and clears m_afterAtomic, so no pending space carries over to
     * the new target.
     */
    public void target(OutputSequence outputSequence, int depthDelta)
    throws TLException
	{
		setOutputSequence(outputSequence);
		setDepthDelta(depthDelta);
	}

    public QNameTable getNameTable()
    {
        // The table is taken from the current target, so it changes after retargeting.
        return m_outputSequence.getNameTable();
    }

    /**
     * Passes errors on, so a target such as a temporary file hears of a fatal one.
     */
    public void notify(com.drabenix.util.log.Priority priority, TLException exception)
    throws TLException
    {
        m_outputSequence.notify(priority, exception);
    }

    public void identify(
        CharArrayReference documentURI, PropertyAccessor accessor)
    throws TLException
    {
    	// At depth zero identify is always forwarded; below it, only when
    	// m_avoidSubDocumentIdentify is false.
    	if (m_depth == 0 || !m_avoidSubDocumentIdentify)
    		m_outputSequence.identify(documentURI, accessor);
    }
    
    @Override
    public void identifyNode(UniqueId id) throws TLException
    {
    	// Node identities below top level are dropped without any replacement.
    	if (m_depth == 0)
    		m_outputSequence.identifyNode(id);
    }

    public void storeDocument(
        CharArrayReference documentURI, PropertyAccessor accessor)
    throws TLException
    {
    	// Only a top-level document is stored; a nested one becomes at most an identify call, so
    	// the target never gets storeDocument for a sub-document.
    	if (m_depth == 0)
    		m_outputSequence.storeDocument(documentURI, accessor);
    	else
    	{
    		if (!m_avoidSubDocumentIdentify)
    			m_outputSequence.identify(documentURI, accessor);
    	}
    }

    public void endDocument()
    throws TLException
    {
    	// Like storeDocument, only a top-level document end is passed on.
    	if (m_depth == 0)
    		m_outputSequence.endDocument();
    }

    public void storeNamespace(
            int index,
            CharArrayReference namespacePrefix,
            CharArrayReference nsUri,
            int depthDelta,
            AttributeMarkup markup,
            boolean complete)
    throws TLException
    {
        // The shift changes only the local parameter. Namespaces and attributes leave
        // m_afterAtomic as it is, so they do not break a run of typed values.
        depthDelta += m_depth;
        m_outputSequence.storeNamespace(index, namespacePrefix, nsUri, depthDelta, markup, complete);
    }

    public void storeAttribute(
            int index,
            CharArrayReference namespacePrefix,
            QName attributeQName,
            CharArrayReference attributeValue,
            int depthDelta,
            TypeAnnotation typeAnnotation,
            AttributeMarkup markup,
            boolean complete)
    throws TLException
    {
        depthDelta += m_depth;
        m_outputSequence.storeAttribute(index, namespacePrefix, attributeQName,
        		attributeValue, depthDelta, typeAnnotation, markup, complete);
    }

    public void storeBinary(
        int index, CharArrayReference encodedData,
        byte[] data, int offset, int length, int depthDelta, boolean complete)
    throws TLException
    {
        depthDelta += m_depth;
        // Any content other than a typed value ends a run of typed values, so the flag is cleared
        // before forwarding and no space is added after this item.
        m_afterAtomic = false;
        m_outputSequence.storeBinary(index, encodedData, data, offset, length, depthDelta, complete);
    }

    public void storeCData(
        int index, CharArrayReference charData, int depthDelta, boolean complete)
    throws TLException
    {
        depthDelta += m_depth;
        m_afterAtomic = false;
        m_outputSequence.storeCData(index, charData, depthDelta, complete);
    }

    public void storeComment(
        int index, CharArrayReference comment, int depthDelta, boolean complete)
    throws TLException
    {
        depthDelta += m_depth;
        m_afterAtomic = false;
        m_outputSequence.storeComment(index, comment, depthDelta, complete);
    }

    public void storeElement(
            int index,
            CharArrayReference namespacePrefix,
            QName elementQName,
            int depthDelta,
            ElementAnnotation elementAnnotation,
            boolean complete)
    throws TLException
    {
        depthDelta += m_depth;
        m_afterAtomic = false;
        m_outputSequence.storeElement(index, namespacePrefix, elementQName,
        		depthDelta, elementAnnotation, complete);
    }

    public void storePI(
            int index,
            CharArrayReference target,
            CharArrayReference instruction,
            int depthDelta,
            CharArrayReference data,
            boolean complete)
    throws TLException
    {
        depthDelta += m_depth;
        m_afterAtomic = false;
        m_outputSequence.storePI(index, target, instruction,
        		depthDelta, data, complete);
    }

    public void storeText(
        int index, CharArrayReference text, int depthDelta, boolean complete)
    throws TLException
    {
        depthDelta += m_depth;
        m_afterAtomic = false;
        m_outputSequence.storeText(index, text, depthDelta, complete);
    }

    public void storeWhiteSpace(
        int index, CharArrayReference ws, int depthDelta, boolean complete)
    throws TLException
    {
        depthDelta += m_depth;
        m_afterAtomic = false;
        m_outputSequence.storeWhiteSpace(index, ws, depthDelta, complete);
    }

    public void storeXMLDeclaration(
            int index,
            CharArrayReference version,
            CharArrayReference encoding,
            CharArrayReference standalone,
            CharArrayReference markup)
    throws TLException
    {
    	// Only valid for document output sequence. Filter out sub document
    	// storing. Or when we are target to a catcher sequence, which shouldn't
    	// ever see these.
    	if (m_depth == 0)
    		m_outputSequence.storeXMLDeclaration(index, version, encoding, standalone, markup);
    }

    public void storeDocTypeDeclaration(
            int index,
            CharArrayReference rootElement,
            CharArrayReference publicId,
            CharArrayReference systemId,
            DocTypeMarkup markup,
            boolean complete)
    throws TLException
    {
    	// Only valid for document output sequence. Filter out sub document
    	// storing. Or when we are target to a catcher sequence, which shouldn't
    	// ever see these.
    	if (m_depth == 0)
    		m_outputSequence.storeDocTypeDeclaration(index, rootElement, publicId, systemId, markup, complete);
    }

    public void storeTypedValue(TypedValue typedValue)
    throws TLException
    {
    	// Nested typed values are flattened to completed text at the decorator's own depth, adjacent
    	// ones joined by a space as Store.preText joins them. Only top-level output keeps the typed form.
    	if (m_depth > 0)
    	{
    		// At depth 2, two typed values in a row give text v1 (depth 2, complete), then a space
    		// (depth 2, incomplete), then text v2 (depth 2, complete). Index 0 and the decorator's
    		// own depth are used because no depthDelta arrives with a typed value.
    		if (m_afterAtomic)
    			m_outputSequence.storeText(0, CharArrayReference.SPACE, m_depth, false);
    		m_outputSequence.storeText(0, typedValue, m_depth, true);
    		m_afterAtomic = true;
    	}
    	else
    		m_outputSequence.storeTypedValue(typedValue);
    }

    public void setComplete()
    throws TLException
    {
        // Completion is forwarded at every depth, unlike document end.
        m_outputSequence.setComplete();
    }

    public static OutputSequenceDecorator newDecoratorInstance()
    {
        // Depth zero over NullOutputSequence, so events sent before any retargeting go to
        // NullOutputSequence.
        return new OutputSequenceDecorator(NullOutputSequence.getInstance(), 0);
    }
    
    public final int getDepthDelta()
    {
    	return m_depth;
    }
    
    /**
     * Changing the depth does not reset m_afterAtomic, and it changes which document events are
     * let through from the next call on.
     */
    public final void setDepthDelta(int depthDelta)
    {
    	m_depth = depthDelta;
    }
    
    public final OutputSequence getWrapped()
    {
        return m_outputSequence;
    }

    /**
     * Returns the decorator itself, not the old target, so callers keep writing through the depth
     * shift; getWrapped gives the current target.
     */
    public OutputSequence setOutputSequence(OutputSequence outputSequence)
    {
        m_outputSequence = outputSequence;
        m_afterAtomic = false;
        return this;
    }
}
