package com.drabenix.xquery.compile.extension;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.language.XQueryParser;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.BeginOption;
import com.drabenix.xquery.plan.physical.EndOption;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.functions.Argument;

/**
 * Extension that return the result of another element but whose result is dependent on another
 * expression.  By-and-large, the other expression simple has a fundamental dependency on the
 * result of expression assigned to this extension.
 */
public abstract class DynamicOptionExtension extends Extension
{
    // attributes:

    private final QName m_option;
    /**
     * The field is not final because simplify and inline may replace the test with a new sequence.
     */
    private Sequence m_test;


    /**
     * Constructor.
     *
     * @param source Original textual representation (next to this object).
     */
    protected DynamicOptionExtension(final XQueryExpression source,
                                     final QName option,
                                     final Sequence test)
    {
        super(source);
        m_option = option;
        m_test = test;
    }

    /**
     * Copy constructor.
     *
     * @param orig Extension to copy.
     */
    protected DynamicOptionExtension(final DynamicOptionExtension orig)
        throws TLException
    {
        super(orig);
        m_option = orig.m_option;
        // The test is deep-copied so that simplifying or inlining the copy cannot change the
        // original's test.
        m_test = orig.m_test.copy();
    }


    // Sequence implementations:

    protected void setBaseImpl(final MetaReferenceSet baseSet,
                               final boolean singleton,
                               final SchemaDefinition genericSchema,
                               final Stack tempStack)
        throws TLException
    {
        // The test is given its base before the wrapped expression, which Extension.setBase has
        // already handled, and before any subclass work.
        m_test.setBase(baseSet, singleton, genericSchema, tempStack);
        super.setBaseImpl(baseSet, singleton, genericSchema, tempStack);
    }

    protected Sequence simplifyImpl()
        throws TLException
    {
        // With no wrapped expression, EMPTY is associated so that the translate methods below
        // never call through a null expression.
        if (getExpression() == null) associate(Expression.EMPTY);
        m_test = m_test.simplify();
        return super.simplifyImpl();
    }

    protected void setIsUnorderedImpl(final boolean unordered)
    {
        m_test.setIsUnordered(unordered);
        super.setIsUnorderedImpl(unordered);
    }

    protected Sequence inlineImpl(final MetaReferenceSet live)
        throws TLException
    {
        m_test = m_test.inline(live);
        return super.inlineImpl(live);
    }


    /**
     * Creates a new provider that constructs the extension as part of the query plan.
     *
     * @param executionPlan Query plan being constructed.
     * @param parent Continuation provider that will use the results returned by this expression.
     * @return a new provider that will construct the results of this expression.
     */
    public Provider translate(final ExecutionPlan executionPlan, final Provider parent)
        throws TLException
    {
        // Each translation wraps the wrapped expression's providers in a begin/end pair: the
        // argument and BeginOption are added to the plan before them and EndOption after them.
        // Keep this order so the option covers exactly that range.
        final BeginOption begin = beginOption(executionPlan, parent);
        final Provider provider = getExpression().translate(executionPlan, parent);
        endOption(executionPlan, begin);
        return provider;
    }

    public Provider compose(final ExecutionPlan executionPlan, final Provider parent)
        throws TLException
    {
        final BeginOption begin = beginOption(executionPlan, parent);
        final Provider provider = getExpression().compose(executionPlan, parent);
        endOption(executionPlan, begin);
        return provider;
    }

    public Provider select(final ExecutionPlan executionPlan, final Provider parent)
        throws TLException
    {
        final BeginOption begin = beginOption(executionPlan, parent);
        final Provider provider = getExpression().select(executionPlan, parent);
        endOption(executionPlan, begin);
        return provider;
    }

    public Provider restrict(final ExecutionPlan executionPlan, final Provider context,
                             final Provider filteredContext, final boolean exists,
                             final boolean positive)
        throws TLException
    {
        // The test is evaluated against the unfiltered context, as in the other translations.
        final BeginOption begin = beginOption(executionPlan, context);
        final Provider provider =
            getExpression().restrict(executionPlan, context, filteredContext, exists, positive);
        endOption(executionPlan, begin);
        return provider;
    }


    protected abstract ItemType getExpectedType();


    private BeginOption beginOption(final ExecutionPlan executionPlan, final Provider parent)
        throws TLException
    {
        // The test is translated against the same parent as the wrapped expression, so it sees the
        // same context.
        final Provider testProv = m_test.translate(executionPlan, parent);
        // TO DO: FIX THIS SO THAT IT USES THE PASS-IN CARDINALITY:
        final Argument argProv = new Argument(getLexicalValue(), m_test.getLexicalValue(),
                                              testProv, getExpectedType(), -3, 1);
        executionPlan.add(argProv);
        final BeginOption begin = new BeginOption(getLexicalValue(), argProv, m_option);
        executionPlan.add(begin);
        return begin;
    }

    private static void endOption(final ExecutionPlan executionPlan, final BeginOption beginOption)
    {
        executionPlan.add(new EndOption(beginOption));
    }

    public abstract static class DynamicOptionExtensionFactory
        extends Extension.ExtensionFactory
    {
        /**
         * Instantiates this extension.
         *
         * @param staticContext Query's static context.
         * @param uri URI that resolves the extension notation.
         * @param name Name used to identify the extension.
         * @param contents Un-parsed extension contents.
         * @return a version of the underlying expression that is decorated by this extension.
         */
        public Extension create(final StaticContext staticContext, final CharArrayReference uri,
                                final QName name, final CharArrayReference contents)
            throws TLException
        {
            final XQueryParser parser = new XQueryParser(staticContext);
            final Sequence test;

            // The parser is destroyed even when parsing fails.
            try {
                parser.initialize();
                // The contents must parse to a Sequence; any other parse result fails this cast.
                test = (Sequence) parser.parse(contents);
            } finally {
                parser.destroy();
            }

            return create(staticContext, uri, name, test);
        }

        /**
         * Instantiates this extension.
         *
         * @param staticContext Query's static context.
         * @param uri URI that resolves the extension notation.
         * @param name Name used to identify the extension.
         * @param test Decorating expression (test) for this extension.
         * @return a version of the underlying expression that is decorated by this extension.
         */
        protected abstract Extension create(StaticContext staticContext, CharArrayReference uri,
                                            QName name, Sequence test)
            throws TLException;
    }
}
