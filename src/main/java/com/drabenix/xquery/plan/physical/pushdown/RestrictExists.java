package com.drabenix.xquery.plan.physical.pushdown;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.io.pushdown.ExistentialRestriction;
import com.drabenix.xquery.io.pushdown.Restrictable;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.cache.Cached;

import java.util.Iterator;

/*
 * Pushes an existential restriction down to the Restrictable referenced by a refinable.
 */
public class RestrictExists extends AbstractPushable {

	/*--------------------{Members}--------------------*/
	protected final Refinable m_refinable;
	protected final int m_globalConditionSet;
	protected final int m_conditionSet;
	private int m_inputMode;
	protected final int m_axis;
	protected final MetaReferenceSet m_included;
	protected final boolean m_isExistence;

	/*--------------------{Constants}--------------------*/
	protected static final CharArrayReference LOCAL_NAME = new CharString("restrict-exists");

	/*--------------------{Constructor(s)}--------------------*/
	/**
	 * Construct an Exists restriction.
	 * @param lexical The lexical form of this expression.
	 * @param globalConditionSet The global condition set index.
	 * @param conditionSet The condition set index.
	 * @param refinable The refinable expression.
	 * @param inputMode The evaluation mode.
	 * @param axis The evaluation axis.
	 * @param included The inclusion meta-reference set.
	 * @param isExistence A boolean flag indicating whether existence
	 * restriction-testing positive or negative.
	 */
	public RestrictExists(final XQueryExpression lexical, final int globalConditionSet, final int conditionSet, final Refinable refinable, final int inputMode, final int axis, final MetaReferenceSet included, final boolean isExistence) {
		super(lexical);
		// check contract obligations
		assert refinable != null: "RestrictExists(): refinable is null.";
		// The condition set is pushed as an index, so a negative value is rejected here.
		assert conditionSet >= 0: "RestrictExists(): or-group is negative.";
		assert included != null: "RestrictExists(): included is null.";
		// set members
		m_globalConditionSet = globalConditionSet;
		m_conditionSet = conditionSet;
		m_refinable = refinable;
		m_inputMode = inputMode;
		m_axis = axis;
		m_included = included;
		m_isExistence = isExistence;
	}

	/*--------------------{Methods}--------------------*/
	/**
	 * Indicate the disposition of the step as partitionable.
	 * @return The partitionable dispositon.
	 */
	public final char getDisposition() {
		return 'p';
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.drabenix.xquery.plan.physical.PhysicalStep#render(com.drabenix.util.xml
	 * .QNameTable, com.drabenix.xml.io.OutputSequence, int)
	 */
	public final void render(final QNameTable nameTable, final OutputSequence outputSequence, final int depth) throws TLException {
		// check contract obligations
		assert nameTable != null: "RestrictExists::render(): nameTable is null.";
		assert outputSequence != null: "RestrictExists::render(): outputSequence is null.";
		// key index
		int k = 0;
		// start this
		outputSequence.storeElement(++k, Physical.NAMESPACE_PREFIX, nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME), depth, null, true);
	}

	/**
	 * Indicate stack utilization.
	 * @return The stack utilization.
	 */
	public final short getStackUsage() {
		// Peak operand stack reached by the preamble, where the restrictable, condition set, new
		// object and the constructor arguments are all on the stack together.
		return 11;
	}

	/**
	 * Indicate stack net utilization.
	 * @return The stack utilization.
	 */
	public final short getStackNetUsage() {
		return 0;
	}

	/**
	 * Build a push object opcode on the provided message queue.
	 * @param cache The compilation cache of static context.
	 * @param stream The compilation stream of byte-code.
	 */
	protected void buildPushObject(final CompilerCache cache, final ByteCodeOutputStream stream) {
		MetaReference push;
		// new:
		stream.newObject(ExistentialRestriction.CLASS);
		stream.write(ByteCode.DUP);
		// constructor:
		stream.load(XQueryClassInstance.DYNAMIC_INDEX);
		stream.push(m_refinable.getQueriableIndex());
		stream.push(getLexicalForm());
		stream.push(m_globalConditionSet);
		stream.push(m_inputMode);
		stream.push(m_axis);
		stream.push(m_isMarkedForPartialPushdown);
		stream.invoke(ExistentialRestriction.CONSTRUCTOR);
		// include the meta nodes
		for (Iterator includedIterator = m_included.iterator(); includedIterator.hasNext();) {
			MetaReference includedByReference = (MetaReference)includedIterator.next();
			MetaReference included = includedByReference.correlateTo(m_refinable.getIncluded());
			// meta-reference handle
			push = included;
			stream.write(ByteCode.DUP);
			stream.push(push.getHandle());
			push = includedByReference;
			stream.push(push.getHandle());
			stream.invoke(ExistentialRestriction.INCLUDE_META_NODE);
		}
	}

	/**
	 * Reference the restriction.
	 */
	public void reference(final ByteCodeOutputStream stream, final CompilerCache cache) {
		Refinable referenceRefinable = m_refinable;
		// detect cached
		if (m_refinable.isCached()) {
			referenceRefinable = (Refinable)((Cached)referenceRefinable).getCached(false, null);
		}
		// load position
		referenceRefinable.reference(stream, cache);
		// apply refinable stratum cast
		stream.checkCast(getLexicalForm(), Restrictable.CLASS);
	}

	/**
	 * Stream byte-code preamble.
	 * <p>
	 * @param cache The compiler cache.
	 * @param stream The target byte-code stream.
	 * @return The specified byte-code stream.
	 */
	public final ByteCodeOutputStream preambleImpl(final CompilerCache cache, final ByteCodeOutputStream stream) {
		assert cache != null: "RestrictExists::preambleImpl(): compilerCache is null.";
		assert stream != null: "RestrictExists::preambleImpl(): byteCodeOutputStream is null.";
		// reference on stack
		reference(stream, cache);
		// set condition indicator
		stream.push(m_conditionSet);
		// build the creation object
		buildPushObject(cache, stream);
		// add
		doPush(stream);
		// carry on
		return stream;
	}

	/**
	 * Perform push configuration. Perform irrespective of condition.
	 * @param stream The code to receive construction operation.
	 */
	protected void doPush(final ByteCodeOutputStream stream) {
		// m_isExistence picks between a non-empty test and an empty test on the same built
		// restriction object.
		stream.invoke(m_isExistence ? Restrictable.EXISTS : Restrictable.EMPTY);
	}

	public final ByteCodeOutputStream render(final CompilerCache cache, final ByteCodeOutputStream stream) {
		// The restriction is built entirely in the preamble, by being registered as an
		// initializer; nothing is emitted at this point.
		cache.addInitializer(this);
		return stream;
	}
}
