/*
 * Forwards each InputSequence call, plus the cursor, pushdown, ordering and join calls, to one
 * wrapped sequence, so a subclass overrides only the calls it changes. Every forwarding method
 * reaches the wrapped sequence through getInputSequence() rather than the field, so overriding
 * that accessor redirects all of them at once. The wrapped sequence comes from the one-argument
 * constructor or from setInputSequence; after the no-argument constructor it stays null, and any
 * forwarded call before setInputSequence throws NullPointerException. The cursor, pushdown and
 * join methods cast the wrapped sequence to the matching interface, so calling one on a sequence
 * that lacks it throws ClassCastException. isAtomic() is final in the superclass, so it is not
 * forwarded and stays false.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.io.cursor.RandomAccessCursor;
import com.drabenix.xquery.io.cursor.UniqueIdSet;
import com.drabenix.xquery.io.pushdown.BinaryRestriction;
import com.drabenix.xquery.io.pushdown.DynamicRestrictable;
import com.drabenix.xquery.io.pushdown.ExistentialRestriction;
import com.drabenix.xquery.io.pushdown.FieldSet;
import com.drabenix.xquery.io.pushdown.JoinRestriction;
import com.drabenix.xquery.io.pushdown.Orderable;
import com.drabenix.xquery.io.pushdown.PropertyRestriction;
import com.drabenix.xquery.io.pushdown.Restrictable;
import com.drabenix.xquery.io.pushdown.SimpleRestriction;
import com.drabenix.xquery.join.JoinRestrictable;

import java.util.Iterator;

/**
 * This is a default implementation of {@link InputSequenceDecorator}.
 * It is similar to {@link com.drabenix.xquery.io.AbstractInputSequence},
 * except that none of the methods are no-ops.
 * The default implementations simply call the corresponding method
 * on the input sequence that is being decorated as specified in the
 * <code>m_inputSequence</code> field.
 * Clients should subclass this class and override methods as needed.
 * @see InputSequenceDecorator
 */
public abstract class AbstractInputSequenceDecorator
	extends AbstractInputSequence
	implements InputSequenceDecorator
{
	/**
	 * The input sequence that is being decorated.
	 */
	protected InputSequence m_inputSequence;

	/**
	 * A no-args constructor provided for the benefit of subclasses.
	 */
	protected AbstractInputSequenceDecorator() {}
	
	/**
	 * This constructor allows the input sequence to be passed in.
	 * It sets the value of the <code>m_inputSequence</code> field.
	 */
	public AbstractInputSequenceDecorator(InputSequence inputSequence)
	{
		// No null check is made here; a null argument only shows up when the first forwarded call
		// dereferences it.
		m_inputSequence = inputSequence;
	}
	
	/**
	 * @see com.drabenix.xquery.io.InputSequence#getDocumentURI(com.drabenix.xml.types.XSString)
	 */
	public void getDocumentURI(XSString resultValue) throws TLException
	{
		// The wrapped sequence fills the caller's resultValue; the superclass default would only
		// empty it.
		getInputSequence().getDocumentURI(resultValue);
	}
	
	/**
	 * @see com.drabenix.xquery.io.InputSequence#getNodeKind(com.drabenix.xml.types.XSString)
	 */
	public void getNodeKind(XSString resultValue) throws TLException
	{
		getInputSequence().getNodeKind(resultValue);
	}

	/**
	 * @see com.drabenix.xquery.io.InputSequence#getNodeName(com.drabenix.xml.types.XSQName)
	 */
	public void getNodeName(XSQName resultValue) throws TLException
	{
		getInputSequence().getNodeName(resultValue);
	}

	/**
	 * @see com.drabenix.xquery.io.InputSequence#getItemType()
	 */
	public ItemType getItemType() throws TLException
	{
		// Replaces the superclass's null default, so the item type is whatever the wrapped
		// sequence reports.
		return getInputSequence().getItemType();
	}
	
	/**
	 * @see com.drabenix.xquery.io.InputSequence#getDepth()
	 */
	public int getDepth() {
		// Replaces the superclass's fixed -1 with the wrapped sequence's current depth.
		return getInputSequence().getDepth();
	}

	/**
	 * @see com.drabenix.xquery.io.InputSequence#create(java.lang.String, int, int, boolean)
	 */
	public void create(String lexical, int axis, int inputMode, boolean isResetRequired)
		throws TLException
	{
		// Arguments pass through unchanged, so axis and inputMode carry whatever meaning the
		// wrapped sequence gives them.
		getInputSequence().create(lexical, axis, inputMode, isResetRequired);
	}
	
	/**
	 * @see com.drabenix.xquery.io.InputSequence#includeMetaNode(int, int)
	 */
	public void includeMetaNode(int position, int steps)
		throws TLException
	{
		getInputSequence().includeMetaNode(position, steps);
	}
	
	/**
	 * @see com.drabenix.xquery.io.InputSequence#load(String, int, int, boolean, boolean)
	 */
	public InputSequence load(String lexical, int axis, int inputMode,
		boolean isResetRequired, boolean isParentDirect) throws TLException
	{
		// The sequence returned is the wrapped sequence's own result and is not wrapped in this
		// decorator, so overrides here do not apply to it; the superclass would return
		// EmptySequence instead.
		return getInputSequence().load(lexical, axis, inputMode, isResetRequired, isParentDirect);
	}

	/**
	 * @see com.drabenix.xquery.io.InputSequence#start()
	 */
	public void start() throws TLException
	{
		// start, hasNext, next and end pass straight through; this class keeps no iteration
		// position of its own, so the wrapped sequence's position is the only one.
		getInputSequence().start();
	}

	/**
	 * @see com.drabenix.xquery.io.InputSequence#hasNext()
	 */
	public boolean hasNext() throws TLException
	{
		return getInputSequence().hasNext();
	}

	/**
	 * @see com.drabenix.xquery.io.InputSequence#next()
	 */
	public boolean next() throws TLException
	{
		// The answer is the wrapped sequence's, where the superclass default always returns false.
		return getInputSequence().next();
	}

	/**
	 * @see com.drabenix.xquery.io.InputSequence#storeAll(com.drabenix.xml.io.OutputSequence, int)
	 */
	public void storeAll(OutputSequence output, int startDepth) throws TLException
	{
		// Overriding storeAll in a subclass does not change storeAsBinary, which forwards
		// separately below.
		getInputSequence().storeAll(output, startDepth);
	}

	/**
	 * @see com.drabenix.xquery.io.InputSequence#storeAsBinary(com.drabenix.xquery.io.RawOutputSequence)
	 */
	public void storeAsBinary(RawOutputSequence output) throws TLException
	{
		// Calls the wrapped sequence's storeAsBinary directly instead of the superclass route
		// through storeAll(output, output.getDepth()), so a storeAll override in a subclass is
		// skipped for binary output.
		getInputSequence().storeAsBinary(output);
	}

	/**
	 * @see com.drabenix.xquery.io.InputSequence#end()
	 */
	public void end() throws TLException
	{
		getInputSequence().end();
	}
	
	/**
	 * @see com.drabenix.xquery.io.InputSequence#reset()
	 */
	public void reset() throws TLException
	{
		// Only the wrapped sequence is reset; apart from the reference to it, this class holds no
		// instance state.
		getInputSequence().reset();
	}
	
	/**
	 * @see com.drabenix.xquery.io.InputSequence#getTypedValue()
	 */
	public TypedValue getTypedValue() throws TLException
	{
		// The TypedValue object is the wrapped sequence's own and is returned as is.
		return getInputSequence().getTypedValue();
	}
	
	/**
	 * @see com.drabenix.xquery.io.InputSequence#getUniqueId()
	 */
	public UniqueId getUniqueId() throws TLException
	{
		return getInputSequence().getUniqueId();
	}
	
	/**
	 * @see com.drabenix.xquery.io.InputSequence#isEmpty()
	 */
	public boolean isEmpty()
		throws TLException
	{
		// The superclass default answers true; here emptiness is decided by the wrapped sequence.
		return getInputSequence().isEmpty();
	}

	/**
	 * @see com.drabenix.xquery.io.InputSequence#getProperties()
	 */
	public Iterator<PropertyDefinition> getProperties()
	{
		// The iterator is the wrapped sequence's own rather than the superclass's NO_PROPERTIES.
		return getInputSequence().getProperties();
	}
	
	/**
	 * @see com.drabenix.xquery.io.InputSequence#getProperty(com.drabenix.xml.types.TypedValue, com.drabenix.util.xml.QName)
	 */
	public void getProperty(TypedValue resultValue, QName name)
		throws TLException
	{
		// The wrapped sequence fills resultValue for the named property; nothing here empties it
		// first.
		getInputSequence().getProperty(resultValue, name);
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.io.InputSequence#discover(com.drabenix.util.xml.QName, com.drabenix.util.xml.QName)
	 */
	public Object discover(QName inputId, QName ownerId)
	{
		// The identifiers are matched by the wrapped sequence and its answer is returned as is; it
		// may be null, as in the superclass default.
		return getInputSequence().discover(inputId, ownerId);
	}

	/**
	 * @see com.drabenix.xquery.io.NodeIterator#useIteration(boolean)
	 */
	public void useIteration(boolean isIterator)
		throws TLException
	{
		// useIteration and getIterator come from NodeIterator and go straight to the wrapped
		// sequence.
		getInputSequence().useIteration(isIterator);
	}

	/**
	 * @see com.drabenix.xquery.io.NodeIterator#getIterator()
	 */
	public NodeIterator getIterator()
	{
		// The NodeIterator returned belongs to the wrapped sequence, not to this decorator, so
		// iterating it bypasses any overrides here.
		return getInputSequence().getIterator();
	}

	/**
	 * @see com.drabenix.xquery.io.cursor.RandomAccessCursor#openCursor()
	 */
	public void openCursor() throws TLException
	{
		((RandomAccessCursor) getInputSequence()).openCursor();
	}

	/**
	 * @see com.drabenix.xquery.io.cursor.RandomAccessCursor#resetCursor()
	 */
	public void resetCursor() throws TLException
	{
		((RandomAccessCursor) getInputSequence()).resetCursor();
	}
	
	/**
	 * @see com.drabenix.xquery.io.cursor.RandomAccessCursor#target(com.drabenix.xquery.io.cursor.UniqueIdSet)
	 */
	public void target(UniqueIdSet nodes) throws TLException
	{
		((RandomAccessCursor) getInputSequence()).target(nodes);
	}
	
	/**
	 * @see com.drabenix.xquery.io.cursor.RandomAccessCursor#targetDocument(com.drabenix.util.CharArrayReference)
	 */
	public void targetDocument(CharArrayReference uri) throws TLException
	{
		((RandomAccessCursor) getInputSequence()).targetDocument(uri);
	}
	
	/**
	 * @see com.drabenix.xquery.io.cursor.RandomAccessCursor#target(java.lang.String[], int, int)
	 */
	public void target(String[] ids, int first, int last)
		throws TLException
	{
		((RandomAccessCursor) getInputSequence()).target(ids, first, last);
	}

	/**
	 * @see com.drabenix.xquery.io.pushdown.Restrictable#distinct()
	 */
	public void distinct() throws TLException
	{
		((Restrictable) getInputSequence()).distinct();
	}
	
	/**
	 * @see com.drabenix.xquery.io.pushdown.Restrictable#empty(int, com.drabenix.xquery.io.pushdown.ExistentialRestriction)
	 */
	public void empty(int field, ExistentialRestriction restrictor)
		throws TLException
	{
		((Restrictable) getInputSequence()).empty(field, restrictor);
	}
	
	/**
	 * @see com.drabenix.xquery.io.pushdown.Restrictable#exists(int, com.drabenix.xquery.io.pushdown.ExistentialRestriction)
	 */
	public void exists(int field, ExistentialRestriction restrictor)
		throws TLException
	{
		((Restrictable) getInputSequence()).exists(field, restrictor);
	}
	
	/**
	 * @see com.drabenix.xquery.io.pushdown.Restrictable#restrict(int, com.drabenix.xquery.io.pushdown.SimpleRestriction)
	 */
	public void restrict(int field, SimpleRestriction restrictor)
		throws TLException
	{
		((Restrictable) getInputSequence()).restrict(field, restrictor);
	}

	/**
	 * @see com.drabenix.xquery.io.pushdown.Restrictable#restrict(int, com.drabenix.xquery.io.pushdown.PropertyRestriction)
	 */
	public void restrict(int field, PropertyRestriction restrictor)
		throws TLException
	{
		((Restrictable) getInputSequence()).restrict(field, restrictor);
	}

	/**
	 * @see com.drabenix.xquery.io.pushdown.Restrictable#restrict(int, com.drabenix.xquery.io.pushdown.BinaryRestriction)
	 */
	public void restrict(int field, BinaryRestriction restrictor)
		throws TLException
	{
		((Restrictable) getInputSequence()).restrict(field, restrictor);
	}

	/**
	 * @see com.drabenix.xquery.join.JoinRestrictable#joinRestrict(int, com.drabenix.xquery.io.pushdown.JoinRestriction)
	 */
	public void joinRestrict(int field, JoinRestriction restrictor)
		throws TLException
	{
		((JoinRestrictable) getInputSequence()).joinRestrict(field, restrictor);
	}

	/**
	 * @see com.drabenix.xquery.io.pushdown.Orderable#order(com.drabenix.xquery.io.pushdown.FieldSet, boolean, boolean, boolean)
	 */
	public void order(FieldSet fields, boolean outer, boolean unique, boolean ascend) throws TLException
	{
		((Orderable) getInputSequence()).order(fields, outer, unique, ascend);
	}

	/**
	 * @see com.drabenix.xquery.io.pushdown.DynamicRestrictable#restrictDynamic(int, com.drabenix.xquery.io.pushdown.SimpleRestriction)
	 */
	public int restrictDynamic(int field, SimpleRestriction restrictor)
		throws TLException
	{
		// The wrapped sequence's int answer is returned unchanged; resetRestriction and
		// defineRestriction below reach that same object only while setInputSequence is not called
		// between them.
		return ((DynamicRestrictable) getInputSequence()).restrictDynamic(field, restrictor);
	}
	
	/**
	 * @see com.drabenix.xquery.io.pushdown.DynamicRestrictable#resetRestriction(int)
	 */
	public void resetRestriction(int field) throws TLException
	{
		((DynamicRestrictable) getInputSequence()).resetRestriction(field);
	}

	/**
	 * @see com.drabenix.xquery.io.pushdown.DynamicRestrictable#defineRestriction(int, int, com.drabenix.xml.types.TypedValue)
	 */
	public void defineRestriction(int slot, int index, TypedValue value)
		throws TLException
	{
		((DynamicRestrictable) getInputSequence()).defineRestriction(slot, index, value);
	}

	/**
	 * @see com.drabenix.xquery.io.InputSequenceDecorator#setInputSequence(com.drabenix.xquery.io.InputSequence)
	 */
	public void setInputSequence(InputSequence inputSequence)
	{
		// Takes effect on the next forwarded call, since every forwarder reads through
		// getInputSequence(); nothing is started, ended or reset on the old or new sequence during
		// the swap.
		m_inputSequence = inputSequence;
	}
	
	/**
	 * @see com.drabenix.xquery.io.InputSequenceDecorator#getInputSequence()
	 */
	public InputSequence getInputSequence()
	{
		// Returns the field exactly as last set, which is null after the no-argument constructor
		// until setInputSequence runs.
		return m_inputSequence;
	}
	
	/**
	 * Meta-information.
	 */
	public static final ClassInfo CLASS =
		new ClassInfo(AbstractInputSequenceDecorator.class);
	/**
	 * Its name string and return class mirror the getInputSequence() accessor above, so a rename
	 * or signature change there leaves this descriptor out of step with the method.
	 */
	public static final MethodInfo GET_INPUT_SEQUENCE =
		new MethodInfo(CLASS, "getInputSequence", InputSequence.class);
}
