package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.XQueryVersion;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.functions.FNFalse;
import com.drabenix.xquery.compile.optimized.EBVExpression;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.Item;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Constant;
import com.drabenix.xquery.plan.physical.EBV;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.sequence.EmptyProvider;
import com.drabenix.xquery.plan.physical.store.StoreAtomic;
import com.drabenix.xquery.plan.physical.store.StoreContent;
import com.drabenix.xquery.plan.physical.store.StoreText;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

/**
 * Base expression class for all expression types.  Describes properties that
 * must be supported by any expression.
 */
public abstract class Expression
	implements Sequence
{
    /** The meta information set associated with this expression. */
	protected MetaReferenceSet m_metaReferenceSet;

	/**
	 * The sequence type of the expression.  All expressions must provide an
	 * implementation of this; if they can't infer a precise type, they should
	 * fall back to item()*.
	 */
	protected SequenceType m_sequenceType;

	/** Whether or not this expression is unordered. */
	protected boolean m_isUnordered;

	/** The lexical value of the expression. */
	private XQueryExpression m_lexicalValue;

	/** Whether the fn:data() function has been applied to this expression. */
	protected boolean m_fnData;

	/** Whether the expression's input mode must be atomized data. */
	private boolean m_needsAtomization;

    /**
     * An expression that is functionally an empty sequence.
     */
	public static final Expression EMPTY = new Expression(new XQueryExpression("()"))
	{
		/**
		 * @see Sequence#getSequenceType()
		 * @return the empty sequence type.
		 */
		public SequenceType getSequenceType()
		{
			// The empty type is built with no alias, since this shared instance has no name of its
			// own.
			return SequenceType.getEmpty(null);
		}

		/**
		 * @see Sequence#getCount()
		 * @return 0.
		 */
		public int getCount()
		{
			return 0;
		}

		public void setLexicalValue(XQueryExpression str) {}


		public void callFnData() {}


		public MetaReferenceSet getMetaInfo()
		{
			return MetaReferenceSet.EMPTY;
		}


		// Declared final so no subclass of the empty sequence can change its boolean value, which
		// is always false.
		public final LiteralExpression effectiveBooleanValue()
		{
			return FNFalse.FALSE;
		}



		public final void setBase(MetaReferenceSet base, boolean bFirst, SchemaDefinition typeDefs, Stack<MetaReferenceSet> stack)
		{
		}
		public final Sequence simplify()
		{
			return this;
		}
		public final boolean isStatic()
		{
			return true;
		}
		public Sequence copy()
		{
			return this;
		}
		public final Provider translate(ExecutionPlan plan, Provider expectedResult)
		{
			// Even an empty sequence adds a provider to the plan, so consumers still have an
			// upstream step to read from.
			return (Provider) plan.add(new EmptyProvider());
		}
		public final long getSource()
		{
			return 0;
		}
		public int getClassId()
		{
			return 0;
		}


        public final void setLexicalValue(CharArrayReference str) {
		}


        public Provider restrict(ExecutionPlan plan, Provider expectedResult, Provider provider, boolean isPositionRefNeeded, boolean isSizeRefNeeded) {
			// As a predicate, the empty sequence becomes a constant false that holds the text
			// "()".
			return (Provider)plan.add(new Constant(getLexicalValue(), XSBoolean.FALSE));
		}


		public Sequence inline(MetaReferenceSet contextInfo) {
			return this;
		}
	};

	/**
	 * Fallback sequence type with an untyped atomic item type.
	 */
	protected static final SequenceType FALLBACK_TYPE
		= new SequenceType(BaseAtomicType.XDT_UNTYPED_ATOMIC, -1);

	/**
	 * The counter is shared by all expression classes and is only read through the synchronized
	 * getUniqueClassId(), so every caller gets a distinct id.
	 */
	private static int classId = 0;

	/**
	 * Protected constructor.
	 */
	protected Expression()
	{
		m_metaReferenceSet = null;
		m_isUnordered = false;
		m_sequenceType = null;
		m_lexicalValue = null;
		m_fnData = false;
		m_needsAtomization = false;
	}

	/**
	 * Constructor.
	 *
	 * @param lexicalValue
	 */
	protected Expression(XQueryExpression lexicalValue)
	{
		m_metaReferenceSet = null;
		m_isUnordered = false;
		m_sequenceType = null;
		m_lexicalValue = lexicalValue;
		m_fnData = false;
		m_needsAtomization = false;
	}

	/**
	 * This copy constructor shares the sequence type, lexical value and meta set with the source
	 * instead of copying them. Changing one of those objects in place therefore affects both
	 * expressions.
	 */
	protected Expression(Expression clone)
	{
		m_isUnordered = clone.m_isUnordered;
		m_sequenceType = clone.m_sequenceType;
		m_lexicalValue = clone.m_lexicalValue;
		m_fnData = clone.m_fnData;
		m_needsAtomization = clone.m_needsAtomization;

		m_metaReferenceSet = clone.m_metaReferenceSet;
	}

	/**
	 * Unlike the other constructors, this one leaves m_fnData and m_needsAtomization at their Java
	 * defaults, which are false.
	 */
	protected Expression(XQueryExpression lexicalValue, SequenceType sequenceType)
	{
		assert lexicalValue != null;
		assert sequenceType != null;

		m_metaReferenceSet = null;
		m_sequenceType = sequenceType;
		m_isUnordered = false;
		m_lexicalValue = lexicalValue;
	}

	public Variable getVariable()
	{
		return null;
	}



	public boolean isStatic()
	{
		return false; // default implementation
	}

	/**
	 * Default implementation to be overridden by subclasses.
	 *
	 * @param writer
	 * @throws IOException
	 */
	public void rewrite(Writer writer)
		throws IOException
	{
		// fall back to the lexical representation provided by the parser (which
		// does not reflect any normalization whatsoever, such as for child::,
		// @, //, attributes...)
		writer.write(m_lexicalValue.getArray(), m_lexicalValue.getOffset(), m_lexicalValue.getLength());
	}



	public int getBasicType()
	{
		// After fn:data(), the type is widened to its lowest common ancestor first, because
		// atomizing a mixed sequence can give several atomic types.
		return m_fnData ? m_sequenceType.lowestCommonAncestor().getBasicType() : m_sequenceType.getBasicType();
	}






	public boolean is(int id)
	{
		return false;
	}

	/**
	 * Notification hook; does nothing by default.
	 */
	public void tell(int id) {}



    /**
     * Returns whether the fn:data() function has been applied to the expression.
     *
     * @return true if the fn:data() function has been applied to the expression.
     */
	public final boolean isFNDataApplied()
	{
		return m_fnData;
	}

    /**
     * Returns whether this expression has been defined as being unordered.
     *
     * @return true if this expression has been defined as being unordered.
     */
	public final boolean isUnordered()
	{
		return m_isUnordered;
	}





	/**
	 * Sets the sequence type of the expression.
	 *
	 * @param sequenceType The sequence type to set as the sequence type.
	 * @throws AssertionError if sequenceType is null.
	 */
	public void setSequenceType(SequenceType sequenceType)
	{
		assert sequenceType != null :
		"Expression::setSequenceType: sequenceType is null.";
		m_sequenceType = sequenceType;
	}

	public void setParentElement(ElementExpression ele) {}


    /**
     * Default method for composition into a provider hierarchy.  By default,
     * this will simply translate the expression to a provider and store the
     * output.  Expressions that implement some other behavior need to override
     * this method.
     *
     * @param plan The plan to translate the expression into.
     * @param next The provider passed on to the translation.
     * @return The provider that represents the outgoing stream.
     * @throws TLException
     */
	public Provider compose(ExecutionPlan plan, Provider next)
		throws TLException
	{
		// The scope is raised before translate() and lowered only after the store step is added,
		// so the store lives in the same scope as the translated provider.
		plan.addComposition();
		plan.increaseScope();
		next = translate(plan, next);
		Expression.store(this, plan, next);
		plan.decreaseScope();
		return next;
	}

	/**
     * Translates the expression into the plan as a selection.  By default
     * this returns the result from translate().
     *
     * @param plan The plan into which we translate ourselves.
     * @param prev The provider that preceded us in the iteration.
     * @return The translated expression.
     * @throws TLException
     */
	public Provider select(ExecutionPlan plan, Provider prev)
		throws TLException
	{
		prev = translate(plan, prev);
		return prev;
	}

    /**
     * Translates the expression into the plan as a restriction.  Unless the
     * translated result is a single boolean value, it is wrapped in an
     * effective boolean value step.
     *
     * @param plan The plan into which we translate ourselves.
     * @param output The provider the expression is translated from; position
     * tracking is enabled on it when needed.
     * @param provider The additional provider of the restriction.
     * @param isPositionRefNeeded Flag to indicate whether this expression
     * contains a position reference.
     * @param isSizeRefNeeded Flag to indicate whether this expression contains a
     * size reference.
     * @return The translated provider.
     */
    public Provider restrict(ExecutionPlan plan, Provider output,
		Provider provider, boolean isPositionRefNeeded, boolean isSizeRefNeeded)
	    throws TLException
	{
        // The incoming provider argument is never read; it is replaced by the translation of this
        // expression.
        provider = translate(plan, output);

        /* simple boolean value */
        final int resultType = provider.getType();
        final int baseType = resultType;
        // Only a singleton of basic type 12 (or a subtype) is used as a predicate result directly;
        // anything else goes through an EBV step.
        if (!provider.isSingleton()
    	    || !AnalysisTools.subClassOf(
                baseType, 12, StaticContext.getInstance()))
        {
            /* ebv: atomics are what need special treatment with regards to position() */
            final boolean isAtomic = AnalysisTools.isUntyped(baseType)
        	    || AnalysisTools.isNumeric(baseType, StaticContext.getInstance());

            final EBV sel = new EBV(getLexicalValue(), provider, getSequenceType(), true, isNov2003());
            plan.add(sel);

    	    // Position tracking is turned on only for untyped or numeric results, since only those
    	    // can act as positional predicates.
    	    if (isPositionRefNeeded && isAtomic)
    	    {
        		output.trackPosition();
        		sel.checkForPositionTests(output);
    	    }

            provider = sel;
        }
	    return provider;
	}

    /**
     * After fn:data() the result is 8 if atomization is required and 1 otherwise. Without
     * fn:data(), a node type gives 0 when nodes are passed as ids and 4 when they are not, and any
     * other type gives 1.
     */
    public int inputMode(boolean nodesAsIDs) {
    	if (m_fnData)
    		return m_needsAtomization ? 8 : 1;

    	return getSequenceType().isNode() ? (nodesAsIDs ? 0 : 4) : 1;
    }

    /**
     * Generates a fatal error.
     *
     * @param e The invalid exception.
     * @throws TLException
     */
	static void logStaticFatal(TLException e) throws TLException
	{
		StaticContext.getInstance().fatal(e);
	}

    /**
     * Generates a static error.
     *
     * @param e The invalid exception.
     * @throws TLException
     */
	protected static void logStaticError(TLException e) throws TLException {
		StaticContext.getInstance().error(e);
	}

	/**
	 * Generates a static warning.
	 *
	 * @param e The warning exception.
	 * @throws TLException
	 */
	protected static void logStaticWarning(TLException e) throws TLException {
		StaticContext.getInstance().warning(e);
	}

	public MetaReferenceSet getMetaInfo()
	{
		return m_metaReferenceSet;
	}


    public void callFnData()
    	throws TLException
    {
    	m_fnData = true;
    	// Atomization is forced for node kinds 9 and 17, and for kind 1 when its basic type is
    	// complex. The flag must be set before the sequence type is replaced below, because the
    	// check reads the node-typed m_sequenceType.
    	if (m_sequenceType.isNode())
    	{
    		final int type = m_sequenceType.getNodeType();
    		if (type == 9 || type == 17)
    			m_needsAtomization = true;
    		else if (type == 1 && AnalysisTools.isComplexDataType(m_sequenceType.getBasicType()))
    			m_needsAtomization = true;
    	}
		m_sequenceType = m_sequenceType.fnDataSequenceType(
			StaticContext.getInstance(), getLexicalValue());
    }

	/**
	 * A single expression acts as a one-item sequence, so index 0 is the only valid index.
	 */
	public Sequence itemAt(int index)
    {
        if (index != 0)
            throw new ArrayIndexOutOfBoundsException(index);

        return this;
    }
    /**
     * @see Sequence#getCount()
     * @return 1.
     */
    public int getCount()
    {
        return 1;
    }

    /**
     * Returns the inferred sequence type of the expression.
     *
     * @return The sequence type of the expression.
     * @throws AssertionError if m_sequenceType is null.
     */

    public SequenceType getSequenceType()
    {
        assert m_sequenceType != null :
        "Expression::getSequenceType: sequenceType is null.";
        return m_sequenceType;
    }


    public XQueryExpression getLexicalValue() {
        return m_lexicalValue;
    }

    public void setLexicalValue(XQueryExpression lexicalValue) {
        this.m_lexicalValue = lexicalValue;
    }




    public LiteralExpression effectiveBooleanValue()
        throws TLException
    {
    	return null;
    }




    public void setIsUnordered(boolean isUnordered)
    {
    	m_isUnordered = isUnordered;
    }



    /**
     * Performs the necessary work to normalize literal XML instances.
     *
     * @param element The parent element object, in case this is part of an
     * ElementExpression.
     * @return true if it applies to the passed element.
     * @throws TLException
     */
    public boolean normalize(ElementExpression element)
    	throws TLException
    {
    	return false;
    }






    public boolean containsPositionTest()
    {
    	return false;
    }






	public long estimateTotalSize()
	{
		// With no meta information, the size estimate falls back to the item count.
		if (m_metaReferenceSet != null)
			return m_metaReferenceSet.estimateTotalSize(StaticContext.getInstance());
		return getCount();
	}

	/**
	 * Returns a string representation of the expression.
	 *
	 * @return The result of getLexicalValue if non-null, or whatever
	 * Object.toString() would have returned otherwise.
	 */
	public String toString()
	{
		return (m_lexicalValue != null) ? m_lexicalValue.toString() : super.toString();
	}

	/**
	 * Declared final so that every equals(Object) call goes through equals(Expression), which
	 * compares class ids only.
	 */
	public final boolean equals(Object obj)
	{
		return
			(obj instanceof Expression)
				? equals((Expression) obj)
				: false;
	}

	public boolean equals(Expression other)
	{
		// Two expressions of the same class are equal even when their contents differ. hashCode()
		// is not overridden here, so hash-based collections need care.
		return getClassId() == other.getClassId();
	}

	/**
	 * Updates the given provider for storing this expression result. Derives
	 * the type from the given sequence.
	 *
	 * @param sequence The source sequence of the data.
	 * @param plan the execution plan
	 * @param provider The provider to be modified
	 */
	public static void store(Sequence sequence, ExecutionPlan plan, Provider provider)
	{
		store(sequence, sequence.getSequenceType(), plan, provider);
	}

	/**
	 * Updates the given provider for storing this expression result, using
	 * the given sequence type.
     *
     * @param sequence The source sequence of the data.
     * @param st the target sequence type
     * @param plan the execution plan
     * @param provider The provider to be modified
     */
    protected static void store(Sequence sequence, SequenceType st, ExecutionPlan plan, Provider provider)
    {
        // This calls require(0) on the provider before its singleton state is read.
        provider.require(0);
        final boolean isSingleton = provider.isSingleton();
        final boolean isNode = st.isNode();

        final XQueryExpression originalExpression = sequence.getLexicalValue();

        // A singleton is stored as text in text-output plans and as an atomic value otherwise,
        // even when it is a node.
        if (isSingleton)
        {
            if (plan.isTextOutput())
                plan.add(new StoreText(originalExpression, st, provider, false));
            else
                plan.add(new StoreAtomic(originalExpression, provider));
        }
        else if (isNode)
        {
            final SequenceType type = st;
            plan.add(new StoreContent(originalExpression, provider, plan.isInConstructorExpresssion(), plan.isBinaryOutput(),
                    type, mayContainDocumentNode(type), !plan.isInAggregatedText()));
        }
        else if (plan.isTextOutput())
            plan.add(new StoreText(originalExpression, st, provider, false));
        else
            plan.add(new StoreAtomic(originalExpression, provider));
    }

    /**
     * Whether the Nov2003 draft is in use or not.
     *
     * @return true if the Nov2003 draft is in use.
     */
    protected static boolean isNov2003() {
        // This check compares the version literal as a string, while the checks below compare
        // XQueryVersion constants by identity.
        return StaticContext
                .getInstance().getXQueryVersion().getLiteral().equals("Nov2003");
    }




    /**
     * @return true if the Nov2005 version is in use.
     */
    protected static boolean isNov2005() {
        return StaticContext.getInstance().getXQueryVersion() == XQueryVersion.XQUERY_1_0_NOV2005;
	}

    protected static boolean isJan2007() {
        return StaticContext.getInstance().getXQueryVersion() == XQueryVersion.XQUERY_1_0_JAN2007;
    }

    /**
     * Adds effective boolean value behaviour to the given expression.
     *
     * @param op1 The operand on which to construct the EBV step.
     * @return The EBV expression, constructed to wrap the argument.
     */
    protected static Sequence effectiveBooleanValue(Sequence op1)
    {
        return new EBVExpression(op1);
    }



    /**
     * Whether the expression may contain document nodes.
     *
     * @return true if the expression may contain document nodes.
     */
    protected final boolean mayContainDocumentNode()
    {
        return mayContainDocumentNode(getSequenceType());
    }


    /**
     * Whether the expression may contain document nodes.
     *
     * @param type the type
     * @return true if the expression may contain document nodes.
     */
    public static boolean mayContainDocumentNode(SequenceType type)
    {
        boolean ret = false;
        // The loop stops at the first item type that is a generic node, an item, or node kind 9.
        for (final Iterator iter = type.getItemTypes(); iter.hasNext() && !ret; )
        {
            final ItemType it = (ItemType) iter.next();
            if (it == SimpleNode.NODE
                    || it == Item.ITEM
                    || it.getNodeType() == 9)
                ret = true;
        }
        return ret;
    }

    /**
     * Falls back to the virtual base if the expression has no meta
     * information yet.
     *
     * @return The meta information set of the expression.
     */
    protected final MetaReferenceSet verifyGenericallyDecorated()
    {
        if (m_metaReferenceSet == null)
        {
            // The virtual base is assigned only once and is then kept as this expression's meta
            // set.
            m_metaReferenceSet = StaticContext.getVirtualBase();
        }
        return m_metaReferenceSet;
    }

    /**
     * Returns a new class id for an expression type.
     *
     * @return The class id
     */
	protected static synchronized int getUniqueClassId()
	{
		return ++classId;
	}



    protected final void setMetaInfo(MetaReferenceSet info)
    {
        m_metaReferenceSet = info;
    }

}
