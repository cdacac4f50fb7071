/*
 * Compiles an XQuery typeswitch from an operand expression and an ordered list of clauses, the
 * last of which is the default clause. setBase resolves the operand and every clause body, binding
 * each named clause variable to the operand and resolving the non-default clause types. inline and
 * simplify then rewrite the same parts, and simplify drops non-default clauses whose type cannot
 * overlap the operand's. translate emits the operand, one InstanceOf/NextType test per non-default
 * clause, and then each body behind a TypeClause, with EndTypeswitch joining all results. setBase
 * must run before translate, because it sets the flag that makes translate materialize the
 * operand.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.metadata.CompoundMetaReferenceSet;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Consume;
import com.drabenix.xquery.plan.physical.InstanceOf;
import com.drabenix.xquery.plan.physical.NOP;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.cache.Temporary;
import com.drabenix.xquery.plan.physical.typeswitch.BeginTypeswitch;
import com.drabenix.xquery.plan.physical.typeswitch.EndTypeswitch;
import com.drabenix.xquery.plan.physical.typeswitch.NextType;
import com.drabenix.xquery.plan.physical.typeswitch.ResetSwitch;
import com.drabenix.xquery.plan.physical.typeswitch.TypeClause;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TypeswitchExpression extends Expression {
	// Constants
	public static final int CLASS_ID = getUniqueClassId();

	// Instance Variables
	private Sequence m_bound;
	/**
	 * Ordered clauses; the last entry is always treated as the default clause, so it gets no
	 * InstanceOf test, no dead-clause removal and no type resolution.
	 */
	private List<TypeswitchClause> m_clauses;
	/**
	 * Becomes true in setBase once any clause names a variable; translate then caches or consumes
	 * the operand so that clause variables read it through mark.
	 */
	private boolean m_getsAssigned;

	// Constructors
	public TypeswitchExpression(Sequence bound, List<TypeswitchClause> clauses) {
		assert (clauses.size() < 256) : "Unsupported.";
		m_bound = bound;
		m_clauses = clauses;
	}

	/**
	 * Deep-copies the operand and every clause body, but each new clause reuses the source
	 * clause's SequenceType object and bound name.
	 */
	private TypeswitchExpression(TypeswitchExpression other) throws TLException {
		super(other);
		m_bound = other.m_bound.copy();
		int clauseCount = other.m_clauses.size();
		m_clauses = new ArrayList<TypeswitchClause>(clauseCount);
		for (int ii = 0; ii < clauseCount; ++ii) {
			TypeswitchClause current = other.m_clauses.get(ii);
			TypeswitchClause clause = new TypeswitchClause(current.getSequenceType(), current.getSequence().copy(), current.getBoundName());
			m_clauses.add(clause);
		}
	}

	/**
	 * The operand is inlined first, so each clause variable is bound to the already inlined
	 * operand while its body is inlined.
	 */
	public Sequence inline(MetaReferenceSet context) throws TLException {
		m_bound = m_bound.inline(context);

		// Each clause body is inlined while its variable is bound to the bound expression.
		for (TypeswitchClause clause : m_clauses) {
			clause.bind(m_bound);
			clause.setSequence(clause.getSequence().inline(context));
			clause.unbind();
		}
		return this;
	}

	/**
	 * Requires at least one clause. The result type is rebuilt from the bodies of the clauses that
	 * survive, and removed clause bodies are never simplified.
	 */
	public Sequence simplify() throws TLException {
		assert (!m_clauses.isEmpty()) : "TypeswitchExpression::simplify - there is no default case.";

		m_bound = m_bound.simplify();
		SequenceType boundType = m_bound.getSequenceType();
		// No clause is eliminated when the bound expression is of an untyped,
		// non user-defined type (the common ancestor stands for a mixed type).
		boolean removeAll = (!boundType.isEmpty() && AnalysisTools.isUntyped(boundType.getBasicType()) && !boundType.lowestCommonAncestor().isUserDefined());
		for (Iterator<TypeswitchClause> it = m_clauses.iterator(); it.hasNext();) {
			TypeswitchClause clause = it.next();
			// it.hasNext() is false only for the last (default) clause, so the default always
			// survives. A clause is dropped only if removeAll is false and both argumentMatches
			// directions fail.
			if (it.hasNext() && !removeAll && !clause.getSequenceType().argumentMatches(boundType, isNov2003())
					&& !boundType.argumentMatches(clause.getSequenceType(), isNov2003())) {
				// A non-default clause whose type neither holds nor is held by the bound type is dead
				// (its body, not simplified, may not fit the bound type).
				it.remove();
			}
			else {
				Sequence next = clause.getSequence().simplify();
				clause.setSequence(next);
				// Merge the clause's result type into the expression's type.
				if (m_sequenceType == null) {
					m_sequenceType = new SequenceType(next.getSequenceType());
				}
				else {
					m_sequenceType.merge(next.getSequenceType(), false);
				}
			}
		}

		// Only non-default clauses are ever removed, so a single remaining clause is the default,
		// and its body replaces the whole typeswitch.
		if (m_clauses.size() == 1) {
			return m_clauses.get(0).getSequence();
		}
		else {
			return this;
		}
	}

	public Provider translate(ExecutionPlan plan, Provider context) throws TLException {
		Provider mark = m_bound.translate(plan, context);
		XQueryExpression anchor = m_bound.getLexicalValue();

		// Whether the operand is statically at most one item; a single item is consumed once and
		// bound through forBind instead of being cached.
		boolean isSingleton = !m_bound.getSequenceType().mayBeMultiple();
		if (m_getsAssigned) {
			int noEmpty = m_bound.inputMode(false);
			// Only when neither the runtime provider nor the static type is a singleton is the
			// operand stored in a Temporary; mark then becomes an indirect read of that cache.
			if (!mark.isSingleton() && !isSingleton) {
				Provider temp = new Temporary(anchor, mark, noEmpty);
				plan.add(temp);
				mark = temp.indirect(m_bound.getLexicalValue(), noEmpty, temp.getType(), false);
				plan.add(mark);
			}

			if (isSingleton) {
				plan.add(new Consume(mark, false));
				mark = mark.indirect(m_bound.getLexicalValue(), noEmpty, mark.getType(), true);
				plan.add(mark);
			}
		}

		// One slot per clause, but only the first end slots are filled by the test loop; the
		// default clause has no NextType.
		NextType[] nexts = new NextType[m_clauses.size()];
		BeginTypeswitch marker = new BeginTypeswitch(anchor, mark, getSequenceType(), nexts.length);
		plan.add(marker);

		// Compile instance of steps - one per non-default clause
		int count = -1, end = m_clauses.size() - 1;
		// The loop visits the indices of the non-default clauses. For example, with 3 clauses, end
		// is 2, tests are emitted for clauses 0 and 1, and count stops at 2, the default.
		while (++count < end) {
			SequenceType type = m_clauses.get(count).getSequenceType();
			plan.add(new InstanceOf(m_bound.getLexicalValue(), mark, type, false, m_bound.isFNDataApplied()));
			plan.add(nexts[count] = new NextType(marker, count));
		}

		Provider[] ends = new Provider[nexts.length];
		NOP join = new NOP();
		count = -1;
		// Added once, after all tests and before any body; the join NOP is added only at the very
		// end of the plan.
		ResetSwitch reset = (ResetSwitch) plan.add(new ResetSwitch(marker, join));
		// The step placed before the next body: a plain NOP for the first clause, then the
		// TypeClause created after the previous body.
		AbstractPhysicalStep trace = new NOP();
		boolean someIsSingle = false;

		// Compile return provider for each non-default clause
		int singles = 0;
		while (++count < end) {
			TypeswitchClause clause = m_clauses.get(count);
			Sequence target = clause.getSequence();
			InternalVariable variable = clause.getBoundVariable();
			if (variable != null) {
				if (isSingleton) {
					variable.forBind(m_bound);
				}
				variable.setProvider(mark);
			}

			// Each NextType is targeted at the step preceding its own clause's body, and its
			// setTarget result is what enters the plan here.
			plan.add(nexts[count].setTarget(trace));
			ends[count] = target.translate(plan, context);
			boolean returnsSingle = ends[count].isSingleton();
			someIsSingle |= returnsSingle;
			if (returnsSingle) {
				singles++;
			}

			// Records whether the body just compiled is a singleton; the TypeClause becomes the
			// target step for the following clause.
			trace = new TypeClause(reset, ends[count].isSingleton());
		}

		// Compile return provider of the default clause
		TypeswitchClause defaultOne = m_clauses.get(count);
		Sequence base = defaultOne.getSequence();
		InternalVariable var2 = defaultOne.getBoundVariable();
		if (var2 != null) {
			if (isSingleton) {
				var2.forBind(m_bound);
			}
			var2.setProvider(mark);
		}
		// translate needs at least two clauses: with one, trace stays a NOP and nexts[end-1] has
		// no slot. simplify turns a single-clause typeswitch into its body.
		assert(trace instanceof TypeClause);
		// The last test's failure path leads to the final TypeClause, which precedes the default
		// body.
		nexts[end-1].setDefault((TypeClause)trace);
		plan.add(trace);

		Provider terminate = base.translate(plan, context);
		ends[count] = terminate;

		boolean last = terminate.isSingleton();
		someIsSingle |= last;
		if (last) singles++;
		if (someIsSingle)
			marker.handleSingleton();

		EndTypeswitch fence = marker.getEnd();
		// EndTypeswitch gets every clause's result provider, the reset step and the singleton
		// count. For example, bodies that are single, multiple and single give singles = 2.
		fence.setSteps(ends, reset, singles);
		plan.add(fence);
		plan.add(join);
		return fence;
	}

	public Sequence copy() throws TLException {
		return new TypeswitchExpression(this);
	}

	public int getClassId() {
		return CLASS_ID;
	}

	public void setBase(MetaReferenceSet context, boolean resolvedGlobal, SchemaDefinition schema, Stack resolving) throws TLException {
		assert (!m_clauses.isEmpty()) : "TypeswitchExpression::simplify - there is no default case.";
		// The context gains one reference here before the operand and the clause bodies are
		// resolved against it.
		if (context != null) context.incrementRefs();
		m_bound.setBase(context, true, schema, resolving);
		int last = m_clauses.size();
		CompoundMetaReferenceSet meta = new CompoundMetaReferenceSet(last);
		for (int ii = 0; ii < last; ++ii) {
			TypeswitchClause clause = m_clauses.get(ii);
			Sequence target = clause.getSequence();
			if (clause.getBoundName() != null) {
				// The variable is bound to the operand only while its own body is resolved; unbind
				// follows for every clause.
				clause.bind(m_bound);
				m_getsAssigned = true;
			}
			target.setBase(context, true, schema, resolving);
			meta.associate(ii, target.getMetaInfo());
			clause.unbind();
			// Uses ii + 1 < last so that the default clause's type is never resolved.
			if (ii + 1 < last)
				clause.setSequenceType(clause.getSequenceType().resolve());
		}

		setMetaInfo(meta);
	}

	/**
	 * Replaces the body of the last (default) clause; the clause list must not be empty.
	 */
	public void setDefaultSequence(Sequence defaultSequence) {
		m_clauses.get(m_clauses.size() - 1).setSequence(defaultSequence);
	}
}
