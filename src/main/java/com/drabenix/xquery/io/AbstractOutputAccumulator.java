package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.types.TypedValue;

/**
 * This implementation of <code>OutputSequence</code> accumulates
 * the XML text after each complete fragment.
 * Subclasses typically send the data somewhere.
 */
public abstract class AbstractOutputAccumulator
	extends OutputSequenceSerializer
{
	protected AbstractOutputAccumulator()
	{
		// The serializer writes into an in-memory buffer with no outer target, so all text builds
		// up here until accumulate() receives it.
		super(null, new UnsyncStringBuffer());
		// Results are delivered one per call, so no separator space is inserted between them.
		super.noSpacesBetweenResults();
	}
	
	/**
	 * This field is initialized after the super constructor runs and takes the same buffer as
	 * m_writer.
	 */
	private final UnsyncStringBuffer m_unsyncStringBuffer =
		(UnsyncStringBuffer) m_writer;
	/**
	 * Stays false until the first item arrives, so the first check passes nothing and the first
	 * result is never an empty string.
	 */
	private boolean m_isInResult = false;
	private boolean m_lastWasComplete = true;
	private boolean m_isInDocument = false;
	
	/**
	 * This method is called with the serialized text of each
	 * completed result, before the string buffer is cleared.
	 * Subclasses should implement this to do whatever is
	 * appropriate with the accumulated string.
	 */
	protected abstract void accumulate(String data) throws TLException;

	/**
	 * @see com.drabenix.xml.io.AbstractOutputSequence#storeDocument(com.drabenix.util.CharArrayReference)
	 */
	public void storeDocument(CharArrayReference documentURI) throws TLException
	{
		m_isInDocument = true;
		m_lastWasComplete = true;
		checkAndAccumulate();
	}

	public void storeAttribute(int nodeId, CharArrayReference prefix, QName expandedName, CharArrayReference value, int depth, TypeAnnotation xsiInfo, AttributeMarkup markup, boolean complete) throws TLException
	{
		// A depth of 0 marks the first part of a new item. Flushing only after a completed item
		// keeps one item's pieces together.
		if(m_lastWasComplete && depth == 0) checkAndAccumulate();
		super.storeAttribute(nodeId, prefix, expandedName, value, depth, xsiInfo, markup, complete);
		m_lastWasComplete = complete;
	}


	public final void storeBinary(int nodeId, CharArrayReference contentType, byte[] data, int offset, int length, int depth, boolean complete)
	{
		throw(new UnsupportedOperationException());
	}
	
	public void storeCData(int nodeId, CharArrayReference data, int depth, boolean complete)
		throws TLException
	{
		if(m_lastWasComplete && !m_isInDocument && depth == 0) checkAndAccumulate();
		super.storeCData(nodeId, data, depth, complete);
		m_lastWasComplete = complete;
	}
 
 	public void storeComment(int nodeId, CharArrayReference data, int depth, boolean complete) throws TLException
 	{
 		// Inside a document, comments, text, elements and PIs belong to that document and must not
 		// start a new result.
 		if(m_lastWasComplete && !m_isInDocument && depth == 0) checkAndAccumulate();
 		super.storeComment(nodeId, data, depth, complete);
 		m_lastWasComplete = complete;
 	}
 	
 	public void storeElement(
    		int nodeId, CharArrayReference prefix, QName expandedName,
    		int depth, ElementAnnotation component, boolean isEmpty)
		throws TLException
	{
		if(m_lastWasComplete && !m_isInDocument && depth == 0) checkAndAccumulate();
		super.storeElement(nodeId, prefix, expandedName, depth, component, isEmpty);
		// Unlike the other stores, an element is always treated as complete regardless of the isEmpty
		// flag.
		m_lastWasComplete = true;
	}
	
	public void storePI(int nodeId, CharArrayReference target, CharArrayReference data, int depth, CharArrayReference separator, boolean complete)
		throws TLException
 	{
 		if(m_lastWasComplete && !m_isInDocument && depth == 0) checkAndAccumulate();
 		super.storePI(nodeId, target, data, depth, separator, complete);
 		m_lastWasComplete = complete;
 	}
 	
 	public void storeText(int nodeId, CharArrayReference data, int depth, boolean complete)
		throws TLException
 	{
 		if(m_lastWasComplete && !m_isInDocument && depth == 0) checkAndAccumulate();
 		super.storeText(nodeId, data, depth, complete);
 		m_lastWasComplete = complete;
 	}

    public void storeTypedValue(TypedValue value)
    	throws TLException
    {
        if(m_lastWasComplete) checkAndAccumulate();
        super.storeTypedValue(value);
        // A typed value ends document mode, so later nodes count as top-level results again.
        m_isInDocument = false;
        m_lastWasComplete = true;
    }

	public void setComplete()
	 	throws TLException
	{
		// Flushes the final result. Without this call, the last item never reaches accumulate().
		checkAndAccumulate();
	}
	
	private void checkAndAccumulate()
		throws TLException
	{
		if(m_isInResult) {
			// Open elements are closed first so each delivered string is well formed.
			closeElements(0, null);
			accumulate(m_unsyncStringBuffer.toString());
			// Clearing comes after accumulate(), so the subclass sees the whole text of one
			// result.
			m_unsyncStringBuffer.clear();
		}
		m_isInResult = true;
	}
}
