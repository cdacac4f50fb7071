/*
 * Provides shared empty input sequences, one for each data type that has a name, and each carries
 * a typed value made for its type. Every navigation, iteration and storage method does nothing or
 * reports nothing: hasNext and next return false, the node getters empty the caller's holder, and
 * load hands back the default instance. Callers get instances through the static getInstance
 * methods, because the constructor is protected.
 */
package com.drabenix.xquery.io;

import com.drabenix.util.exception.ChainableException;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.types.ItemType;

/**
 * Represents empty sequences. Additionally, it implements {@link InputItem},
 * which represents the "InputItem" returned from indexing an empty sequence.
 */
public class EmptySequence extends AbstractInputSequence implements Iterable {

	// one empty sequence per known data type
	
	private static final EmptySequence[] INSTANCES = new EmptySequence[DataTypes.NAMES.length];
	
	/**
	 * Default instance, taken from the per-type table once the loop has filled it; INSTANCES is
	 * declared and set first, so getInstance(4) can read it here.
	 */
	private static final EmptySequence INSTANCE;
	static {
		// Slot 0 is never filled, and types whose name is null are skipped, so getInstance returns
		// null for those indices.
		for (int i=1;i<INSTANCES.length;i++){
			if(DataTypes.NAMES[i]!=null)
			INSTANCES[i]=new EmptySequence(i);
		}
	INSTANCE=getInstance(4);
	}
	
	public final static ClassInfo CLASS = new ClassInfo(EmptySequence.class);

    /**
     * Descriptors of the two getInstance overloads; the second one lists the int parameter ahead
     * of the return type.
     */
    public static final MethodInfo GET_INSTANCE = new MethodInfo(CLASS, "getInstance", EmptySequence.class);

    public static final MethodInfo GET_INSTANCE_BY_TYPE = new MethodInfo(CLASS, "getInstance", int.class, EmptySequence.class);

	public static EmptySequence getInstance() {
		return INSTANCE;
	}
	
	/**
	 * The type must lie within the bounds of DataTypes.NAMES; a value outside them throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static EmptySequence getInstance(int type){
		return INSTANCES[type];
	}
	
	private final TypedValue m_typedValue;

	
	protected EmptySequence(int type) {
		m_typedValue = TypedValueFactory.typedValueFor(type);
	}
	
	public final void useIteration(boolean canUseIteration){
		//can't use iteration since it is empty
	}
	
	public final NodeIterator getIterator() {
        return NodeIterator.EMPTY_ITERATOR;
    }

	@Override
	public final boolean isEmpty(){
		return true;
	}

	@Override
	public final void getProperty(TypedValue result, QName propertyName) {
		assert result!=null : "EmptySequence::getProperty(): " +
				"result is null.";
		// The caller's holder is emptied rather than left alone, so no value from an earlier use
		// survives the call.
		result.makeEmpty();
	}

	@Override
	public void getDocumentURI(XSString xsString) throws ChainableException {
		assert xsString!=null : "EmptySequence::getDocumentURI(): " +
			"xsString is null.";
		xsString.makeEmpty();
	}

	@Override
	public void getNodeKind(XSString xsString) throws ChainableException {
		assert xsString!=null : "EmptySequence::getNodeKind(): " +
			"xsString is null.";
		xsString.makeEmpty();
	}

	@Override
	public void getNodeName(XSQName xsQName) throws ChainableException {
		assert xsQName!=null : "EmptySequence::getNodeName(): " +
			"xsQName is null.";
		xsQName.makeEmpty();
	}

	/**
	 * An empty sequence has no item type, so callers get null.
	 */
	@Override
	public final ItemType getItemType(){
		return null;
	}

	@Override
	public final void create(String lexical, int axis, int inputMode, boolean isResetRequired){
	}

	@Override
	public final void includeMetaNode(int nodeToInclude, int maxMetaDepth){
	}
	
	/**
	 * Loading from any empty sequence yields the default instance, whatever the arguments and
	 * whatever this instance's type.
	 */
	@Override
	public final InputSequence load(String lexical, int axis,
			int inputMode, boolean isResetRequired, boolean isParentDirect){
		return INSTANCE;
	}

	
	@Override
	public final void start(){
	}
	
	@Override
	public final boolean hasNext(){
		return false;
	}

	@Override
	public final boolean next(){
		return false;
	}
	@Override
	public final void storeAll(OutputSequence os, int maxDepth){
	}
	@Override
	public final void storeAsBinary(RawOutputSequence ros){
	}
	@Override
	public final void end(){
	}
	@Override
	public final void reset(){
	}

	/**
	 * Returns the value made for this instance's type when it was built; every call hands out the
	 * same object.
	 */
	@Override
	public final TypedValue getTypedValue(){
		return m_typedValue;
	}
	
	@Override
	public final UniqueId getUniqueId(){
		return null;
	}
	
}
