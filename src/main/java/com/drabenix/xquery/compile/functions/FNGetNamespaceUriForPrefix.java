/*
 * Handles get-namespace-uri-for-prefix in two ways. simplify folds the call to a string literal
 * when the argument list is static. For runtime evaluation, translateArgs builds Argument nodes
 * for the element and prefix arguments, and translate wraps input providers, such as those
 * translateArgs returns, in a Call that invokes QNames.getNamespaceURIForPrefix. Each plan node is
 * added to the plan as soon as it is created.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.FunctionCallExpression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.QNames;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.functions.Call;

public class FNGetNamespaceUriForPrefix implements Simplifier, Transformer
{
    public static final QName NAME =
            new QName(Namespaces.FN_URI, new CharString("get-namespace-uri-for-prefix"));

    private static final FNGetNamespaceUriForPrefix INSTANCE = new FNGetNamespaceUriForPrefix();

    public static FNGetNamespaceUriForPrefix getInstance()
    {
        return INSTANCE;
    }

    private FNGetNamespaceUriForPrefix()
    {
    }

    /**
     * {@inheritDoc}
     */
    public final Sequence simplify(ArgumentList args)
        throws TLException
    {
        assert (args.getCount() == 2) :
            "FNGetNamespaceUriForPrefix::simplify: arguments count != 2.";

        // Folding happens only when the whole argument list is static. The result depends on the
        // prefix in the second argument alone, resolved through the shared StaticContext instance
        // with the flag true.
        if (args.isStatic())
        {
            StaticContext stringStore = StaticContext.getInstance();

            XSString prefix = (XSString)((LiteralExpression)args.argumentAt(1)).getValue();

            // The prefix is copied into a new CharString using the XSString's array, offset and
            // length, so resolve receives only the prefix's own characters.
            CharArrayReference uri =
                    stringStore.resolve(
                        new CharString(prefix.getArray(), prefix.getOffset(), prefix.getLength()),
                        true);

            return (new LiteralExpression(new XSString(uri)));
        }

        return (null);
    }

    /**
     * {@inheritDoc}
     */
    public Provider translate(
            ExecutionPlan plan,
            ArgumentList args,
            Provider[] inputs,
            SequenceType returnType,
            Provider originalInput)
        throws TLException
    {
        // The Call node is labelled with the first input's lexical form and receives all inputs
        // and the expected return type; the value that plan.add returns is cast back to Provider.
        return (
            (Provider)plan.add(
                new Call(
                    inputs[0].getLexicalForm(),
                    QNames.class,
                    "getNamespaceURIForPrefix",
                    inputs,
                    returnType)));
    }

    /**
     * {@inheritDoc}
     */
    public Provider[] translateArgs(
            ExecutionPlan plan,
            ArgumentList args,
            SequenceType[] argTypes,
            SequenceType returnType,
            Provider originalInput)
        throws TLException
    {
        Argument[] inputs = new Argument[2];

        Sequence arg0 = args.argumentAt(0);
        Provider arg0Provider = arg0.translate(plan, originalInput);

        inputs[0] =
                new Argument(
                    args.getOwner().getLexicalValue(),
                    arg0.getLexicalValue(),
                    arg0Provider,
                    argTypes[0],
                    FunctionCallExpression.argInputMode(arg0));

        plan.add(inputs[0]);

        Sequence arg1 = args.argumentAt(1);
        // The second argument's translation is cast to Refinable, so it must produce one or a
        // ClassCastException follows.
        Refinable arg1Provider = (Refinable)arg1.translate(plan, originalInput);

        // The prefix argument is refined to a single atomic value.
        ChildReference prefixReference = arg1Provider.direct(
                args.getOwner().getLexicalValue(),
                7,
                9,
                arg1.getMetaInfo(),
                0);

        // The reference is added to the plan before the Argument that reads it is built and added.
        plan.add(prefixReference);

        // Unlike the first Argument, this one takes the fixed mode 9 instead of a value from
        // argInputMode.
        inputs[1] =
              new Argument(
                args.getOwner().getLexicalValue(),
                arg1.getLexicalValue(),
                prefixReference,
                argTypes[1],
                9);

        plan.add(inputs[1]);

        return inputs;
    }

}
