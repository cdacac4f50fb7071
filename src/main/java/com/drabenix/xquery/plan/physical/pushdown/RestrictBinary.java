package com.drabenix.xquery.plan.physical.pushdown;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.io.pushdown.BinaryRestriction;
import com.drabenix.xquery.io.pushdown.Restrictable;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.operator.Operator;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.cache.Cached;

import java.util.Iterator;

/**
 * Generates a binary comparison restriction and pushes it onto a single refinable sequence.
 */
public class RestrictBinary extends AbstractPushable {
	///////////////////////////////////////////////////////////////////////////////////////////
	// members
	///////////////////////////////////////////////////////////////////////////////////////////
	private final boolean m_isGeneral;
	/** data type of the comparison */
	private final int m_dataType;
	/** comparison operator */
	private final Operator m_operator;
	/** reference to producing sequences (to report cache capabilities */
	protected final Refinable m_refinable;
	/** the bitvector representing the set of meta-nodes on which the pre-restriction is conditioned (for caching)*/
	protected final int m_globalConditionSet;
	/** the bitvector representing the set of meta-nodes on which the restriction is conditioned (for caching)*/
	protected final int m_conditionSet;
	/** the set of meta nodes on which the restriction is conditioned (e.g., caches) */
	protected final MetaReferenceSet m_includedLeft;
	/** the set of meta nodes on which the restriction is conditioned (e.g., caches) */
	protected final MetaReferenceSet m_includedRight;
	
	/**
	 * Set only in the constructor, though these fields are not final.
	 */
	private int m_inputModeLeft, m_inputModeRight;
	private final int m_axisLeft, m_axisRight;

	///////////////////////////////////////////////////////////////////////////////////////////
	// constants
	///////////////////////////////////////////////////////////////////////////////////////////
	protected final static CharArrayReference LOCAL_NAME = new CharString("restrict-binary");
	/** attribute names */
	protected final static String IS_GENERAL = "is-general", DATA_TYPE = "data-type", OPERATOR = "operator", CONSTANT = "constant";
	
	///////////////////////////////////////////////////////////////////////////////////////////
	// constructors
	///////////////////////////////////////////////////////////////////////////////////////////
	public RestrictBinary(
	  final XQueryExpression source, 
	  final int globalConditionSet,
	  final int conditionSet, 
	  final Refinable refinable,
	  final int inputModeLeft,
	  final int axisLeft,
	  final MetaReferenceSet includedLeft,
	  final int inputModeRight,
	  final int axisRight,
	  final MetaReferenceSet includedRight,
	  final boolean isGeneral,
	  final int dataType,
	  final Operator operator
	) {
  	// The reference sets must be non-null because buildPushObject iterates them without checking.
  	super(source);
  	assert source != null;
  	assert refinable != null;
  	assert(includedLeft != null);
  	assert(includedRight != null);
		// set global
		m_globalConditionSet = globalConditionSet;
		// set local
  	m_conditionSet = conditionSet;
  	// monitor this reference
  	m_refinable = refinable;
  	// set input modes, axes and included meta nodes of the left and right branches
  	m_inputModeLeft = inputModeLeft;
  	m_axisLeft = axisLeft;
  	m_includedLeft = includedLeft;
  	m_inputModeRight = inputModeRight;
  	m_axisRight = axisRight;
  	m_includedRight = includedRight;
  	// set general status
  	m_isGeneral = isGeneral;
  	// set data type
  	m_dataType = dataType;
  	// set operator
  	m_operator = operator;
	}
	///////////////////////////////////////////////////////////////////////////////////////////
	// AbstractProducer
	///////////////////////////////////////////////////////////////////////////////////////////
	public final char getDisposition() {
		return 'p';
	}
	/**
	 * Handles count from 1 for the element and 2 to 4 for the attributes at depth + 1.
	 */
	public final void render(QNameTable nameTable, OutputSequence outputSequence, int depth) throws TLException {
		assert nameTable != null: "RestrictBinary::render(): nameTable is null.";
		assert outputSequence != null: "RestrictBinary::render(): outputSequence is null.";
		int handle = 0;
   	outputSequence.storeElement(
	  	++handle, 
	  	Physical.NAMESPACE_PREFIX, 
	  	nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME), 
	  	depth,
	  	null,
	  	true
	  );
	  outputSequence.storeAttribute(
	  	++handle, 
	  	null, 
	  	nameTable.get(null, RestrictBinary.IS_GENERAL), 
	  	m_isGeneral ? XSBoolean.TRUE : XSBoolean.FALSE,
	  	depth + 1,
	  	null,
	  	null,
	  	true
	  );
	  outputSequence.storeAttribute(
	  	++handle, 
	  	null, 
	  	nameTable.get(null, RestrictBinary.DATA_TYPE), 
	  	DataTypes.NAMES[m_dataType],
	  	depth + 1,
	  	null,
	  	null,
	  	true
   	);
	  outputSequence.storeAttribute(
	  	++handle, 
	  	null, 
	  	nameTable.get(null, RestrictBinary.OPERATOR), 
	  	m_operator.getName(),
	  	depth + 1,
	  	null,
	  	null,
	  	true
    );
	}	
	/**
	 * Peak stack depth of the preamble: target and condition set, then NEW/DUP and the constructor
	 * arguments of buildPushObject. Update it if the argument list changes.
	 */
	public final short getStackUsage() {
		return 16;
	}
	public final short getStackNetUsage() {
		return 0;
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	// AbstractPushable
	///////////////////////////////////////////////////////////////////////////////////////////
	/** use local preamble so that expandables can call without recursion */
	public final ByteCodeOutputStream preambleImpl(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		// Stack order is target, condition set, restriction, for Restrictable.RESTRICT_BINARY.
		this.reference(byteCodeOutputStream, compilerCache);
    byteCodeOutputStream.push(m_conditionSet);
    buildPushObject(compilerCache, byteCodeOutputStream);
    doPush(byteCodeOutputStream);
    return byteCodeOutputStream;
	}
	
	protected void doPush(ByteCodeOutputStream byteCodeOutputStream) {
    byteCodeOutputStream.invoke(Restrictable.RESTRICT_BINARY);
	}
	
	protected void buildPushObject(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) { 
		byteCodeOutputStream.newObject(BinaryRestriction.CLASS);
		byteCodeOutputStream.write(ByteCode.DUP);
    // index
    byteCodeOutputStream.load(XQueryClassInstance.DYNAMIC_INDEX);
    byteCodeOutputStream.push(m_refinable.getQueriableIndex());
    // The argument order from here must match BinaryRestriction.CONSTRUCTOR.
    byteCodeOutputStream.push(getLexicalForm());
    // add boolean, condition set, type, and op data
    byteCodeOutputStream.push(m_isGeneral);
    byteCodeOutputStream.push(m_globalConditionSet);
    byteCodeOutputStream.push(m_dataType);
    byteCodeOutputStream.push(m_operator.getIdentifier());
    // add input mode and axis data
    byteCodeOutputStream.push(m_inputModeLeft);
    byteCodeOutputStream.push(m_axisLeft);
    byteCodeOutputStream.push(m_inputModeRight);
    byteCodeOutputStream.push(m_axisRight);
    // add partial pushdown flag
    byteCodeOutputStream.push(m_isMarkedForPartialPushdown);
    // invoke constructor
    byteCodeOutputStream.invoke(BinaryRestriction.CONSTRUCTOR);
    // add meta node data for left path
		for (
			Iterator i = m_includedLeft.iterator();
			i.hasNext();
		) {
			final MetaReference includeBase = (MetaReference)i.next();
			// Unlike JoinRestrict, both sides correlate against the same refinable's included set.
			final MetaReference included = includeBase.correlateTo(m_refinable.getIncluded());
	    // DUP keeps the restriction available after each include call.
	    byteCodeOutputStream.write(ByteCode.DUP);
	    // first ref (handle of specified location on stack)
	    byteCodeOutputStream.push(included.getHandle());
	    // second ref (handle of specified location on stack)
	    byteCodeOutputStream.push(includeBase.getHandle());
      byteCodeOutputStream.invoke(BinaryRestriction.INCLUDE_META_NODE_LEFT);
		}
    // add meta node data for right path
		for (
			Iterator i = m_includedRight.iterator();
			i.hasNext();
		) {
			final MetaReference includeBase = (MetaReference)i.next();
			final MetaReference included = includeBase.correlateTo(m_refinable.getIncluded());
	    byteCodeOutputStream.write(ByteCode.DUP);
	    // first ref (handle of specified location on stack)
	    byteCodeOutputStream.push(included.getHandle());
	    // second ref (handle of specified location on stack)
	    byteCodeOutputStream.push(includeBase.getHandle());
      byteCodeOutputStream.invoke(BinaryRestriction.INCLUDE_META_NODE_RIGHT);
		}
	}
	
	/**
	 * A cached refinable is replaced by its cached form, then the reference is cast to
	 * Restrictable.
	 */
	public void reference(ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache) {
		Refinable current = m_refinable;
		if (current.isCached()) {
			current = (Refinable)((Cached)current).getCached(false, null);
		}
		current.reference(byteCodeOutputStream, compilerCache);
		byteCodeOutputStream.checkCast(getLexicalForm(), Restrictable.CLASS);
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	// PhysicalStep
	///////////////////////////////////////////////////////////////////////////////////////////
	public final ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		// Nothing is emitted here; the code is produced in the preamble through the registered
		// initializer.
		compilerCache.addInitializer(this);	    
		return byteCodeOutputStream;
	}
}
