package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.KindTest;
import com.drabenix.xquery.functions.Simplifier;

public class FNNodeName implements Simplifier
{
    /**
     * Canonical {@link QName} of the <code>fn:node-name</code>
     * function.
     */
    public static final QName NAME = new QName (Namespaces.FN_URI, new CharString ("node-name"));

    /**
     * The singleton instance of this class.
     */
    private static final FNNodeName INSTANCE = new FNNodeName ();

    /**
     * Gets the singleton instance of this class.
     *
     * @return The singleton of this class.
     */
    public static FNNodeName getInstance ()
    {
        return INSTANCE;
    }

    /**
     * Creates an instance of this class.  The constructor is
     * declared as "private" to force the construction of
     * instances of this class through the {@link #getInstance()}
     * method.
     */
    private FNNodeName ()
    {
    }

    /**
     * Static evaluation and simplification of this function.
     *
     * @param arguments Input to the function.
     * @return May return Sequence resulting from the static
     *         evaluation of this function with the given arguments
     *         or <code>null</code> if the static is not possible.
     */
    public Sequence simplify (final ArgumentList arguments) throws TLException
    {
        assert arguments.getCount () == 1 : "FNNodeName::simplify: arguments count != 1.";

        Sequence arg = arguments.argumentAt (0);
        // Unlike fn:name, an empty argument is not checked here; only a static argument is folded.
        if (arg.isStatic ())
        {
            QName argName = ((KindTest) arg.getSequenceType ().getItemType ()).getNodeName ();
            // No node name folds to the empty sequence, not to a zero-length string.
            if (argName == null)
                return Expression.EMPTY;
            else if (! argName.isAnyNamespace () && ! argName.isAnyLocalName ())
            {
                // The lexical form is resolved through the static context's namespace bindings and
                // then wrapped as an xs:QName literal.
                CharArrayReference lexical = argName.getLexicalFormat (StaticContext.getInstance (), false);
		return new LiteralExpression (new XSQName (lexical.getArray (), lexical.getOffset (), lexical.getLength ()));
            }
        }
        return null;
    }

}
