/*
 * Builds processing-instruction nodes from a target name and a content value. simplify validates a
 * constant target (not "xml" in any letter case, and an NCName) or checks a computed target's
 * type, and store writes a constant node to an output sequence after rejecting content that
 * contains "?>"; both checks are skipped in Nov2003 mode. translate builds the plan steps that
 * produce the node at run time. The node type is 7 and the sequence type is always exactly one
 * processing instruction.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Strings;
import com.drabenix.validation.facets.simple.XSDNCName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.store.StoreProcessingInstruction;

/**
 * PIExpression is a processing instruction constructor expression
 */

public class PIExpression
    extends NamedNode
{
    public PIExpression(
        XQueryExpression xqueryExpression,
        Sequence name,
        Sequence value)
    {
        super(xqueryExpression, name, value);
    }


    private PIExpression(
        PIExpression node)
        throws TLException
    {
        super(node);
    }


    protected boolean checkNameAsPartOfSameNode(NodeExpression nodeExpression)
    {
        return false;
    }


    public void store(
        OutputSequence outputStream,
        int offset,
        NodeExpression pendingExpression)
        throws TLException
    {
        // Only a node whose value is static can be stored, since its text comes from the literal
        // value.
        assert !isDynamic() : "PIExpression::store(): node is dynamic.";

        CharArrayReference text;
        // Leading whitespace is trimmed when there is no pending expression or the pending one is
        // complete; otherwise the text is written unchanged.
        boolean enclosed = (pendingExpression == null) || pendingExpression.isComplete();

        if (!enclosed)
            text = getLiteralValue();
        else
            // Trim leading whitespace
            text = Strings.trimLeading(getLiteralValue());

        StaticContext staticContext = StaticContext.getInstance();

        if(!StaticContext.isNov2003())
        {
            int length = text.length();
            boolean contentError = false;

            // The '?>' check runs for every version after Nov2003; texts shorter than two
            // characters cannot contain it.
            if(length > 1)
            {
                // The content of a processing instruction cannot contain the '?>' sequence
                for(int i = 0; i < length; ++i)
                {
                    // For example, content a?>b has '?' at index 1 followed by '>' at index 2, so
                    // it is rejected; a lone trailing '?' is not.
                    if(text.charAt(i) == '?' && i + 1 < length && text.charAt(i + 1) == '>')
                    {
                        contentError = true;
                        break;
                    }
                }
            }

            if(contentError)
                staticContext.error(DynamicException.invalidProcessingInstructionContent(getLexicalValue().toString()));
        }

        // The separator passed with the text is a space only when the text is non-empty; the depth
        // written is this node's depth shifted by the caller's offset.
        outputStream.storePI(
            1,
            ((LiteralExpression)getName()).getValue(),
            text,
            getDepth() + offset,                                  // node depth
            (text.length() > 0) ? XSString.SPACE : CharArrayReference.NULL_REFERENCE,
            isComplete());

        // The text reference is released once stored, so it must not be used past this point.
        text.release();
    }

    public int getNodeType()
    {
        return 7;
    }

    /**
     * An empty value yields the null reference without calling the base method, which asserts the
     * node is not dynamic and casts the value to a literal.
     */
    protected CharArrayReference getLiteralValue()
    {
        return (getValue().getCount() > 0) ? super.getLiteralValue() : CharArrayReference.NULL_REFERENCE;
    }

    protected void setSequenceType(TypedValue value) throws TLException
    {
        // The passed value is ignored: the type is always exactly one processing instruction.
        setSequenceType(ONE_PROCESSING_INSTRUCTION);
    }

    public Sequence simplify()
        throws TLException
    {
        // fnData calls callFnData on the content only when the base simplification kept this node;
        // an empty result passes through unchanged.
        Sequence result = fnData(super.simplify());
        StaticContext context = StaticContext.getInstance();

        if(!StaticContext.isNov2003())
        {
            Sequence name = getName();

            if(name != null && name.getCount() > 0)
            {
                // A constant target is checked here: a target of XmL is rejected, and so is any
                // target that fails NCName validation, such as one containing a space.
                if(name.isStatic())
                {
                    TypedValue value = ((LiteralExpression) name).getValue();

                    // The target cannot be the XML, XmL etc.
                    if(Strings.equalsIgnoreCase(value, "xml"))
                        context.error(DynamicException.xmlTargetNotAllowed(getLexicalValue().toString()));

                    if(!XSDNCName.validate(value))
                        context.error(DynamicException.targetNotNCName(getLexicalValue().toString(), value.toString()));
                }
                else if(!name.getSequenceType().isUntyped() &&
                    !name.getSequenceType().matchesItemType(BaseAtomicType.XS_STRING, true))
                {
                    // A computed target is rejected only when its static type is not untyped and
                    // does not match xs:string; untyped targets pass.
                    context.error(DynamicException.targetNotNCName(getLexicalValue().toString(), name.getLexicalValue().toString()));
                }
            }
        }

        return result;
    }

    public Sequence copy()
        throws TLException
    {
        return new PIExpression(this);
    }

    public final Provider translate(
        ExecutionPlan plan,
        Provider context)
        throws TLException
    {
        Provider result;

        // Without a name, the value is composed directly
        if(getName() != null)
        {
            // With a name, the name and value are translated inside a new scope, which is closed
            // after the store step is added.
            plan.addComposition();

            plan.increaseScope();
            Provider name = getName().translate(plan, context);
            // A name not known to be a single non-empty item is wrapped in an Argument that checks
            // it against xs:string and carries the given error codes.
            if (!name.isSingleton() || !name.isNonEmpty())
            {
                name = new Argument(getLexicalValue(),
                        name.getLexicalForm(),
                        name,
                        BaseAtomicType.XS_STRING,
                        -4,
                        8,
                        "xq-dynamic-00040",
                        "xq-dynamic-00041");
                plan.add(name);
            }

            Provider value = getValue().translate(plan, context);

            plan.add(new StoreProcessingInstruction(getLexicalValue(), name, value));
            plan.decreaseScope();

            // The name provider, not the store step, is returned as the result.
            result = name;
        }
        else
        {
            result = getValue().compose(plan, context);
        }

        return result;
    }

    ////////////////////////////////////////////////////////////////
    // Private interface
    ////////////////////////////////////////////////////////////////

    private static final SequenceType ONE_PROCESSING_INSTRUCTION = new ImmutableSequenceType(SimpleNode.PROCESSING_INSTRUCTION, -4);

}
