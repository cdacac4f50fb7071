/*
 * Compiles an XQuery tokenize call into a Tokenize plan node whose result is strings with
 * occurrence indicator -2. With a regular expression index of zero or more, only the input is
 * translated. Otherwise input and pattern are translated, and so are flags when the call has more
 * than two arguments; with exactly two arguments a constant string provider fills the third
 * position, so that branch always passes three providers. Copies keep the originating function
 * call and copy the argument list with that call as owner. simplify, inline and setBase each run
 * over every argument.
 */
package com.drabenix.xquery.compile.regexp;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.FunctionCallExpression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Constant;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.regexp.Tokenize;

public class TokenizeExpression extends Expression
{
    public static final int CLASS_ID = getUniqueClassId();
    
    /**
     * The originating call; it supplies the lexical value and is passed as owner when the argument
     * list is copied.
     */
    private final FunctionCallExpression    m_functionCallExpression;
    private final int                       m_regExpIndex;
    private final ArgumentList              m_arguments;
    
    /**
     * A single static result type shared by every instance and set in the constructor.
     */
    private static final SequenceType RETURN_TYPE = new SequenceType(BaseAtomicType.XS_STRING, -2);

    public TokenizeExpression(FunctionCallExpression functionCallExpression,
                              int regExpIndex,
                              ArgumentList arguments)
    {
        assert(functionCallExpression != null):"TokenizeExpression(): lexical is null.";
        assert(arguments != null): "TokenizeExpression(): arguments is null.";

        // The lexical value and type are set through setters because this constructor calls no
        // superclass constructor that takes them.
        setLexicalValue(functionCallExpression.getLexicalValue());
        setSequenceType(RETURN_TYPE);
        
        m_functionCallExpression = functionCallExpression;
        
        m_regExpIndex = regExpIndex;
        m_arguments = arguments;
    }
    
    /**
     * Used by copy: the call expression and index are shared, while the argument list is copied
     * with the call expression as owner.
     */
    protected TokenizeExpression(TokenizeExpression source) throws TLException
    {
        super(source);
        
        m_functionCallExpression = source.m_functionCallExpression;
        m_regExpIndex = source.m_regExpIndex;
        m_arguments = source.m_arguments.copy(m_functionCallExpression, true);
    }

    @Override
    public final Sequence inline(MetaReferenceSet references)
        throws TLException
    {
        int count = m_arguments.getCount();
        for(int i = 0; i < count; ++i)
        {
            // Inline results replace each argument in place, and the expression itself is returned
            // unchanged.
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
        // Reported as never static, whatever its arguments are.
        return false;
    }

    @Override
    public final Sequence simplify() throws TLException
    {
        // Unlike inline, simplification runs on the list as a whole, and the list itself is not
        // replaced.
        m_arguments.simplify();
        
        return this;
    }

    @Override
    public final Sequence copy() throws TLException
    {
        return new TokenizeExpression(this);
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
            // Only the input is translated; the pattern is reached through the index handed to
            // Tokenize.
            Provider[] argProviders =
            {
                translateArgument(executionPlan, 0, BaseAtomicType.XS_STRING, -3, contextProvider),
            };
            
            return (Provider) executionPlan.add(new Tokenize(
                                                    getLexicalValue(),
                                                    m_regExpIndex,
                                                    argProviders));
        }
        else
        {
            Provider[] argProviders;
            // Exactly two arguments means no flags were given. Any other count takes the
            // three-argument branch, which needs positions 0 through 2 to exist or the range
            // assertion in translateArgument fails.
            if(m_arguments.getCount() == 2)
            {
                // The constant is added to the plan like any other node, so Tokenize finds a
                // provider in the third slot.
                argProviders = new Provider[]
                {
                    translateArgument(executionPlan, 0, BaseAtomicType.XS_STRING, -3, contextProvider),
                    translateArgument(executionPlan, 1, BaseAtomicType.XS_STRING, -4, contextProvider),
                    (Provider) executionPlan.add(new Constant(new XQueryExpression(""), new XSString(""))),
                };
            }
            else
            {
                argProviders = new Provider[]
                {
                    translateArgument(executionPlan, 0, BaseAtomicType.XS_STRING, -3, contextProvider),
                    translateArgument(executionPlan, 1, BaseAtomicType.XS_STRING, -4, contextProvider),
                    translateArgument(executionPlan, 2, BaseAtomicType.XS_STRING, -4, contextProvider),
                };
            }
            
            return (Provider) executionPlan.add(new Tokenize(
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
        Provider argumentProvider = sequence.translate(executionPlan, contextProvider);
        // Wraps the translated provider with the expected item type and occurrence indicator, adds
        // it to the plan and returns the wrapper. As a result, each provider built in translate is
        // an Argument node added before the Tokenize node.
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
