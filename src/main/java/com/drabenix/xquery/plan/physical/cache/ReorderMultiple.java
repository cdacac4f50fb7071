package com.drabenix.xquery.plan.physical.cache;

import com.drabenix.xquery.cache.Cache;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.dynamic.orderby.AbstractSortTable;
import com.drabenix.xquery.dynamic.orderby.MultiKeySortTable;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Provider;

import java.util.ArrayList;
import java.util.List;

/**
 * ReorderMultiple represents a logical boundary at which cached data are re-ordered prior to passing
 * the data to a new, downstream PhysicalStep.
 */
public class ReorderMultiple extends Reorder
{
	protected final List<Criteria> m_criteria;
	private VarReference[] m_upCastVars;

	/**
	 * Creates a new ReorderMultiple instance.
	 */
	public ReorderMultiple(XQueryExpression host, Provider source, boolean sortStable)
	{
		super(host, source, sortStable);
		m_criteria = new ArrayList<Criteria>();
	}

    @Override
	public final void orderBy(boolean emptyLowest, boolean descending, Provider expression, int dataType)
	{
		m_criteria.add(new Criteria(emptyLowest, descending, expression, dataType));
	}

	@Override
	public void initialize(ByteCodeOutputStream body, CompilerCache context, VarReference entryVar)
	{
		int criteria = m_criteria.size();

		// Every up-cast variable starts at 0, meaning no key type has been seen yet.
		for (int i = 0; i < m_upCastVars.length; i++)
		{
			body.push(0);
			body.store(m_upCastVars[i]);
		}

		body.newObject(MultiKeySortTable.CLASS);
		body.write(ByteCode.DUP);
		body.load(XQueryClassInstance.DYNAMIC_INDEX); // context
		body.push(criteria); // number of ordering criteria
		body.push(m_isStable); // sort is stable
		body.invoke(MultiKeySortTable.CONSTRUCTOR);

		// Each criterion is registered under its index in insertion order, so index i in the table
		// matches m_criteria.get(i).
		for (int i = 0; i < criteria; i++)
		{
			Criteria criterium = m_criteria.get(i);

			body.write(ByteCode.DUP); // dup: sort table
			body.push(i); // index in the criteria set
			body.push(criterium.m_isEmptyLeast); // empty sorts lowest
			body.push(criterium.m_isDescending); // descending sort
			body.push(criterium.m_dataType); // data type
			body.invoke(MultiKeySortTable.SET_ORDERING_CRITERIA);
		}

		// Keep one copy of the sort table for the cache index.
		body.write(ByteCode.DUP);

		// Now: re-write the entry variable to point to the newly created root
		body.push(getLexicalForm()); // trace string
		body.push(0); // sequenceId
		body.push(0); // length
		body.push(1); // edgeCount
		body.invoke(Cache.GET_VIRTUAL_SEQUENCE_ROOT);
		body.store(entryVar);
		// The remaining copy of the sort table goes into the cache index variable.
		body.store(getCacheIndex(context));
	}


	/**
	 * Calculate the criteria as a set of pushes onto the stack.
	 */
	@Override
	protected void orderCriteria(CompilerCache context, ByteCodeOutputStream body)
	{
		// The ordering criteria are emitted in the reverse of the order in which they were added.
		for (int i = m_criteria.size() - 1; i >= 0; i--)
		{
			Criteria expression = m_criteria.get(i);
			// m_upCastVars is created in setup, which must run before this is emitted.
			typePromote(body, expression.m_provider, m_upCastVars[i]);
			body.load(XQueryClassInstance.OUTPUT_INDEX);
			body.checkCast(getLexicalForm(), AbstractSortTable.CLASS);
			// Swap puts the sort table below the key value so the KEY call receives table then
			// key.
			body.write(ByteCode.SWAP);
			body.invoke(AbstractSortTable.KEY);
		}
	}

	/**
	 * A singleton criterion adds 1 slot and any other adds 2; for example one singleton and one
	 * sequence give 3.
	 */
	public short getStackNetUsage()
	{
		int count = m_criteria.size();
		short result = 0;

		for (int i = count - 1; i >= 0; i--)
			result += m_criteria.get(i).m_provider.isSingleton() ? 1 : 2;
		return result;
	}

	@Override
	public void setup(CompilerCache context)
	{
		super.setup(context);

		// One up-cast variable per criterion, so all orderBy calls must come before setup.
		m_upCastVars = new VarReference[m_criteria.size()];

		for (int i = 0; i < m_upCastVars.length; i++)
			m_upCastVars[i] = VarReference.create(ClassInfo.PRIMITIVE_INT, context);
	}

	//----------------------------------------------------------------------------------
	// Inner classes

	/**
	 * Criteria contains all the information necessary to define an ordering criterion for the sort -- from the
	 * criterion expression to data type.
	 */
	private final static class Criteria
	{
		private final boolean m_isEmptyLeast;
		private final boolean m_isDescending;


		public final Provider m_provider;

		// The data type id of the criterion.
		public final int m_dataType;

		public Criteria(boolean emptyLeast, boolean descending, Provider propertyStep, int dataType)
		{
			m_isEmptyLeast = emptyLeast;
			m_isDescending = descending;
			m_provider = propertyStep;
			m_dataType = dataType;
		}
	}
}
