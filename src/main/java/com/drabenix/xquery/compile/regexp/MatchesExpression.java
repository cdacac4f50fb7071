/*
 * Compiles an XQuery matches call into an execution plan node that yields exactly one boolean.
 * When a regular expression index of zero or more is given, only the input string is translated
 * and the Matches node receives the index. Otherwise input, pattern and flags are translated as
 * three arguments. inline and setBase pass through to each argument in turn. Each translated
 * argument is wrapped in an Argument node and added to the plan before the Matches node that
 * consumes it.
 */
package com.drabenix.xquery.compile.regexp;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.regexp.Matches;

public class MatchesExpression extends Expression 
{
    /**
     * Assigned once when the class loads and returned by getClassId.
     */
    public static final int CLASS_ID = getUniqueClassId();

    /**
     * Non-negative values select the one-argument translation; any negative value needs arguments
     * at positions 0, 1 and 2.
     */
    private final int           m_regExpIndex;
    private final ArgumentList  m_arguments;

    public MatchesExpression(XQueryExpression lexical,
                             int regExpIndex,
                             ArgumentList arguments)
    {
        super(lexical, ImmutableSequenceType.ONE_BOOLEAN);
        assert(lexical != null);
        assert(arguments != null);

        m_regExpIndex       = regExpIndex;
        m_arguments         = arguments;
    }

    @Override
    public final Sequence inline(MetaReferenceSet references)
        throws TLException
    {
        int count = m_arguments.getCount();
        for(int i = 0; i < count; ++i)
        {
            // Each argument is replaced by whatever its inline returns, since inlining may produce
            // a different sequence object.
            m_arguments.setArgument(i, m_arguments.argumentAt(i).inline(references));
        }
        return this;
    }

    @Override
    public void setBase(MetaReferenceSet     result,
                        boolean             createMeta,
                        SchemaDefinition     fn,
                        Stack contextStack)
                                            throws TLException
    {
        int count = m_arguments.getCount();
        for(int i = 0; i < count; ++i)
        {
            m_arguments.argumentAt(i).setBase(result, createMeta, fn, contextStack);
        }
    }

    @Override 
    public final boolean isStatic()
    {
        // Always false, so GlobalVariable.isInlineable returns false for a variable bound directly
        // to this expression.
        return false;
    }

    @Override
    public final Sequence simplify()
    {
        // Returns itself unchanged and leaves its arguments unsimplified.
        return this;
    }

    @Override
    public final Sequence copy() throws TLException
    {
        // The argument list is copied through ArgumentList.copy with a null owner, while the index
        // and lexical value are reused.
        return new MatchesExpression(getLexicalValue(),
                                     m_regExpIndex,
                                     m_arguments.copy(null, true));
    }

    @Override
    public final Provider translate(ExecutionPlan executionPlan,
                                Provider contextProvider)
                                    throws TLException
    {
        assert(executionPlan != null): "MatchesExpression::translate(): executionPlan is null.";

        // if we have a regexp index, only the input string
        // needs to be translated
        if(m_regExpIndex >= 0)
        {
            // The input is passed with occurrence indicator -3; in the other branch the pattern
            // and flags use -4, the value that GlobalVariable.isExactlyOne tests for.
            Provider[] argProviders = 
            {
                translateArgument(executionPlan, 0, BaseAtomicType.XS_STRING, -3, contextProvider),
            };

            return (Provider) executionPlan.add(new Matches(
                                                    getLexicalValue(),
                                                    m_regExpIndex,
                                                    argProviders));
        }
        else
        {
            Provider[] argProviders = 
            {
                    translateArgument(executionPlan, 0, BaseAtomicType.XS_STRING, -3, contextProvider),
                    translateArgument(executionPlan, 1, BaseAtomicType.XS_STRING, -4, contextProvider),
                    translateArgument(executionPlan, 2, BaseAtomicType.XS_STRING, -4, contextProvider),
            };

            return (Provider) executionPlan.add(new Matches(
                                                             getLexicalValue(),
                                                             argProviders));
        }

    }

    @Override
    public final int getClassId() 
    {
        return CLASS_ID;
    }

    protected final Provider translateArgument(ExecutionPlan executionPlan,
                                         int             index,
                                         ItemType        itemType,
                                         int             occurrence,
                                         Provider          contextProvider)
                                            throws TLException
    {
        assert(executionPlan != null) : "MatchesExpression::translateArgument(): executionPlan is null.";
        assert(itemType != null)      : "MatchesExpression::translateArgument(): executionPlan is null.";
        assert(   index >= 0 
               && index < m_arguments.getCount()) : "MatchesExpression::translateArgument(): sequence index out of range.";

        Sequence sequence = m_arguments.argumentAt(index);
        // The argument is translated first so that its provider exists before it is wrapped. The
        // Argument node carries the expected item type and occurrence indicator, is added to the
        // plan, and is returned in place of the argument's own provider.
        Provider argumentProvider = sequence.translate(executionPlan, contextProvider);
        Argument argument = new Argument(   getLexicalValue(),
                                            sequence.getLexicalValue(),
                                            argumentProvider,
                                            itemType,
                                            occurrence,
                                            8);
        executionPlan.add(argument);

        return argument;
    }
}
