package com.drabenix.xquery.plan.physical.pushdown;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.io.pushdown.DynamicRestrictable;
import com.drabenix.xquery.io.pushdown.SimpleRestriction;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.operator.Operator;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.cache.Cached;
import com.drabenix.xquery.plan.physical.verify.CheckAtomic;

import java.util.Iterator;

/*
 * Pushes a restriction whose comparison value is computed at run time down to the DynamicRestrictable
 * referenced by a refinable.
 */
public class RestrictDynamic extends AbstractPushable {

	/*--------------------{Members}--------------------*/
	protected final Refinable m_refinable;
	protected final int m_globalConditionSet;
	protected final int m_conditionSet;
	protected final int m_inputMode;
	protected final int m_axis;
	protected final MetaReferenceSet m_included;

	private final boolean m_isGeneral;
	private final int m_dataType;
	private final Operator m_operator;
	private final PlanStep m_operand;

	private RestrictDynamic m_next;
	private Provider m_dynamicValue;
	private VarReference m_constantVar;
	private VarReference m_flagVar;
	private VarReference m_upCastVar;

	/*--------------------{Constructor(s)}--------------------*/
	public RestrictDynamic(final XQueryExpression lexical, final int globalConditionSet, final int conditionSet, final Refinable refinable, final int inputMode, final int axis, final MetaReferenceSet included, final boolean isGeneral, final int dataType, final Operator operator, final PlanStep operand) {
		super(lexical);
		// check contract obligations
		assert lexical != null: "RestrictDynamic(): lexical is null.";
		assert refinable != null: "RestrictDynamic(): refinable is null.";
		assert included != null: "RestrictDynamic(): included is null.";
		// set members
		m_globalConditionSet = globalConditionSet;
		m_conditionSet = conditionSet;
		m_isGeneral = isGeneral;
		m_refinable = refinable;
		m_inputMode = inputMode;
		m_axis = axis;
		m_included = included;
		m_dataType = dataType;
		m_operator = operator;
		m_operand = operand;
	}

	/*--------------------{Methods}--------------------*/
	/**
	 * Indicates the disposition of the step as partitionable.
	 * @return The partitionable dispositon.
	 */
	public final char getDisposition() {
		return 'p';
	}

	public final void render(final QNameTable nameTable, final OutputSequence outputSequence, final int depth) throws TLException {
		// key index
		int k = 0;
		// output this
		outputSequence.storeElement(++k, Physical.NAMESPACE_PREFIX, nameTable.get("http://www.vendor.example/xquery/physical-plan", "restrict-dynamic"), depth, null, false);
		outputSequence.storeAttribute(++k, null, nameTable.get(null, "is-general"), XSBoolean.getBoolean(m_isGeneral), depth + 1, null, null, true);
		outputSequence.storeAttribute(++k, null, nameTable.get(null, "data-type"), DataTypes.NAMES[m_dataType], depth + 1, null, null, true);
		outputSequence.storeAttribute(++k, null, nameTable.get(null, "operator"), m_operator.getName(), depth + 1, null, null, true);
		// render sequence
		PlanStep planStep = m_operand;
		while (planStep != null) {
			planStep.render(nameTable, outputSequence, depth + 1);
			planStep = planStep.next();
		}
	}

	/**
	 * Perform pre-compilation activation.
	 * @param cache The compilation world.
	 */
	public void setup(final CompilerCache cache) {
		super.setup(cache);
		PlanStep planStep;
		// allocate variables
		m_constantVar = VarReference.create(ClassInfo.PRIMITIVE_INT, cache);
		m_flagVar = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, cache);
		m_upCastVar = VarReference.create(m_dataType, cache);
		// set up physical operand steps
		planStep = m_operand;
		while (planStep != null) {
			if (!planStep.isLogical()) {
				((PhysicalStep)planStep).setup(cache);
			}
			planStep = planStep.next();
		}
		// delegate next
		if (m_next != null) {
			m_next.setup(cache);
		}
	}

	/**
	 * Indicate stack utilization.
	 * @return The stack utilization.
	 */
	public final short getStackUsage() {
		return 15;
	}

	/**
	 * Indicate stack net utilization.
	 * @return The stack utilization.
	 */
	public final short getStackNetUsage() {
		return 0;
	}

	/**
	 * Stream out plan-step.
	 * <p>
	 * @param cache The compiler cache.
	 * @param stream The target byte-code stream.
	 * @return The specified byte-code stream.
	 */
	public final ByteCodeOutputStream render(final CompilerCache cache, final ByteCodeOutputStream stream) {
		// skip when the restriction is already defined
		stream.load(m_flagVar);
		// The flag is set once a non-singleton value has defined the restriction, so later passes
		// jump past the whole definition block.
		int landMark0 = stream.ifNotEqualToZero();
		reference(stream, cache);
		stream.load(m_constantVar);
		// The handle stored by doPush in the preamble identifies which dynamic restriction is
		// being reset before it is defined again.
		stream.invoke(DynamicRestrictable.RESET_RESTRICTION);
		// render resources
		PhysicalStep physicalStep;
		Provider provider = null;
		PlanStep planStep = m_operand;
		while (planStep != null) {
			if (!planStep.isLogical()) {
				physicalStep = (PhysicalStep)planStep;
				// CheckAtomic steps are neither installed nor taken as the provider; typeCheck
				// does the cast or check of the operand value itself.
				if (physicalStep.getClass() != CheckAtomic.class) {
					// selectively detect provider
					if (physicalStep.isProvider()) {
						provider = (Provider)physicalStep;
					}
					// install step but check atomic
					physicalStep.notifyAdded();
					physicalStep.install(cache, stream);
				}
			}
			planStep = planStep.next();
		}
		// assert provider
		assert provider != null: "RestrictDynamic::render(): by definition a provider should exist for the operand.";
		m_dynamicValue = provider;
		// detect singleton value
		if (provider.isSingleton()) {
			typeCheck(cache, stream, provider);
			reference(stream, cache);
			// The swaps put the restrictable below the typed value, then the condition set and
			// constant handle between them, giving the argument order DEFINE_RESTRICTION takes.
			stream.swap();
			stream.push(m_conditionSet);
			stream.swap();
			stream.load(m_constantVar);
			stream.swap();
			stream.invoke(DynamicRestrictable.DEFINE_RESTRICTION);
		} else {
			// initiate conditional dynamic restriction
			int landMark1 = stream.ifEqualToZero();
			// A non-singleton provider leaves an item, not an atomic value, so the typed value is
			// taken out before the type check.
			stream.invoke(XMLTypes.GET_TYPED_VALUE);
			typeCheck(cache, stream, provider);
			reference(stream, cache);
			stream.swap();
			stream.push(m_conditionSet);
			stream.swap();
			stream.load(m_constantVar);
			stream.swap();
			stream.invoke(DynamicRestrictable.DEFINE_RESTRICTION);
			// take control on first and only iteration
			stream.takeControl(provider);
			// mark end
			stream.land(landMark1);
			// set flag
			stream.pop();
			stream.push(true);
			stream.store(m_flagVar);
		}
		// reset dynamic data-flow
		provider.reset(cache, stream);
		// mark end
		stream.land(landMark0);
		// render next
		return m_next != null ? m_next.render(cache, stream) : stream;
	}

	/**
	 * Clean up this plan-step and its physical operand steps.
	 * @param cache The compiler cache.
	 * @param stream The current byte-code stream.
	 */
	public final void cleanUp(final CompilerCache cache, final ByteCodeOutputStream stream) {
		super.cleanUp(cache, stream);
		// deflate operand
		PlanStep planStep = m_operand;
		while (planStep != null) {
			if (!planStep.isLogical()) {
				// clean up physical plan-step
				((PhysicalStep)planStep).cleanUp(cache, stream);
			}
			planStep = planStep.next();
		}
	}

	/**
	 * Build a push object opcode on the provided message queue.
	 * @param cache The compilation cache of static context.
	 * @param stream The compilation stream of byte-code.
	 */
	protected void buildPushObject(final CompilerCache cache, final ByteCodeOutputStream stream) {
		MetaReference push;
		// new:
		stream.newObject(SimpleRestriction.CLASS);
		stream.dup();
		// constructor:
		stream.load(XQueryClassInstance.DYNAMIC_INDEX);
		stream.push(m_refinable.getQueriableIndex());
		stream.push(getLexicalForm());
		stream.push(m_isGeneral);
		stream.push(m_globalConditionSet);
		stream.push(m_dataType);
		stream.push(m_operator.getIdentifier());
		stream.push(m_inputMode);
		stream.push(m_axis);
		stream.push(true);
		stream.push(isMarkedForPartialPushdown());
		stream.invoke(SimpleRestriction.CONSTRUCTOR);
		// include the meta nodes
		for (Iterator includedIterator = m_included.iterator(); includedIterator.hasNext();) {
			MetaReference includedByReference = (MetaReference)includedIterator.next();
			MetaReference included = includedByReference.correlateTo(m_refinable.getIncluded());
			// meta-reference handle
			push = included;
			stream.dup();
			stream.push(push.getHandle());
			// meta-reference handle
			push = includedByReference;
			stream.push(push.getHandle());
			stream.invoke(SimpleRestriction.INCLUDE_META_NODE);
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
		stream.checkCast(getLexicalForm(), DynamicRestrictable.CLASS);
	}

	/**
	 * Stream byte-code preamble.
	 * <p>
	 * @param cache The compiler cache.
	 * @param stream The target byte-code stream.
	 * @return The specified byte-code stream.
	 */
	public final ByteCodeOutputStream preambleImpl(final CompilerCache cache, final ByteCodeOutputStream stream) {
		// reference the dynamic resource facet 
		reference(stream, cache);
		// push condition set
		stream.push(m_conditionSet);
		// build operation object
		buildPushObject(cache, stream);
		// add
		doPush(stream);
		// Preambles of the chained restrictions follow in order, each storing its own constant
		// handle and clearing its own flag.
		return m_next != null ? m_next.preambleImpl(cache, stream) : stream;
	}

	/**
	 * Perform push configuration. Perform irrespective of condition.
	 * @param stream The code to receive construction operation.
	 */
	protected void doPush(final ByteCodeOutputStream stream) {
		// invoke factory
		stream.invoke(DynamicRestrictable.RESTRICT_DYNAMIC);
		// The value RESTRICT_DYNAMIC returns is kept so that render can reset and define this same
		// restriction at run time.
		stream.store(m_constantVar);
		stream.push(false);
		stream.store(m_flagVar);
	}

	/**
	 * Reset the operand plan-step.
	 * 
	 * @param cache The compile-cache containing all compilation services.
	 * @param stream The code to receive reset operation.
	 */
	public void reset(final CompilerCache cache, final ByteCodeOutputStream stream) {
		// Clearing the flag makes the next render pass define the restriction again from a new
		// dynamic value.
		stream.push(false);
		stream.store(m_flagVar);
		// m_dynamicValue is set only during render, so a reset requested before then has no
		// provider to rewind.
		if (m_dynamicValue != null) {
			m_dynamicValue.reset(cache, stream);
		}
	}

	/**
	 * Append the given restriction to the end of this chain.
	 * @param region The restriction to chain.
	 */
	public final void chain(final RestrictDynamic region) {
		// find tail
		RestrictDynamic tra;
		RestrictDynamic trb;
		// Walks to the tail of the chain; each element's setup, preamble and render then pass on
		// to m_next in turn.
		for (tra = this; (trb = tra.m_next) != null; tra = trb) {
		}
		// chain
		tra.m_next = region;
	}

	/**
	 * Type check.
	 * @param cache The compilation cache containing all compilation services. 
	 * @param stream The code to receive the cast or check operation. 
	 * @param provider The provider of the operand value.
	 */
	public void typeCheck(final CompilerCache cache, final ByteCodeOutputStream stream, final Provider provider) {
		// get the operand type
		int operandDatumType = provider.getType();
		// cast or check the operand value
		if ((m_dataType != 48) || (!AnalysisTools.isUntyped(operandDatumType))) {
			if ((!AnalysisTools.subClassOf(operandDatumType, m_dataType, StaticContext.getInstance()))) {
				// The cast target is kept in a variable; dupX1 and swap place it in the order
				// invokeXQueryCast expects, around the value.
				stream.load(m_upCastVar);
				stream.dupX1();
				stream.swap();
				stream.invokeXQueryCast(provider.getLexicalForm());
			} else if (!AnalysisTools.isUntyped(m_dataType)) {
				stream.checkCast(provider.getLexicalForm(), XMLTypes.getClassInfo(m_dataType));
			}
		}
	}
}
