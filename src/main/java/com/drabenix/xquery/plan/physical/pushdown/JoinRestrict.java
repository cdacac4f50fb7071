/*
 * Emits code that attaches a join restriction, built from a comparison between a left and a right
 * branch, to the slave sequence. render(CompilerCache, ...) emits nothing in place and only
 * registers the step as an initializer. preambleImpl references the slave target, pushes a
 * condition set, builds a JoinRestriction with buildPushObject and calls JoinRestrictable's
 * restrict method through doPush. The object carries both branches' queriable indexes and axes,
 * the three condition sets, the master sequence and the comparison's generality, data type and
 * operator. It also carries the partial-pushdown flag, then the left branch's meta nodes
 * correlated to the master and the right branch's correlated to the slave. render(QNameTable, ...)
 * writes the same comparison out as a join-restrict element.
 */
package com.drabenix.xquery.plan.physical.pushdown;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.io.pushdown.BinaryRestriction;
import com.drabenix.xquery.io.pushdown.JoinRestriction;
import com.drabenix.xquery.join.JoinRestrictable;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Compare;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.cache.Cached;

import java.util.Iterator;

public class JoinRestrict extends AbstractPushable {
	///////////////////////////////////////////////////////////////////////////////////////////
	// private members
	///////////////////////////////////////////////////////////////////////////////////////////
	/** master and slave sequences and the left and right join branches */
	private final Refinable 
		m_masterSequence,
		m_slaveSequence,
		m_left,
		m_right;
	/** global, master and slave condition sets on which this restriction is conditioned */
	private final int m_globalConditionSet, m_masterConditionSet, m_slaveConditionSet;
	/**
	 * Supplies generality, data type and operator both to the rendered plan and to the
	 * JoinRestriction constructor.
	 */
	private final Compare m_compare;

	///////////////////////////////////////////////////////////////////////////////////////////
	// constructors
	///////////////////////////////////////////////////////////////////////////////////////////
	public JoinRestrict(
	  final XQueryExpression loc, 
	  final int globalConditionSet,
	  final int masterConditionSet, 
	  final int slaveConditionSet, 
	  final Refinable masterSequence,
	  final Refinable slaveSequence,
	  final Refinable left, 
	  final Refinable right, 
	  final Compare compare
	) {
		super(loc);
		// set monitorables
		m_slaveSequence = slaveSequence;
		m_masterSequence = masterSequence;
		// set conditioning sets
		m_globalConditionSet = globalConditionSet;
		m_masterConditionSet = masterConditionSet;
		m_slaveConditionSet = slaveConditionSet;
		// set refinables
		m_left = left;
		m_right = right;
		// set compare
		m_compare = compare;
	}
	///////////////////////////////////////////////////////////////////////////////////////////
	// AbstractProducer
	///////////////////////////////////////////////////////////////////////////////////////////
	public final char getDisposition() {
		return 'p';
	}
	public final void render(QNameTable nameTable, OutputSequence outputSequence, int depth) throws TLException {
		assert nameTable != null: "RestrictBinary::render(): nameTable is null.";
		assert outputSequence != null: "RestrictBinary::render(): outputSequence is null.";
		// Handles count from 1: the element takes 1 and the three attributes take 2 to 4,
		// at depth + 1.
		int handle = 0;
   	outputSequence.storeElement(
	  	++handle, 
	  	Physical.NAMESPACE_PREFIX, 
	  	nameTable.get("http://www.xquery-vendor.example/xquery/physical-plan", "join-restrict"), 
	  	depth,
	  	null,
	  	true
	  );
	  // Attribute values come from m_compare, the same source buildPushObject uses, so the
	  // rendered plan matches the generated code.
	  outputSequence.storeAttribute(
	  	++handle, 
	  	null, 
	  	nameTable.get(null, "is-general"), 
	  	XSBoolean.getBoolean(m_compare.isGeneral()),
	  	depth + 1,
	  	null,
	  	null,
	  	true
	  );
	  // The data type is used as an index into DataTypes.NAMES, so it must lie within that array.
	  outputSequence.storeAttribute(
	  	++handle, 
	  	null, 
	  	nameTable.get(null, "data-type"), 
	  	DataTypes.NAMES[m_compare.getDataType()],
	  	depth + 1,
	  	null,
	  	null,
	  	true
   	);
	  outputSequence.storeAttribute(
	  	++handle, 
	  	null, 
	  	nameTable.get(null, "operator"), 
	  	m_compare.getOperator().getName(),
	  	depth + 1,
	  	null,
	  	null,
	  	true
    );
	}	
	public final short getStackUsage() {
		// Peak depth of preambleImpl, counting one slot per value: slave target and condition set
		// (2), the new object and its DUP (2), then the 14 constructor arguments from
		// DYNAMIC_INDEX through the partial-pushdown flag, so 2 + 2 + 14 = 18. Adding a
		// constructor argument means raising this.
		return 18;
	}
	public final short getStackNetUsage() {
		// Declares that the preamble leaves no values behind on the stack.
		return 0;
	}
	///////////////////////////////////////////////////////////////////////////////////////////
	// AbstractPushable
	///////////////////////////////////////////////////////////////////////////////////////////
	/** use local preamble so that expandables can call without recursion */
	public final ByteCodeOutputStream preambleImpl(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		assert compilerCache != null: "JoinRestrict::preambleImpl(): compilerCache is null.";		
		assert byteCodeOutputStream != null: "JoinRestrict::preambleImpl(): byteCodeOutputStream is null.";		
    // The stack order target, slave condition set, restriction object is the order doPush's call
    // receives; in a grouped Restrict, applyAll puts the group index where the condition set goes
    // here.
    reference(byteCodeOutputStream, compilerCache);
    byteCodeOutputStream.push(m_slaveConditionSet);
    buildPushObject(compilerCache, byteCodeOutputStream);
    doPush(byteCodeOutputStream);
    return byteCodeOutputStream;
	}
	
	protected void doPush(ByteCodeOutputStream byteCodeOutputStream) {
    byteCodeOutputStream.invoke(JoinRestrictable.JOIN_RESTRICT);
	}
	
	protected void buildPushObject(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) { 
    // NEW then DUP leaves two references: the constructor call takes one, and the other remains as
    // the built object for the include calls and for doPush.
    byteCodeOutputStream.newObject(JoinRestriction.CLASS);
    byteCodeOutputStream.write(ByteCode.DUP);
    // index
    byteCodeOutputStream.load(XQueryClassInstance.DYNAMIC_INDEX);
    // Left then right queriable index, the same order as the two axes pushed further down.
    byteCodeOutputStream.push(m_left.getQueriableIndex());
    byteCodeOutputStream.push(m_right.getQueriableIndex());
    // condition sets
    byteCodeOutputStream.push(m_globalConditionSet);
    // Condition sets go in global, master, slave order; preambleImpl pushes the slave set a second
    // time as the target call's argument.
    byteCodeOutputStream.push(m_masterConditionSet);
    byteCodeOutputStream.push(m_slaveConditionSet);
    // master sequence reference
    m_masterSequence.reference(byteCodeOutputStream, compilerCache);
    byteCodeOutputStream.push(getLexicalForm());
    // boolean
    byteCodeOutputStream.push(m_compare.isGeneral());
    // data type
    byteCodeOutputStream.push(m_compare.getDataType());
    // operator
    byteCodeOutputStream.push(m_compare.getOperator().getIdentifier());
    // axis
    byteCodeOutputStream.push(m_left.getAxis());
    byteCodeOutputStream.push(m_right.getAxis());
    // partial-pushdown flag
    byteCodeOutputStream.push(m_isMarkedForPartialPushdown);
    // constructor
    byteCodeOutputStream.invoke(JoinRestriction.CONSTRUCTOR);
    // add meta nodes
		for (
			Iterator i = m_left.getIncluded().orderedIterator();
			i.hasNext();
		) {
			// Each left-branch meta node, taken in the set's order, is paired with its correlated
			// counterpart in the master sequence's included set; the right-branch loop correlates
			// against the slave sequence instead.
			final MetaReference includeBase = (MetaReference)i.next();
			final MetaReference included = includeBase.correlateTo(m_masterSequence.getIncluded());
	    // DUP keeps the restriction object after the include call takes a copy, so any number of
	    // meta nodes, including none, leaves exactly one object for doPush.
	    byteCodeOutputStream.write(ByteCode.DUP);
	    // first ref (handle of specified location on stack)
	    byteCodeOutputStream.push(included.getHandle());
	    // second ref (handle of specified location on stack)
	    byteCodeOutputStream.push(includeBase.getHandle());
      byteCodeOutputStream.invoke(BinaryRestriction.INCLUDE_META_NODE_LEFT);
		}
		for (
			Iterator i = m_right.getIncluded().orderedIterator();
			i.hasNext();
		) {
			final MetaReference includeBase = (MetaReference)i.next();
			// Right-branch nodes correlate to the slave sequence and go to the right-side include
			// method, which is still a BinaryRestriction method.
			final MetaReference included = includeBase.correlateTo(m_slaveSequence.getIncluded());
	    byteCodeOutputStream.write(ByteCode.DUP);
	    // first ref (handle of specified location on stack)
	    byteCodeOutputStream.push(included.getHandle());
	    // second ref (handle of specified location on stack)
	    byteCodeOutputStream.push(includeBase.getHandle());
      byteCodeOutputStream.invoke(BinaryRestriction.INCLUDE_META_NODE_RIGHT);
		}
	}
	public void reference(ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache) {
		// The target is the slave sequence; when it is cached, its cached producer from
		// getCached(false, null) is referenced instead.
		Refinable current = m_slaveSequence;
		if (current.isCached()) {
			current = (Refinable)((Cached)current).getCached(false, null);
		}
		current.reference(byteCodeOutputStream, compilerCache);
		// Casts the referenced value to JoinRestrictable, passing the step's lexical form along.
		byteCodeOutputStream.checkCast(getLexicalForm(), JoinRestrictable.CLASS);
	}
	///////////////////////////////////////////////////////////////////////////////////////////
	// PhysicalStep
	///////////////////////////////////////////////////////////////////////////////////////////
	public final ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		// Emits no code in place: the step is only registered as an initializer on the compiler
		// cache, and the stream is returned unchanged.
		compilerCache.addInitializer(this);	    
		return byteCodeOutputStream;
	}
}
