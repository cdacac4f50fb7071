package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;

import java.io.InputStream;

/**
 * This abstract class implements an <code>InputStream</code> that
 * is also an <code>OutputSequence</code> whose store methods do nothing.
 */
public abstract class AbstractInputSequenceStream
	extends InputStream
	implements OutputSequence
{
	/**
	 * Final and null: stream subclasses provide no name table.
	 */
	public final QNameTable getNameTable()
	{
		return null;
	}

	/**
	 * Errors sent here are dropped without being logged or rethrown.
	 */
	public void notify(Priority priority, TLException error)
		throws TLException
	{
	}

	public void identify(CharArrayReference uri, PropertyAccessor properties)
	{
	}
	
	public void identifyNode(UniqueId nodeId)
		throws TLException
	{
	}
	
	public void storeDocument(CharArrayReference baseURI)
		throws TLException
	{
	}

	public void storeDocument(CharArrayReference baseURI, PropertyAccessor properties)
		throws TLException
	{
	}

	public void endDocument() throws TLException
	{
	}
	
	/**
	 * The content store methods are final no-ops, so a subclass cannot receive XML content through
	 * them; only the non-final hooks can be overridden.
	 */
	public final void storeNamespace(int level, CharArrayReference prefix,
    		CharArrayReference uri, int last, AttributeMarkup markup, boolean one)
	{
	}

    public final void storeTypedValue(TypedValue value)
    {
    }

	public final void storeAttribute(
		int m_level, CharArrayReference prefix, QName expandedName,
		CharArrayReference value, int last, TypeAnnotation type,
		AttributeMarkup markup, boolean one)
	{
	}

	/**
	 * Not final: this is the one content hook a subclass may override, presumably to feed binary
	 * data into the stream.
	 */
	public void storeBinary(int level, CharArrayReference encoding,
		byte[] decoded, int first, int last, int sequence, boolean one)
		throws TLException
	{
	}

	public final void storeCData(int m_level, CharArrayReference data, int last, boolean one)
	{
	}

	public final void storeComment(int m_level, CharArrayReference data, int last, boolean one)
	{
	}

	public final void storeElement(
    		int m_level, CharArrayReference prefix, QName expandedName,
    		int last, ElementAnnotation component, boolean one
	)
	{
	}

	/**
	 * This overload takes Attributes and is not final, unlike the six-argument storeElement, so
	 * subclasses may still react to it.
	 */
	public void storeElement(
    		int m_level, CharArrayReference prefix, QName expandedName,
    		int last, ElementAnnotation component, Attributes info, boolean one
		) throws TLException
	{
	}

	public final void storePI(int m_level, CharArrayReference target, CharArrayReference data, int last, CharArrayReference uri, boolean one)
	{
	}
	
	public final void storeText(int m_level, CharArrayReference data, int last, boolean one)
	{
	}
	
	public final void storeWhiteSpace(int m_level, CharArrayReference data, int last, boolean one)
	{
	}
	
	public final void storeXMLDeclaration(
		int level, CharArrayReference xmlInfo, CharArrayReference version,
		CharArrayReference encoding, CharArrayReference standalone)
	{	
	}
	
	public final void storeDocTypeDeclaration(
	     int i, CharArrayReference name, CharArrayReference publicId,
	     CharArrayReference systemId, DocTypeMarkup markup, boolean completed)
	 {
	 }
	 
	/**
	 * Left overridable so a subclass can mark end of input.
	 */
	public void setComplete()
		throws TLException
	{
	}
}
