package com.drabenix.xquery.plan.physical.cache;

import com.drabenix.xquery.cache.Cache;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.dynamic.orderby.AbstractSortTable;
import com.drabenix.xquery.dynamic.orderby.SingleKeySortTable;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * ReorderSingle re-orders cached data by a single ordering criterion.
 */
public class ReorderSingle extends Reorder
{
	private Provider m_order;
	private boolean m_isEmptyLeast;
	private boolean m_isDescending;
	private int m_dataType;
	private VarReference m_upCastVar;


	public ReorderSingle(XQueryExpression host, Provider source, boolean sortStable)
	{
		super(host, source, sortStable);
	}


	/**
	 * Sets the single ordering criterion; a later call replaces an earlier one.
	 * @param emptyLeast Sort an empty sequence at the start of the sort order.
	 * @param descending Sort in a descending order.
	 * @param propertyStep The provider of the value on which to sort.
	 * @param dataType The data type of the column for sorting.
	 */
	@Override
	public final void orderBy(boolean emptyLeast, boolean descending, Provider propertyStep, int dataType)
	{
		assert propertyStep != null : "ReorderSingle::orderBy(): provider is null.";
		m_isEmptyLeast = emptyLeast;
		m_isDescending = descending;
		m_order = propertyStep;
		m_dataType = dataType;
		// This variable is replaced by the one setup creates; setup must therefore run after
		// orderBy.
		m_upCastVar = new VarReference(XMLTypes.getClassInfo(m_dataType));
	}

	@Override
	public void initialize(
			ByteCodeOutputStream body,
			CompilerCache context,
			VarReference entryVar)
	{
		// Starts at 0 so the first key is accepted unchanged and sets the key type for later ones.
		body.push(0);
		body.store(m_upCastVar);

		body.newObject(SingleKeySortTable.CLASS);
		body.write(ByteCode.DUP);
		body.load(XQueryClassInstance.DYNAMIC_INDEX); // context
		body.push(m_isEmptyLeast); // empty sorts lowest
		body.push(m_isDescending); // descending sort
		body.push(m_dataType);
		body.push(m_isStable); // sort is stable?
		body.invoke(SingleKeySortTable.CONSTRUCTOR);

		// Keep one copy of the sort table for the cache index.
		body.write(ByteCode.DUP);

		// Now: re-write the entry variable to point to the newly created root
		body.push(getLexicalForm()); // trace string
		body.push(0); // sequenceId
		body.push(0); // length
		body.push(1); // edgeCount
		body.invoke(Cache.GET_VIRTUAL_SEQUENCE_ROOT);
		body.store(entryVar);
		body.store(getCacheIndex(context));
	}

	/**
	 * Calculate the criteria as a set of pushes onto the stack.
	 */
	@Override
	protected void orderCriteria(CompilerCache context, ByteCodeOutputStream body)
	{
		typePromote(body, m_order, m_upCastVar);
		body.load(XQueryClassInstance.OUTPUT_INDEX);
		body.checkCast(getLexicalForm(), AbstractSortTable.CLASS);
		// Swap puts the sort table below the key value so the KEY call receives table then key.
		body.write(ByteCode.SWAP);
		body.invoke(AbstractSortTable.KEY);
	}

	@Override
	public final void setup(CompilerCache context)
	{
		// Replaces the variable created in orderBy with an int variable, which holds the type id
		// typePromote stores.
		m_upCastVar = VarReference.create(ClassInfo.PRIMITIVE_INT, context);
	}

	public final short getStackNetUsage()
	{
		// Requires orderBy to have been called; otherwise m_order is null.
		return (short) (m_order.isSingleton() ? 1 : 2);
	}
}
