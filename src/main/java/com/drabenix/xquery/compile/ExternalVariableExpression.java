package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.prolog.PrologItem;
import com.drabenix.xquery.compile.prolog.PrologVariable;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.External;
import com.drabenix.xquery.plan.physical.Provider;

import java.util.HashMap;
import java.util.Map;

/**
 * Encapsulates an external variable.  Effectively places a variable into lexical
 * scope; variable references then point to this expression. Used as a
 * placeholder for external expressions.
 */
public class ExternalVariableExpression
	extends Expression
		implements PrologVariable, VariableReference
{
	/**
	 * The ID to pass via the getClassId() method.
	 */
	public static final int CLASS_ID = getUniqueClassId();

	/**
	 * The unresolved qualified name of the variable.
	 */
	private final XSQName m_unresolved;

	/**
	 * The resolved qualified name of the variable.
	 */
	private QName m_name;

	/**
	 * The index at which to store this expression during the translation
	 * phase.
	 */
	private int m_index;

    /**
     * The number of times the variable is referenced.
     */
    private int m_referenceCount;

	/**
	 * The re-used or newly created provider.
	 */
	private External m_external;

    /**
     * Map of execution plan names to external objects.  Needed to maintain
     * separate metadata for disjointed execution plans.
     */
    private Map<CharArrayReference, External> m_executionPlanNameToExternalMap;


	/**
	 * The order of the external expression.
	 */
	private int m_order;

	/**
	 * Constructor.
	 *
	 * @param name The unresolved name of the variable being defined.
	 * @param index The index of the variable.
	 * @param order The order of the expression.
	 */
	public ExternalVariableExpression(XSQName name, int index, int order)
	{
		this(name, new SequenceType(ImmutableSequenceType.ITEM_STAR), index, order);
	}

	public ExternalVariableExpression(XSQName name, SequenceType type, int index, int order)
	{
		super(new XQueryExpression(name), type);
		m_unresolved = name;
      	m_index = index;
      	m_order = order;
      	// The type is given the variable's name as its alias, which changes the caller's type
      	// object in place.
      	type.setAlias(name);
        m_executionPlanNameToExternalMap = new HashMap<CharArrayReference, External>();
	}

    private ExternalVariableExpression(ExternalVariableExpression clone)
    {
        super(clone);
        m_unresolved = clone.m_unresolved;
        m_name = clone.m_name;
        m_index = clone.m_index;
    	m_order = clone.m_order;
        m_referenceCount = clone.m_referenceCount;
        // A copy starts with an empty plan map and no External, so providers are not shared with
        // the original.
        m_executionPlanNameToExternalMap = new HashMap<CharArrayReference, External>();
    }

	/**
	 * Returns the order of the expression.
	 *
	 * @return The order of the expression.
	 */
	public int getOrder()
	{
		return m_order;
	}

    /**
     * Does nothing.
     *
     * @throws TLException
     */
	public void compile() throws TLException {}

    /**
     * Resolve the type (if necessary) and bind the name.
     *
     * @throws TLException
     */
	public final void resolveAndBind() throws TLException
	{
	    final StaticContext context = StaticContext.getInstance();

		/* resolve the type */
		setSequenceType(getSequenceType().resolve());

		/* fully resolve our name for binding */
		m_name = context.resolve(m_unresolved, true);

		// Declaring a variable with a name that already has a binding is reported as a
		// redeclaration, and the new binding is still installed afterwards.
		if (context.getBinding(getName()) != null)
		{
		    context.error(StaticException.prologVariableRedeclared(getName().toString()));
		}

		context.setBinding(this);
	}

	/**
	 * Returns the explicit type for the expression.
	 *
	 * @return The explicit type for the expression.
	 */
	public final SequenceType getExplicitType()
	{
		return getSequenceType();
	}


	/**
	 * In strict mode, reports the variable as unbound when it is used by a
	 * prolog item that precedes its declaration.
	 *
	 * @throws TLException
	 */
	public void resolve()
		throws TLException
	{
	    final StaticContext context = StaticContext.getInstance();
        if (context.isStrictMode())
        {
            final PrologItem current = context.getCurrentPrologItem();
            // In strict mode, a prolog item whose order is lower than this declaration's cannot
            // refer to it.
            if (current != null && current.getOrder() < m_order
                )

            {
                throw StaticException.unboundVariable(getName().toString());
            }
	    }
	}

	/**
	 * Returns the variable binding.  In this case, returns itself, since
	 * we are bound to ourselves.
	 *
	 * @return The variable binding for this variable (in this case, itself).
	 */
	public final Variable getBinding()
	{
		return this;
	}

    /**
     * @see PrologVariable#isExternal()
     * @return true.
     */
	public final boolean isExternal()
	{
		return true;
	}



    /**
     * @see VariableReference#copyVariable()
     * @return A copy of this instance.
     */
	public Variable copyVariable()
	{
		return new ExternalVariableExpression(this);
	}

    /**
     * @see VariableReference#getBoundSequence()
     * @return Our expression, since we always range over our own value.
     */
	public Sequence getBoundSequence()
	{
		return this;
	}

    /**
     * @see VariableReference#isExactlyOne()
     * @return false.
     */
	public boolean isExactlyOne()
	{
		return false;
	}

    /**
     * @see VariableReference#getProvider()
     * @return null.
     */
	public Provider getProvider()
	{
		return null;
	}

    /**
     * @see VariableReference#reference()
     */
    public final void reference()
    {
        m_referenceCount++;
    }

    /**
     * @see VariableReference#dereference()
     */
    public final void dereference()
    {
        assert m_referenceCount > 0 : "ExternalVariableExpression::dereference(): no outstanding references.";
        m_referenceCount--;
    }


    /**
     * @see VariableReference#getReferenceCount()
     */
    public final int getReferenceCount()
    {
        return m_referenceCount;
    }
    /**
     * For dynamic variables, return appropriate variable for current instantiation
     * @return variable of current scope
     */
    public final Variable getForCurrentScope()
    {
        return this;
    }



    /**
     * @see Variable#connectRestriction()
     */
    public void connectRestriction(ExecutionPlan plan) {}

    public boolean is(int id)
	{
	    // This expression matches only id 6.
	    return (id == 6);
	}


	public final Sequence inline(MetaReferenceSet contextInfo) {
		return this;
	}
	public int getClassId()
	{
		return CLASS_ID;
	}


	public void setBase(MetaReferenceSet base, boolean bFirst, SchemaDefinition typeDefs, Stack stack)
		throws TLException
	{
		if (m_sequenceType == null)
		{
			m_sequenceType = ImmutableSequenceType.ITEM_STAR;
		}
		else
		{
			// The result of resolve() is not assigned here, unlike in resolveAndBind().
			m_sequenceType.resolve();
		}
		if (m_sequenceType.isNode())
		{
			// node-typed externals get the generic default decoration
			verifyGenericallyDecorated();
		}
	}


	public final Sequence simplify()
	{
		return this;
	}

	public final Provider translate(ExecutionPlan plan, Provider context)
	{
		final Provider result;
		// Each execution plan gets its own External. The first use of a plan creates one and
		// records it under the plan's name.
		if (m_external == null)
		{
            m_external = new External(getLexicalValue(), getSequenceType(), getName());
            result = m_external;
            m_executionPlanNameToExternalMap.put(plan.getNameOfPlan(), m_external);
        }
        else
        {
		    External temp  = m_executionPlanNameToExternalMap.get(plan.getNameOfPlan());
		    if(temp == null)
		    {
                /* first time with this execution plan */
                m_external = new External(getLexicalValue(), getSequenceType(), getName());
                result = m_external;
                m_executionPlanNameToExternalMap.put(plan.getNameOfPlan(), m_external);
		    }
		    else
		    {
		        m_external = temp;
                // Later uses within the same plan build a new External linked to the stored one,
                // so they share its metadata.
                result = new External(getLexicalValue(), m_external);
		    }
		}

		// decorate this for multiple consumers
		if (getReferenceCount() > 1)
		{
			// A variable with more than one reference must be readable by several consumers, so
			// require(2) is set.
			result.require(2);
		}

		plan.add(result);
        return result;
	}

    /**
     * Accesses the index stored by this expression.
     *
     * @return The index stored by this expression.
     */
	public final int getIndex()
	{
		return m_index;
	}

	/**
     * Returns the qualified name for the expression.
     *
     * @return The qualified name for the expression.
     */
	public final QName getName()
	{
		return m_name;
	}

	/**
	 * Returns the unresolved name for the expression.
	 *
	 * @return The unresolved name for the expression.
	 */
	public final XSQName getUnresolvedName()
	{
		return m_unresolved;
	}

    /**
     * Prints a string representation of the expression.
     *
     * @return A string representation of the expression.
     */
	public String toString()
	{
		// This method reads m_name directly, which is null until resolveAndBind() has run.
		return "external $" + m_name.toString() + " " + getSequenceType().toString();
	}

	/**
	 * @see Sequence#copy()
	 * @return The copied expression.
	 */
	public Sequence copy()
	{
		return new ExternalVariableExpression(this);
	}

    /**
     * @see Variable#isInlineable()
     * @return false.
     */
	public boolean isInlineable()
	{
		return false;
	}

	public boolean isVariable()
	{
		return true;
	}


	public boolean isStatic()
	{
	    return false;
	}


}
