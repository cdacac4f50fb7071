package com.drabenix.xquery.plan.physical.cache;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xquery.cache.Cache;
import com.drabenix.xquery.cache.CacheEntry;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.AnalysisToolsNov2005;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.dynamic.orderby.AbstractSortTable;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;

/**
 * Reorder represents a PhysicalStep that re-orders its inputs. Subclasses supply
 * the ordering criteria.
 */
public abstract class Reorder extends AbstractPhysicalStep
{
	final Provider m_source;
	protected boolean m_isStable;
	protected int m_sequenceCount;
	private VarReference m_entryIndex;
	private VarReference m_cacheIndex;

	private static final byte[][] TYPE_PROMOTION = new byte[DataTypes.NAMES.length][DataTypes.NAMES.length];
	private static final int PROMOTION_ERROR = 0;

	static
	{
		// TYPE_PROMOTION is indexed by [expected type][actual type]; an entry of PROMOTION_ERROR
		// marks a type mismatch.

		for (int i = 0; i < TYPE_PROMOTION.length; i++)
		{
			// Row PROMOTION_ERROR (0) is filled with the identity, so an expected type of 0
			// accepts any input type unchanged.
			TYPE_PROMOTION[PROMOTION_ERROR][i] = (byte) i;
			// The diagonal is the identity: an input already of the expected type is never
			// converted.
			TYPE_PROMOTION[i][i] = (byte) i;
		}

		// Every numeric type promotes to type 18.
		for (int i = 0; i < TYPE_PROMOTION.length; i++)
		{
			if (AnalysisToolsNov2005.isNumeric(i))
				TYPE_PROMOTION[18][i] = 18;
		}

		// Numeric types promote to type 22, except type 18 which stays itself.
		for (int i = 0; i < TYPE_PROMOTION.length; i++)
		{
			if (AnalysisToolsNov2005.isNumeric(i))
			{
				if (i != 18)
					TYPE_PROMOTION[22][i] = 22;
				else
					TYPE_PROMOTION[22][i] = 18;
			}
		}

		// Numeric types promote to type 17, except types 18 and 22 which stay themselves.
		for (int i = 0; i < TYPE_PROMOTION.length; i++)
		{
			if (AnalysisToolsNov2005.isNumeric(i))
			{
				if (i == 18)
					TYPE_PROMOTION[17][i] = 18;
				else if (i == 22)
					TYPE_PROMOTION[17][i] = 22;
				else
					TYPE_PROMOTION[17][i] = 17;
			}
		}

		// A lot of types promote to themselves ...
		for (int i = 0; i < TYPE_PROMOTION.length; i++)
		{
			// Every subtype of type 33 is accepted unchanged by the listed rows, except that row
			// 33 widens it to 33 itself.
			if (AnalysisToolsNov2005.subClassOf(i, 33))
			{
				TYPE_PROMOTION[33][i] = 33;
				TYPE_PROMOTION[45][i] = (byte) i;
				TYPE_PROMOTION[38][i] = (byte) i;
				TYPE_PROMOTION[42][i] = (byte) i;
				TYPE_PROMOTION[41][i] = (byte) i;
				TYPE_PROMOTION[13][i] = (byte) i;
				TYPE_PROMOTION[47][i] = (byte) i;
				TYPE_PROMOTION[32][i] = (byte) i;
				TYPE_PROMOTION[35][i] = (byte) i;
				TYPE_PROMOTION[51][i] = (byte) i;
				TYPE_PROMOTION[54][i] = (byte) i;
				TYPE_PROMOTION[52][i] = (byte) i;
				TYPE_PROMOTION[53][i] = (byte) i;
			}
		}

		// The numeric types 18, 22 and 17 keep their own type in these rows.
		TYPE_PROMOTION[33][18] = 18;
		TYPE_PROMOTION[45][18] = 18;
		TYPE_PROMOTION[38][18] = 18;
		TYPE_PROMOTION[42][18] = 18;
		TYPE_PROMOTION[41][18] = 18;
		TYPE_PROMOTION[13][18] = 18;
		TYPE_PROMOTION[47][18] = 18;
		TYPE_PROMOTION[32][18] = 18;
		TYPE_PROMOTION[35][18] = 18;
		TYPE_PROMOTION[51][18] = 18;
		TYPE_PROMOTION[54][18] = 18;
		TYPE_PROMOTION[52][18] = 18;
		TYPE_PROMOTION[53][18] = 18;

		TYPE_PROMOTION[33][22] = 22;
		TYPE_PROMOTION[45][22] = 22;
		TYPE_PROMOTION[38][22] = 22;
		TYPE_PROMOTION[42][22] = 22;
		TYPE_PROMOTION[41][22] = 22;
		TYPE_PROMOTION[13][22] = 22;
		TYPE_PROMOTION[47][22] = 22;
		TYPE_PROMOTION[32][22] = 22;
		TYPE_PROMOTION[35][22] = 22;
		TYPE_PROMOTION[51][22] = 22;
		TYPE_PROMOTION[54][22] = 22;
		TYPE_PROMOTION[52][22] = 22;
		TYPE_PROMOTION[53][22] = 22;

		TYPE_PROMOTION[33][17] = 17;
		TYPE_PROMOTION[45][17] = 17;
		TYPE_PROMOTION[38][17] = 17;
		TYPE_PROMOTION[42][17] = 17;
		TYPE_PROMOTION[41][17] = 17;
		TYPE_PROMOTION[13][17] = 17;
		TYPE_PROMOTION[47][17] = 17;
		TYPE_PROMOTION[32][17] = 17;
		TYPE_PROMOTION[35][17] = 17;
		TYPE_PROMOTION[51][17] = 17;
		TYPE_PROMOTION[54][17] = 17;
		TYPE_PROMOTION[52][17] = 17;
		TYPE_PROMOTION[53][17] = 17;

		// Types derived from type 48, and untyped types, compare as type 48 against
		// types 10, 2, 1, 4 and 5 (in either direction).
		for (int i = 0; i < TYPE_PROMOTION.length; i++)
		{
			// These cells are written after all rows above, so they override earlier entries for
			// rows and columns 10, 2, 1, 4 and 5.
			if (AnalysisToolsNov2005.subClassOf(i, 48)
					|| AnalysisTools.isUntyped(i))
			{
				TYPE_PROMOTION[10][i] = 48;
				TYPE_PROMOTION[i][10] = 48;

				TYPE_PROMOTION[2][i] = 48;
				TYPE_PROMOTION[i][2] = 48;

				TYPE_PROMOTION[1][i] = 48;
				TYPE_PROMOTION[i][1] = 48;

				TYPE_PROMOTION[4][i] = 48;
				TYPE_PROMOTION[i][4] = 48;

				TYPE_PROMOTION[5][i] = 48;
				TYPE_PROMOTION[i][5] = 48;
			}
		}
	}


	/**
	 * Creates a new instance
	 * @param host The XQueryExpression that created this step
	 * @param source The provider of the data to re-order
	 * @param sortStable Indicates whether the sort is stable
	 */
	public Reorder(XQueryExpression host, Provider source, boolean sortStable)
	{
		// m_entryIndex stays null until preamble or render creates it; both then use the same
		// variable.
		super(host);

		m_isStable = sortStable;
		m_source = source;
		m_sequenceCount = 0;
	}


	/**
	 * Renders the tokens that define this step to the passed output stream.
	 * @param nameTable The shared name table.
	 * @param outputSequence The output stream.
	 * @param depth The depth of the rendered element.
	 */
	@Override
	public void render(QNameTable nameTable, OutputSequence outputSequence, int depth) throws TLException
	{
		assert nameTable != null : "Reorder::render(): nameTable is null.";
		assert outputSequence != null : "Reorder::render(): outputSequence is null.";

		outputSequence.storeElement(
				1,
				Physical.NAMESPACE_PREFIX,
				nameTable.get("http://www.rainingdata.com/xquery/physical-plan", "reorder"),
				depth, null, false);
	}

	/**
	 * Generate a preamble for this step.
	 * @param context The CompilerContext that will hold any state information specific to this step.
	 * @param bcos The ByteCodeOutputStream into which the step's preamble should be emitted.
	 */
	@Override
	public ByteCodeOutputStream preamble(CompilerCache context, ByteCodeOutputStream bcos)
	{
		// Clears the entry variable to null before the content loop starts.
		if (m_entryIndex == null)
			m_entryIndex = VarReference.create(CacheEntry.CLASS, context);
		bcos.push((String) null);
		bcos.store(m_entryIndex);
		return bcos;
	}

	/**
	 * Sub-classes implement this to do a bunch of initialization, such as setting up sort criteria, making
	 * a new instance of a sort table, etc. etc.
	 */
	protected abstract void initialize(ByteCodeOutputStream body, CompilerCache context, VarReference entryVar);

	/**
	 * Returns the content loop body for this step (not including any downstream work).
	 * @param context Context information.
	 * @param bcos The ByteCodeOutputStream into which the step's body should be emitted.
	 */
	@Override
	protected ByteCodeOutputStream render(CompilerCache context, ByteCodeOutputStream bcos)
	{
		// Registering as initializer makes the generated code call initialize, which builds the
		// sort table this step's key calls use.
		context.addInitializer(this);

		// First, place the ordering criteria on the stack.
		orderCriteria(context, bcos);

		// Now: create the cache entry.
		if (m_entryIndex == null)
			m_entryIndex = VarReference.create(CacheEntry.CLASS, context);
		createCacheEntry(context, bcos, m_entryIndex, XQueryClassInstance.OUTPUT_INDEX);
		return bcos;
	}

	/**
	 * Three stack slots are needed at most, for example the cache, the source value and the
	 * sequence count during createCacheEntry.
	 */
	public short getStackUsage()
	{
		return 3;
	}

	public void reference(ByteCodeOutputStream target, CompilerCache context)
	{
		// Stuff the SortTable onto the stack.
		target.load(getCacheIndex(context));
	}

	public abstract void orderBy(boolean emptyLowest, boolean descending, Provider expression, int dataType);

	/**
	 * Prior to invoking Cache.createCacheEntry(), we have to do a runtime type check of the order expression. This
	 * method produces that bytecode.
	 */
	protected final void typePromote(ByteCodeOutputStream body, Provider order, VarReference entryVar)
	{
		// The static type of the order expression decides at compile time whether a runtime type
		// check is emitted.
		int t0 = order.getType();

		boolean n0 = AnalysisToolsNov2005.isNumeric(t0);
		boolean qn0 = AnalysisToolsNov2005.isNumeric(t0);

		// Non-numeric keys are only copied, so the stored key does not share state with the source
		// value.
		if (!(n0 || qn0))
		{
			body.push(true);
			body.invoke(XMLTypes.COPY_VALUE);
		}
		else
		{
			// Applies only to types 18 and 22; a NaN value is made empty so it sorts as an empty
			// key.
			if (qn0 || t0 == 18 || t0 == 22)
				body.invoke(NORMALIZE_NAN);

			body.push(getLexicalForm());
			body.load(XQueryClassInstance.DYNAMIC_INDEX);
			body.load(entryVar);
			// The check uses entryVar as the expected type id, which starts at 0 and so accepts
			// the first value unchanged.
			body.invoke(TYPE_CHECK);

			// The checked value is duplicated so its type id can be saved while the value stays on
			// the stack as the key.
			body.write(ByteCode.DUP);
			body.invoke(XMLTypes.GET_TYPE_ID);
			// Later keys must then promote to the type of earlier ones; a mismatch raises an
			// order-by type error.
			body.store(entryVar);
		}
	}

	/**
	 * Produce byte-code that creates an entry in a cache and updates the entry variable for subsequent use.
	 */
	public void createCacheEntry(
			CompilerCache context,
			ByteCodeOutputStream body,
			VarReference entryVar,
			VarReference outputIndex)
	{
		// Stored here so preamble and endCacheEntry use the same variable.
		m_entryIndex = entryVar;

		body.load(outputIndex);
		body.checkCast(getLexicalForm(), Cache.CLASS);
		if (m_source.isRefinable())
			((Refinable) m_source).reference(body, context);
		else
		{
			m_source.push(context, body);

			// A non-singleton provider leaves an extra value on the stack, which is popped so only
			// the entry argument remains.
			if (!m_source.isSingleton())
				body.write(ByteCode.POP);
		}

		// Pass the sequence count to the cache as each entry is created.
		body.push(++m_sequenceCount);

		body.invoke(Cache.CREATE_CACHE_ENTRY);
		body.store(m_entryIndex);
	}

	public VarReference getCacheIndex(CompilerCache context)
	{
		// Created lazily so every caller shares one variable holding the sort table.
		if (m_cacheIndex == null)
			m_cacheIndex = VarReference.create(AbstractSortTable.CLASS, context);

		return m_cacheIndex;
	}

	/**
	 * Emit code to terminate an individual entry
	 */
	public void endCacheEntry(ByteCodeOutputStream body, CompilerCache context)
	{
		body.load(XQueryClassInstance.OUTPUT_INDEX);
		body.checkCast(getLexicalForm(), Cache.CLASS);
		// Requires createCacheEntry to have run so m_entryIndex is set.
		body.load(m_entryIndex);
		body.checkCast(getLexicalForm(), CacheEntry.CLASS);
		body.push(true);
		body.invoke(Cache.END_CACHE_ENTRY);
	}

	/**
	 * Subclass implementations emit ordering criteria into the passed implementation.
	 */
	protected abstract void orderCriteria(CompilerCache context, ByteCodeOutputStream body);

	/**
	 * Returns a step that ends the current cache entry.
	 */
	public PlanStep entryEnder()
	{
		return new EntryEnder(this);
	}

	//=======================================================================================
	// Static data and methods injected into byte code.

	public final static ClassInfo CLASS = new ClassInfo(Reorder.class);

	public final static MethodInfo TYPE_CHECK =
			new MethodInfo(CLASS, "typeCheck", new Class[]{TypedValue.class, String.class, DynamicContext.class, int.class}, TypedValue.class);

    public final static MethodInfo NORMALIZE_NAN = new MethodInfo(CLASS, "normalizeNaN", TypedValue.class, TypedValue.class);

    /**
     * Only types 18 and 22 are checked for NaN; other values are returned untouched. The same
     * object is changed in place and returned.
     */
    public static TypedValue normalizeNaN(TypedValue value)
    {
        switch (value.getTypeId())
        {
            case 18:
            case 22:
                if (((XSNumeric) value).isNaN())
                    value.makeEmpty();
                break;
            default: break;
        }
        return value;
    }

	public static TypedValue typeCheck(TypedValue input, String lexicalForm, DynamicContext context, int expected)
			throws TLException
	{
		assert input != null;
		assert context != null;

		TypedValue result;
		int inputId = input.getTypeId();
		// Both ids index the table directly, so each must lie in 0 to DataTypes.NAMES.length - 1.
		byte promotedId = TYPE_PROMOTION[expected][inputId];

		if (inputId != promotedId)
		{
			// An error result still gets a value for id 0 here; context.error is expected to stop
			// evaluation.
			result = TypedValueFactory.typedValueFor(promotedId);
			if (promotedId == PROMOTION_ERROR)
				context.error(TypeException.orderByTypeMismatch(
						lexicalForm,
						DataTypes.NAMES[expected].toString(),
						DataTypes.NAMES[inputId].toString()));
			else
				result.castFrom(context, input);
		}
		else
			result = input;
		return result;
	}
}
