package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.store.StoreComment;

/**
 * A comment constructor expression.
 */
public class CommentExpression extends NodeExpression
{
    private static final SequenceType SEQUENCE_TYPE = new SequenceType(SimpleNode.COMMENT, -4);

    private static final SequenceType FNDATA_TYPE = new SequenceType(BaseAtomicType.XS_STRING, -4);

    /**
     * Defines a comment constructor expression.
     *
     * @param  lexical  Contextual information related to the expression.
     * @param  value    The comment's value sequence.
     */
    public CommentExpression(XQueryExpression lexical, Sequence value)
    {
        super(lexical, value);
    }

    /**
     * Creates a copy of a comment constructor.
     *
     * @param  expression                The original expression.
     *
     * @exception  TLException           If an error occurs
     *                                     while copying the expression.
     */
    private CommentExpression(CommentExpression expression)
    throws TLException
    {
        super(expression);
    }

    //---------------------------- Compilation -------------------------------

    /**
     * {@inheritDoc}
     */
    public final Provider translate(ExecutionPlan plan, Provider context)
    throws TLException
    {
        Sequence value = getValue();

        if (value.getSequenceType().matchesItemType(SimpleNode.COMMENT, true))
        { // The value already yields comment nodes; compose it directly.
            // A value that already yields comment nodes is composed directly, so no new comment is
            // stored.
            return value.compose(plan, context);
        }
        else
        {
            // The value is translated in its own scope, so the StoreComment wraps only this
            // constructor's text.
            plan.storeAsText(false);
            plan.addComposition();
            plan.increaseScope();
            Provider tree = getValue().translate(plan, context);
            plan.add(new StoreComment(getLexicalValue(), tree));
            plan.decreaseScope();
            return tree;
        }
    }

    /**
     * {@inheritDoc}
     * Additionally, it verifies static comments are well-formed.
     */
    public final Sequence simplify()
    throws TLException
    {
        super.simplify();
        Sequence value = getValue();

        // Standard simplification:

        value.callFnData();

        StaticContext context = StaticContext.getInstance();

        // Special simplification for XQuery 1.0 Nov 2005 and later (the run-time check in
        // StoreComment leaves constant comments to this one)

        if (!StaticContext.isNov2003() &&
            value.getCount() > 0 && value.isStatic())
        {
            CharArrayReference text = ((LiteralExpression)value).getValue();
            int len = text.length();

            for (int i = 0; i < len; i++)
            {
                // The check catches "--" and also a trailing "-". For example, "a--b" fails at
                // index 1, and "ab-" fails at its last index.
                if (text.charAt(i) == '-' && (i + 1 == len || text.charAt(i + 1) == '-'))
                {
                    context.error(DynamicException.commentWithAdjacentHyphens(
                                          getLexicalValue().toString(), text.toString()));
                    break;
                }
            }
        }
        return this;
    }

    //------------------------------ Cloning ---------------------------------

    /**
     * {@inheritDoc}
     */
    public final Sequence copy()
    throws TLException
    {
        return new CommentExpression(this);
    }

    //------------------------------ Accessors -------------------------------


    /**
     * {@inheritDoc}
     */
    public SequenceType getSequenceType()
    {
        // Once atomized, the constructor is typed as xs:string instead of a comment node.
        return m_fnData ? FNDATA_TYPE : SEQUENCE_TYPE;
    }

    /**
     * {@inheritDoc}
     */
    public int getNodeType()
    {
        return 8;
    }


    //------------------------ Result construction ---------------------------

    /**
     * {@inheritDoc}
     */
    public void store(OutputSequence out, int relativeDepth, NodeExpression parent)
    throws TLException
    {
        assert (!isDynamic()) : "CommentExpression::store(): node is dynamic.";
        // Only a static comment reaches this point, because its literal value is written directly.
        out.storeComment(1, getLiteralValue(), getDepth() + relativeDepth, true);
    }
}
