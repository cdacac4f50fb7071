/*
 * Declares the contract of an input sequence: item access inherited from InputItem, stepping
 * through start, hasNext, next, end and reset, creating and loading related sequences, storing to
 * output sequences and looking up properties. Alongside the methods it publishes a MethodInfo
 * descriptor against the shared ClassInfo for each method declared here, and for three of those
 * inherited from InputItem.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.types.ItemType;

/**
 * Represents a sequence of input items.
 */
public interface InputSequence extends InputItem, Iterable,
		PropertyAccessor {

	/**
	 * Each descriptor gives the method name, then its parameter types, then its return type, so a
	 * change to a signature below has to be mirrored in its descriptor.
	 */
	public static final ClassInfo CLASS = new ClassInfo(InputSequence.class);

	public static final MethodInfo GET_ITEM_TYPE = new MethodInfo(
			CLASS, "getItemType", ItemType.class);

	public static final MethodInfo GET_UNIQUE_ID = new MethodInfo(
			CLASS, "getUniqueId", UniqueId.class);

	public static final MethodInfo RESET = new MethodInfo(CLASS,
			"reset", void.class);

	public static final MethodInfo NEXT = new MethodInfo(CLASS,
			"next", boolean.class);

	public static final MethodInfo HAS_NEXT = new MethodInfo(CLASS,
			"hasNext", boolean.class);

	public static final MethodInfo IS_EMPTY = new MethodInfo(CLASS,
			"isEmpty", boolean.class);

	/**
	 * Several parameters are passed as a Class array, a single one as a plain Class, as in
	 * GET_DOCUMENT_URI.
	 */
	public static final MethodInfo GET_PROPERTY = new MethodInfo(CLASS,
			"getProperty", new Class[] { TypedValue.class, QName.class },
			void.class);

	public static final MethodInfo START = new MethodInfo(CLASS,
			"start", void.class);

	public static final MethodInfo END = new MethodInfo(CLASS,
			"end", void.class);

	public static final MethodInfo GET_DOCUMENT_URI = new MethodInfo(CLASS,
			"getDocumentURI", XSString.class, void.class);

	public static final MethodInfo GET_NODE_NAME = new MethodInfo(CLASS,
			"getNodeName", XSQName.class, void.class);

	public static final MethodInfo GET_NODE_KIND = new MethodInfo(CLASS,
			"getNodeKind", XSString.class, void.class);

	public static final MethodInfo INCLUDE_META_NODE = new MethodInfo(
			CLASS, "includeMetaNode", new Class[] { int.class,
					int.class }, void.class);

	public static final MethodInfo CREATE = new MethodInfo(CLASS,
			"create", new Class[] { String.class, int.class, int.class,
					boolean.class }, void.class);

	public static final MethodInfo LOAD = new MethodInfo(CLASS, "load",
			new Class[] { String.class, int.class, int.class, 
					boolean.class, boolean.class}, 
			InputSequence.class);
	
	public static final MethodInfo STORE_ALL = new MethodInfo(CLASS,
			"storeAll", new Class[] { OutputSequence.class, int.class },
			void.class);

	public static final MethodInfo STORE_AS_BINARY = new MethodInfo(CLASS,
			"storeAsBinary",
			RawOutputSequence.class, void.class);

	public static final MethodInfo DISCOVER = new MethodInfo(CLASS,
			"discover", new Class[] { QName.class, QName.class},
			Object.class);
	
	public void getDocumentURI(XSString xsString) throws TLException;

	public void create(String lexical, int axis, int inputMode,
			boolean isResetRequired) throws TLException;
	
	public void includeMetaNode(int markUp, int maxDepth)
			throws TLException;

	/**
	 * Returns a sequence rather than filling this one; EmptySequence, for one, returns its default
	 * instance.
	 */
	public InputSequence load(String lexical, int axis,
			int inputMode, boolean isResetRequired, boolean isParentDirect) throws TLException;

	public void start() throws TLException;

	public boolean hasNext() throws TLException;

	public boolean next() throws TLException;

	/**
	 * maxDepth decides how items are written; EncodedConstantSequence, for instance, stores text
	 * when it is positive and a plain typed value otherwise.
	 */
	public void storeAll(OutputSequence os, int maxDepth)
			throws TLException;
	public void storeAsBinary(RawOutputSequence ros) throws TLException;
	public void end() throws TLException;
	public void reset() throws TLException;

    public UniqueId getUniqueId() throws TLException;
    
    public boolean isEmpty() throws TLException;

    public void getProperty(TypedValue result, QName propertyName) throws TLException;

    /**
     * Unlike the other methods here, discover declares no checked exception.
     */
    public Object discover(QName window, QName columnName);
}
