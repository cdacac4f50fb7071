package com.drabenix.xquery.optimizer.pushdown;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.operator.Operator;
import com.drabenix.xquery.optimizer.OptimizationRecord;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.logical.LogicalStep;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.AbstractDataSource;
import com.drabenix.xquery.plan.physical.AbstractReference;
import com.drabenix.xquery.plan.physical.Compare;
import com.drabenix.xquery.plan.physical.ConstantProvider;
import com.drabenix.xquery.plan.physical.Exists;
import com.drabenix.xquery.plan.physical.External;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.cache.Cached;
import com.drabenix.xquery.plan.physical.functions.Property;
import com.drabenix.xquery.plan.physical.join.CacheJoin;
import com.drabenix.xquery.plan.physical.pushdown.Pushable;
import com.drabenix.xquery.plan.physical.pushdown.RestrictBinary;
import com.drabenix.xquery.plan.physical.pushdown.RestrictDynamic;
import com.drabenix.xquery.plan.physical.pushdown.RestrictExists;
import com.drabenix.xquery.plan.physical.pushdown.RestrictProperty;
import com.drabenix.xquery.plan.physical.pushdown.RestrictSimple;

/**
 * This optimization organizes predicates so that similar work can be pushed to the data source.
 *
 */

public class PushdownRestriction extends AbstractOptimization
{
	// array of values represents types of push-down optimizations this
	// restriction supports
	public static final int EXISTENTIAL = 1; // A restriction preceded by an
	// fn:exists() function
	public static final int SIMPLE_RESTRICTION = 2; // A comparison between
	// fixed parameters and a
	// reference
	public static final int SIMPLE_RESTRICTION_EXTERNAL = 3; // A comparison
	// between
	// external
	// parameters,
	// and a
	// reference
	public static final int BINARY_RESTRICTION = 4; // A comparison between two
	// binary references
	public static final int DYNAMIC_RESTRICTION = 5; // A comparison between two
	// dynamic (within iterate
	// scope) references
	public static final int PROPERTY_RESTRICTION = 6; // A comparison between
	// an attribute
	// (node property) and
	// a constant value.

	// the restriction that is pushed-down to the data source
	private final Restrict m_restrict;

	// these objects are root elements of the steps that make up the
	// restriction. The last object is the comparison step (or the exists step
	// for existential restrictions).
	protected final PhysicalStep[] m_steps;

	// Specifies that the comparison operator (ie, '<') has to be reversed
	private final boolean m_isFlipped;

	// the data source the restriction is pushed to
	private final Refinable m_context;

	// Common constructor used by all restriction types
	private PushdownRestriction(int type, Restrict restrict, boolean isFlipped,
			PhysicalStep[] steps, Refinable context)
	{
		super(type);
		assert restrict != null : "PushdownRestriction(): restrict is null.";
		assert context != null : "PushdownRestriction(): context is null.";
		// Or-groups are indexes, so a negative value would put the restriction in no condition set
		// that getConditionSet() or getOrGroup() could match.
		assert restrict.getOrGroup() >= 0 : "PushdownRestriction(): or-group is negative.";

		m_restrict = restrict;
		m_steps = steps;
		m_isFlipped = isFlipped;
		m_context = context;
	}

	// creates a restriction that may be pushed-down based on an existence
	// check
	public PushdownRestriction(Restrict restriction, Refinable context,
			Provider sequence, Exists exists)
	{
		// Layout for existential restrictions: m_steps[0] is the tested sequence and m_steps[1]
		// the Exists step; buildExistenceRestriction() reads them back by these positions.
		this(EXISTENTIAL, restriction, false, new PhysicalStep[] {sequence, exists}, context);

		assert sequence != null : "PushdownRestriction(): sequence is null.";
		assert exists != null : "PushdownRestriction(): exists is null.";
	}

	// creates a restriction that may be pushed-down based on simple comparison
	// operations
	public PushdownRestriction(Restrict restriction, Refinable context,
			Provider sequence, ConstantProvider constant, Compare comparison,
			boolean isFlipped)
	{
		// Layout: m_steps[0] is the referenced sequence, m_steps[1] the constant and m_steps[2]
		// the comparison; the build and query methods cast by these indexes, so the order must not
		// change.
		this(SIMPLE_RESTRICTION, restriction, isFlipped, new PhysicalStep[] {sequence, constant, comparison}, context);

		assert sequence != null : "PushdownRestriction(): sequence is null.";
		assert constant != null : "PushdownRestriction(): constant is null.";
		assert comparison != null : "PushdownRestriction(): comparison is null.";

		// partial pushdown of optimized FLWOR clauses
		if (comparison.requiresPartialPushdown())
		{
			markForPartialPushdown();
		}
	}

	// creates a restriction that may be pushed-down based on the property of a
	// data source
	public PushdownRestriction(Restrict restriction, Refinable context,
			Property property, ConstantProvider value, Compare comparison,
			boolean isFlipped)
	{
		// Here m_steps[0] is a Property rather than a Refinable, so getLeftHandSide() and
		// buildPropertyRestriction() resolve it indirectly to reach the data source.
		this(PROPERTY_RESTRICTION, restriction, isFlipped, new PhysicalStep[] {property, value, comparison}, context);

		assert property != null : "PushdownRestriction(): property is null.";
		assert value != null : "PushdownRestriction(): constant is null.";
		assert comparison != null : "PushdownRestriction(): comparison is null.";

		// partial pushdown of optimized FLWOR clauses
		if (comparison.requiresPartialPushdown())
		{
			markForPartialPushdown();
		}
	}

	// creates a restriction that may be pushed-down based on simple comparison
	// operations with an external parameter
	public PushdownRestriction(Restrict restriction, Refinable context,
			Provider sequence, External external, Compare comparison,
			boolean isFlipped)
	{
		// Same layout as the simple restriction, but m_steps[1] is an External whose value is not
		// known until run time.
		this(SIMPLE_RESTRICTION_EXTERNAL, restriction, isFlipped, new PhysicalStep[] {sequence, external,
		                                                                              comparison}, context);

		assert sequence != null : "PushdownRestriction(): sequence is null.";
		assert external != null : "PushdownRestriction(): constant is null.";
		assert comparison != null : "PushdownRestriction(): comparison is null.";

		// partial pushdown of optimized FLWOR clauses
		if (comparison.requiresPartialPushdown())
		{
			markForPartialPushdown();
		}
	}

	// creates a restriction that may be pushed-down that is based on comparing
	// two binary operations
	public PushdownRestriction(Restrict restriction, Refinable context,
			Provider sequenceLeft, Provider sequenceRight, Compare comparison)
	{
		// Both sides are references; no flip is applied, so the comparison operator is used as
		// written.
		this(BINARY_RESTRICTION, restriction, false, new PhysicalStep[] {sequenceLeft, sequenceRight, comparison}, context);

		assert sequenceLeft != null : "PushdownRestriction(): sequenceLeft is null.";
		assert sequenceRight != null : "PushdownRestriction(): sequenceRight is null.";
		assert comparison != null : "PushdownRestriction(): comparison is null.";

		// partial pushdown of optimized FLWOR clauses
		if (comparison.requiresPartialPushdown())
		{
			markForPartialPushdown();
		}
	}

	// creates a restriction that may be pushed-down that is based on comparing
	// two binary operations
	public PushdownRestriction(Restrict restriction, Refinable context,
			Provider sequenceLeft, Provider sequenceRight, Compare comparison,
			boolean isFlipped)
	{
		this(BINARY_RESTRICTION, restriction, isFlipped, new PhysicalStep[] {sequenceLeft, sequenceRight,
		                                                                     comparison}, context);

		assert sequenceLeft != null : "PushdownRestriction(): sequenceLeft is null.";
		assert sequenceRight != null : "PushdownRestriction(): sequenceRight is null.";
		assert comparison != null : "PushdownRestriction(): comparison is null.";

		// partial pushdown of optimized FLWOR clauses
		if (comparison.requiresPartialPushdown())
		{
			markForPartialPushdown();
		}
	}

	@Override
	public String toString()
	{
		return m_restrict.toString();
	}

	@Override
	public boolean isProhibitive()
	{
		// An optimization that is still valid blocks others; invalidation lifts that.
		return !m_isInvalidated;
	}

	// this method does the actual work of optimizing the logical plan
	@Override
	public LogicalStep optimize(ExecutionPlan plan, LogicalStep step)
	{
		assert plan != null : "PushdownRestriction::optimize(): executionPlan is null.";

		// An invalidated restriction leaves the plan as it is and hands the step back so the
		// caller can go on with it.
		if (m_isInvalidated)
		{
			return step;
		}
		else
		{
			// get the restrict and data source objects and push the associated
			// properties to the data source.
			Restrict restrict = getRestriction();
			// Anything extracted from the restriction is moved to run just before it, so it still
			// runs even if the restriction is replaced or, for a dynamic restriction, removed below.
			PhysicalStep extracted = restrict.extract(false, '1');
			if (extracted != null)
			{
				plan.delete(extracted);
				plan.insertBefore(extracted, restrict);
			}
			Pushable push = buildPushdownStep(plan);
			// A dynamic restriction builds no step and returns null; it has already attached
			// itself to the data source, so nothing is inserted here.
			if (push != null)
			{
				push.setRestrict(restrict);
				// With full pushdown the data source does all the filtering, so the Restrict is
				// dropped. With partial pushdown both are kept: the pushed step goes one scope
				// deeper, right after the Restrict.
				if (!m_isMarkedForPartialPushdown)
				{
					plan.replaceAll(restrict, push);
				}
				else
				{
					plan.insertAfter(push, restrict, restrict.getScope() + 1);
				}
			}
		}

		// Returning null tells the caller that this step has been handled.
		return null;
	}

	@Override
	public void record(OptimizationRecord record, boolean blocked)
			throws TLException
	{
		if (record.isOfInterest(2))
		{
			String phase;

			// Only dynamic restrictions are reported under their own phase name; every other type
			// is logged as "pushdown-restriction".
			switch (m_type)
			{
				case DYNAMIC_RESTRICTION:
					phase = "dynamic-restriction";
					break;
				default:
					phase = "pushdown-restriction";
					break;
			}

			if (blocked)
			{
				record
						.onBlockedOptimization(phase, m_restrict.getLexical(),
								2, m_restrict, null);
			}
			else
			{
				record.onOptimization(phase, m_restrict.getLexical(),
						2, m_restrict);
			}
		}
	}

	// returns the data source the restriction is pushed to
	@Override
	public final Provider getContext()
	{
		return m_context;
	}

	// returns which "or" group the restriction belongs to
	public final int getConditionSet()
	{
		return m_restrict.getOrGroup();
	}

	@Override
	public final boolean withinMultipleConditionSets()
	{
		return !m_restrict.getGroup().isAlone();
	}

	public final Refinable getLeftHandSide()
	{
		if (m_type == PROPERTY_RESTRICTION)
		{
			// For property restrictions the left side is the node that owns the property, not the
			// Property step itself.
			return (Refinable) ((Property) m_steps[0]).resolveIndirect();
		}
		else
		{
			return (Refinable) m_steps[0];
		}
	}

	public final Property getProperty()
	{
		assert m_type == PROPERTY_RESTRICTION;

		return (Property) m_steps[0];
	}

	/**
	 * Reports whether the constant side holds more than one value. Only simple restrictions, plain
	 * or external, may call this; with assertions off, any other type returns false.
	 */
	public final boolean isConstantSideSequence()
	{
		boolean result = false;

		switch (m_type)
		{
			case PushdownRestriction.SIMPLE_RESTRICTION:
			{
				result = ((ConstantProvider) m_steps[1]).getCount() > 1;
				break;
			}
			case PushdownRestriction.SIMPLE_RESTRICTION_EXTERNAL:
			{
				result = !((External) m_steps[1]).isSingleton();
				break;
			}
			default:
			{
				assert false : "Method is illegal in cases where m_type is " + m_type;
			}
		}

		return result;
	}

	/*
	 * static methods
	 */

	// Pushdown of dynamic restrictions are somewhat special. While similar to a
	// simple-restriction, since the comparison value is a reference the
	// only way to perform the restrict is to repeatedly ask for the current
	// value of the reference.
	public static PushdownRestriction createDynamicRestriction(
			Restrict restriction, Refinable context, Compare comparison,
			Refinable referenceLeft, Provider referenceRight, boolean isFlipped)
	{
		PushdownRestriction restrict;

		restrict = new PushdownRestriction(DYNAMIC_RESTRICTION, restriction, isFlipped, new PhysicalStep[] {referenceLeft,
		                                                                                                    referenceRight, comparison}, context);

		return restrict;
	}

	public final int getOrGroup()
	{
		return m_restrict.getOrGroup();
	}

	public final int getGlobalOrGroup()
	{
		return m_restrict.getGlobalOrGroup();
	}

	public final Restrict getRestriction()
	{
		return m_restrict;
	}

	public final Pushable buildPushdownStep(ExecutionPlan plan)
	{
		Pushable result;

		switch (m_type)
		{
			case EXISTENTIAL:
			{
				result = buildExistenceRestriction();
				break;
			}
			case SIMPLE_RESTRICTION:
			{
				result = buildSimpleRestriction();
				break;
			}
			case SIMPLE_RESTRICTION_EXTERNAL:
			{
				result = buildSimpleRestrictionExternal();
				break;
			}
			case BINARY_RESTRICTION:
			{
				result = buildBinaryRestriction();
				break;
			}
			case DYNAMIC_RESTRICTION:
			{
				result = buildDynamicRestriction(plan);
				break;
			}
			case PROPERTY_RESTRICTION:
			{
				result = buildPropertyRestriction();
				break;
			}
			default:
			{
				throw new UnsupportedOperationException();
			}
		}

		// partial pushdown of optimized FLWOR clauses
		if (isMarkedForPartialPushdown())
		{
			result.markForPartialPushdown();
		}

		return result;
	}

	// ===== implementation =====================================================

	protected final boolean isFlipped()
	{
		return m_isFlipped;
	}

	protected RestrictExists buildExistenceRestriction()
	{
		Refinable contextSource;
		Exists existenceStep;
		Refinable step;

		assert m_steps[0] instanceof Refinable : "PushdownRestriction::buildExistenceRestriction(): sequence is not refinable.";
		assert getContext() != null : "PushdownRestriction::buildExistenceRestriction(): context is not refinable.";

		contextSource = (Refinable) getContext();
		step = (Refinable) m_steps[0];
		existenceStep = (Exists) m_steps[1];

		return new RestrictExists(m_restrict.getLexical(),
				getGlobalOrGroup(), getOrGroup(), contextSource, step
						.getInputMode(), step.getAxis(), step.getIncluded(),
				existenceStep.isExistence());
	}

	protected RestrictSimple buildSimpleRestriction()
	{
		Refinable contextSource;
		Compare comparisonStep;
		Refinable step;
		ConstantProvider constantStep;

		assert m_steps[0] instanceof Refinable : "PushdownRestriction::buildSimpleRestriction(): sequence is not refinable.";
		assert getContext() != null : "PushdownRestriction::buildSimpleRestriction(): context is not refinable.";

		contextSource = (Refinable) getContext();
		step = (Refinable) m_steps[0];
		constantStep = (ConstantProvider) m_steps[1];
		comparisonStep = (Compare) m_steps[2];

		return new RestrictSimple(comparisonStep.getLexicalForm(),
				getGlobalOrGroup(), getOrGroup(), contextSource, step
						.getInputMode(), step.getAxis(), step.getIncluded(),
				comparisonStep.isGeneral(), comparisonStep.getDataType(),
				m_isFlipped ? comparisonStep.getReverseOperator()
						: comparisonStep.getOperator(), castToComparisonType(
						constantStep, comparisonStep.getDataType()));
	}

	protected RestrictProperty buildPropertyRestriction()
	{
		Property propertyStep;
		Compare comparisonStep;
		Refinable contextSource;
		ConstantProvider constantStep;

		assert m_steps[0] instanceof Property : "PushdownRestriction::buildPropertyRestriction(): step is not Property.";
		assert getContext() != null : "PushdownRestriction::buildPropertyRestriction(): context is not refinable.";

		propertyStep = (Property) m_steps[0];
		constantStep = (ConstantProvider) m_steps[1];
		comparisonStep = (Compare) m_steps[2];

		// The Property resolves to the node it belongs to, and the restriction is pushed to that
		// node rather than to getContext().
		contextSource = (Refinable) propertyStep.resolveIndirect();

		return new RestrictProperty(comparisonStep.getLexicalForm(),
				getGlobalOrGroup(), getOrGroup(), contextSource, propertyStep,
				comparisonStep.isGeneral(), comparisonStep.getDataType(),
				m_isFlipped ? comparisonStep.getReverseOperator()
						: comparisonStep.getOperator(), castToComparisonType(
						constantStep, comparisonStep.getDataType()));
	}

	protected RestrictSimple buildDynamicRestriction(ExecutionPlan plan)
	{
		Refinable contextSource;
		Compare comparisonStep;
		Refinable step;
		Operator operator;
		Provider referenceRight;
		PlanStep next;
		Object restricted;

		assert m_steps[0] instanceof Refinable : "PushdownRestriction::buildSimpleRestriction(): sequence is not refinable.";
		assert getContext() != null : "PushdownRestriction::buildSimpleRestriction(): context is not refinable.";

		contextSource = (Refinable) getContext();
		step = (Refinable) m_steps[0];
		comparisonStep = (Compare) m_steps[2];
		referenceRight = (Provider) m_steps[1];

		// if the context source is cached, work on the cached steps instead
		if (contextSource.isCached())
		{
			Refinable root;

			root = contextSource;
			while (root.getParent() != null)
			{
				root = root.getParent();
			}
			assert root instanceof CacheJoin : "PushdownRestriction::buildDynamicRestriction(): root is not a cache-join.";

			// The root may already have been uncached by an earlier restriction; in that case it
			// is no longer in the plan, and only the lookups below are needed.
			if (root.isIncludedInPlan())
			{
				((CacheJoin) root).uncache(plan);

				assert step.isCached() : "PushdownRestriction(): if the root of the join is cached, by definition the sequence should be.";

				plan.replace(root, ((Cached) root).getCached(false, null));
			}

			step = step.isCached() ? (Refinable) ((Cached) step).getCached(
					false, null) : step;
			contextSource = contextSource.isCached() ? (Refinable) ((Cached) contextSource)
					.getCached(false, null)
					: contextSource;
		}

		// the reference chain starts right after the restriction (flipped) or
		// right after the sequence step
		if (m_isFlipped)
		{
			restricted = getRestriction();
		}
		else
		{
			restricted = step;
		}

		// find the first step of the reference chain
		for (next = referenceRight; next.previous() != restricted; next = next
				.previous())
		{
			;
		}
		// The restriction and its steps are removed from the plan, and the ends of the chain are
		// cut so that it stands on its own inside RestrictDynamic.
		plan.deleteAll(getRestriction(), true);
		comparisonStep.previous().setNext(null);
		referenceRight.setNext(null);

		operator = m_isFlipped ? comparisonStep.getReverseOperator()
				: comparisonStep.getOperator();
		RestrictDynamic result = new RestrictDynamic(comparisonStep.getLexicalForm(), getGlobalOrGroup(), getOrGroup(),
														contextSource,
														step.getInputMode(),
														step.getAxis(),
														step.getIncluded(),
														comparisonStep.isGeneral(),
														comparisonStep.getDataType(), operator, next);

		// attach the restriction to the reference or to the data source
		// directly
		if (contextSource.isChildReference())
		{
			((AbstractReference) contextSource).restrict(result);
		}
		else
		{
			((AbstractDataSource) contextSource).restrict(result);
		}

		// The restriction is already attached to the source, so null tells optimize() there is
		// nothing to insert.
		return null;
	}

	protected RestrictSimple buildSimpleRestrictionExternal()
	{
		Refinable contextSource;
		Compare comparisonStep;
		Refinable step;
		External externalStep;

		assert m_steps[0] instanceof Refinable : "PushdownRestriction::buildSimpleRestrictionExternal(): sequence is not refinable.";
		assert getContext() != null : "PushdownRestriction::buildSimpleRestrictionExternal(): context is not refinable.";

		contextSource = (Refinable) getContext();
		step = (Refinable) m_steps[0];
		externalStep = (External) m_steps[1];
		comparisonStep = (Compare) m_steps[2];

		return new RestrictSimple(comparisonStep.getLexicalForm(),
				getGlobalOrGroup(), getOrGroup(), contextSource, step
						.getInputMode(), step.getAxis(), step.getIncluded(),
				comparisonStep.isGeneral(), comparisonStep.getDataType(),
				(m_isFlipped ? comparisonStep.getReverseOperator()
						: comparisonStep.getOperator()), externalStep);
	}

	protected Pushable buildBinaryRestriction()
	{
		Refinable contextSource;
		Compare comparisonStep;
		Refinable step;
		Refinable right;

		assert m_steps[0] instanceof Refinable : "PushdownRestriction::buildBinaryRestriction(): sequence is not refinable.";
		assert getContext() != null : "PushdownRestriction::buildBinaryRestriction(): context is not refinable.";

		contextSource = (Refinable) getContext();
		step = (Refinable) m_steps[0];
		right = (Refinable) m_steps[1];
		comparisonStep = (Compare) m_steps[2];

		return new RestrictBinary(comparisonStep.getLexicalForm(),
				getGlobalOrGroup(), getOrGroup(), contextSource, step
						.getInputMode(), step.getAxis(), step.getIncluded(),
				right.getInputMode(), right.getAxis(), right.getIncluded(),
				comparisonStep.isGeneral(), comparisonStep.getDataType(),
				m_isFlipped ? comparisonStep.getReverseOperator()
						: comparisonStep.getOperator());
	}

	/**
	 * Constants whose type is neither the comparison type nor a subtype of it are converted, so
	 * that the data source compares like with like. An empty provider gives an empty array.
	 */
	private static TypedValue[] castToComparisonType(ConstantProvider provider,
			int type)
	{
		TypedValue[] result;

		result = new TypedValue[provider.getCount()];

		for (int i = 0; i < result.length; i++)
		{
			TypedValue value = provider.getValue(i);
			int sourceType = value.getTypeId();

			if (sourceType != type
					&& !AnalysisTools.subClassOf(sourceType, type,
							StaticContext.getInstance()))
			{
				value = TypedValueFactory.typedValueFor(type, value);
			}

			result[i] = value;
		}

		return result;
	}
}
