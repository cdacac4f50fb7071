/*
 * Folds fn:escape-uri at compile time. When both the URI string and the boolean flag are literals,
 * it escapes the string once through Strings.escapeURI and returns the result as a new literal.
 * Otherwise it returns null, so the call is left for run time.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.functions.Simplifier;

public class FNEscapeUri implements Simplifier
{
    public static final QName NAME
        = new QName( Namespaces.FN_URI, new CharString("escape-uri") );

    // Singleton

    private static final FNEscapeUri INSTANCE = new FNEscapeUri();

    public static FNEscapeUri getInstance()
    {
        return INSTANCE;
    }

    private FNEscapeUri()
    {
        // Prevents instantiation
    }

    // Interface Implementation: Simplifier

    public Sequence simplify( ArgumentList argList )
        throws TLException
    {
        // Callers must pass exactly two arguments, each a single item; these are only assertions
        // and go unchecked when assertions are off.
        assert argList.getCount() == 2
            : "FNEscapeUri::simplify: arguments count != 2.";

        Sequence arg1 = argList.argumentAt( 0 );
        Sequence arg2 = argList.argumentAt( 1 );

        assert arg1.getCount() == 1
            : "FNEscapeUri::simplify: argument1 count != 1.";
        assert arg2.getCount() == 1
            : "FNEscapeUri::simplify: argument2 count != 1.";

        if ( arg1.isStatic() && arg2.isStatic() )
        {
            XSString value = new XSString();

            // Writes into the fresh value. The casts rely on the literals holding an XSString and
            // an XSBoolean, and the last flag is always XSBoolean.FALSE here.
            Strings.escapeURI(
                value,
                (XSString) ( (LiteralExpression) arg1 ).getValue(),
                (XSBoolean) ( (LiteralExpression) arg2 ).getValue(),
                XSBoolean.FALSE );
            return new LiteralExpression( value );
        }
        return null;
    }
}
