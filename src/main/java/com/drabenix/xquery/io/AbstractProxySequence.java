package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.types.ItemType;

import java.util.Iterator;

/**
 * This is an implementation of a proxy sequence.
 * It provides many default implementations methods that simpler sequences do not use.
 * In particular, methods in the <code>OutputSequence</code> interface have
 * black-hole implementations.
 */
public abstract class AbstractProxySequence
	extends AbstractOutputSequence
	implements ProxySequence
{
	/* (non-Javadoc)
	 * @see com.drabenix.xquery.io.InputSequence#isAtomic()
	 */
	public final boolean isAtomic() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.io.InputSequence#getItemType()
	 */
	public ItemType getItemType() throws TLException {
		return null;  // OK
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.xquery.io.InputSequence#create(java.lang.String, int, int, boolean)
	 */
	public void create(String lexical, int axis, int inputMode, boolean isResetRequired)
		throws TLException
	{
		// OK to do nothing
	}

	/**
	 * @see com.drabenix.xquery.io.InputSequence#includeMetaNode(int, int)
	 */
	public void includeMetaNode(int position, int steps)
		throws TLException
	{
		// OK to do nothing.
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.xquery.io.InputSequence#load(java.lang.String, int, int, boolean, boolean)
	 */
	public InputSequence load(String lexical, int axis, int inputMode,
		boolean isResetRequired, boolean isParentDirect) throws TLException
	{
		return EmptySequence.getInstance();
	}
	
	/**
	 * @see com.drabenix.xquery.io.InputSequence#getDepth()
	 */
	public int getDepth()
	{
		return -1;
	}

	/**
	 * @see com.drabenix.xquery.io.InputSequence#start()
	 */
	public void start() throws TLException
	{
		// OK to do nothing.
	}

	/**
	 * @see com.drabenix.xquery.io.InputSequence#hasNext()
	 */
	public boolean hasNext() throws TLException
	{
		return false;
	}

	/**
	 * @see com.drabenix.xquery.io.InputSequence#next()
	 */
	public boolean next() throws TLException
	{
		return false;
	}

	/**
	 * @see com.drabenix.xquery.io.InputSequence#storeAll(com.drabenix.xml.io.OutputSequence, int)
	 */
	public void storeAll(OutputSequence output, int targetDepth) throws TLException
	{
		// OK to do nothing
	}

	/**
	 * @see com.drabenix.xquery.io.InputSequence#storeAsBinary(com.drabenix.xquery.io.RawOutputSequence)
	 */
	public void storeAsBinary(RawOutputSequence output) throws TLException
	{
		storeAll(output, output.getDepth());
	}
	
	/**
	 * @see com.drabenix.xquery.io.InputSequence#end()
	 */
	public void end() throws TLException
	{
		// OK to do nothing
	}
	
	/**
	 * @see com.drabenix.xquery.io.InputSequence#reset()
	 */
	public void reset() throws TLException
	{
		// OK to do nothing
	}

	/**
	 * @see com.drabenix.xquery.io.InputSequence#getTypedValue()
	 */
	public TypedValue getTypedValue() throws TLException
	{
		return null;  // OK
	}
	
	/**
	 * @see com.drabenix.xquery.io.InputSequence#getUniqueId()
	 */
	public UniqueId getUniqueId() throws TLException
	{
		return null;  // OK
	}

	/**
	 * @see com.drabenix.xquery.io.InputSequence#isEmpty()
	 */
	public boolean isEmpty() throws TLException
	{
		return true;
	}
	
	/**
	 * @see com.drabenix.xquery.io.InputSequence#getProperties()
	 */
	public Iterator<PropertyDefinition> getProperties()
	{
		return PropertyAccessor.NO_PROPERTIES;
	}

	/**
	 * @see com.drabenix.xquery.io.InputSequence#getProperty(com.drabenix.xml.types.TypedValue, com.drabenix.util.xml.QName)
	 */
	public void getProperty(TypedValue resultValue, QName name)
		throws TLException
	{
		resultValue.makeEmpty();
	}
	
	/**
	 * @see com.drabenix.xquery.io.InputSequence#getDocumentURI(com.drabenix.xml.types.XSString)
	 */
	public void getDocumentURI(XSString resultValue) throws TLException
	{
		resultValue.makeEmpty();
	}

	/**
	 * @see com.drabenix.xquery.io.InputSequence#getNodeKind(com.drabenix.xml.types.XSString)
	 */
	public void getNodeKind(XSString resultValue) throws TLException
	{
		resultValue.makeEmpty();
	}
	
	/**
	 * @see com.drabenix.xquery.io.InputSequence#getNodeName(com.drabenix.xml.types.XSQName)
	 */
	public void getNodeName(XSQName resultValue) throws TLException
	{
		resultValue.makeEmpty();
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.io.InputSequence#discover(com.drabenix.util.xml.QName, com.drabenix.util.xml.QName)
	 */
	public Object discover(QName inputId, QName ownerId)
	{
		return null;
	}
}
