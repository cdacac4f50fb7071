/*
 * Lets a class be read as a byte InputStream while it also accepts OutputSequence callbacks; the
 * callbacks declared here have empty bodies, and getNameTable returns null. Subclasses must still
 * supply InputStream's read(). Only the non-final callbacks (notify, identify, identifyNode, both
 * storeDocument forms, endDocument, storeBinary, the storeElement form taking Attributes, and
 * setComplete) can be overridden, while the other stores are final and ignore their input.
 */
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
	 * Returns null, and because the method is final a subclass cannot supply a name table.
	 */
	public final QNameTable getNameTable()
	{
		return null;
	}

	/**
	 * Errors passed in are dropped without being rethrown unless a subclass overrides this.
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
	
	public final void storeNamespace(int nodeId, CharArrayReference prefix,
    		CharArrayReference uri, int depth, AttributeMarkup markup, boolean complete)
	{
	}

    public final void storeTypedValue(TypedValue value)
    {
    }

	public final void storeAttribute(
		int nodeId, CharArrayReference prefix, QName expandedName,
		CharArrayReference value, int depth, TypeAnnotation type,
		AttributeMarkup markup, boolean complete)
	{
	}

	/**
	 * The one content store left open to subclasses; it receives decoded bytes from
	 * decoded[offset] up to decoded[offset+length-1].
	 */
	public void storeBinary(int nodeId, CharArrayReference encoding,
		byte[] decoded, int offset, int length, int depth, boolean complete)
		throws TLException
	{
	}

	public final void storeCData(int nodeId, CharArrayReference data, int depth, boolean complete)
	{
	}

	public final void storeComment(int nodeId, CharArrayReference data, int depth, boolean complete)
	{
	}

	public final void storeElement(
    		int nodeId, CharArrayReference prefix, QName expandedName,
    		int depth, ElementAnnotation component, boolean isEmpty
	)
	{
	}

	/**
	 * Unlike the final overload above, this Attributes form may be overridden; only calls through
	 * this form reach a subclass, while the six-argument overload drops them.
	 */
	public void storeElement(
    		int nodeId, CharArrayReference prefix, QName expandedName,
    		int depth, ElementAnnotation component, Attributes info, boolean isEmpty
		) throws TLException
	{
	}

	public final void storePI(int nodeId, CharArrayReference target, CharArrayReference data, int depth, CharArrayReference separator, boolean complete)
	{
	}
	
	public final void storeText(int nodeId, CharArrayReference data, int depth, boolean complete)
	{
	}
	
	public final void storeWhiteSpace(int nodeId, CharArrayReference data, int depth, boolean complete)
	{
	}
	
	public final void storeXMLDeclaration(
		int nodeId, CharArrayReference version, CharArrayReference encoding,
		CharArrayReference standalone, CharArrayReference markup)
	{	
	}
	
	public final void storeDocTypeDeclaration(
	     int i, CharArrayReference name, CharArrayReference publicId,
	     CharArrayReference systemId, DocTypeMarkup markup, boolean completed)
	 {
	 }
	 
	public void setComplete()
		throws TLException
	{
	}
}
