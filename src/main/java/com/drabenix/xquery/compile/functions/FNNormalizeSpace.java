/*
 * Folds fn:normalize-space at compile time. An empty argument gives the zero-length string, and a
 * static string literal is normalized at once. A path-expression argument is instead replaced in
 * place with a simplified fn:string call on that path, so the value is turned into a string before
 * normalization; the method then returns null to keep the call.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.FunctionCallExpression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.PathExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.functions.Simplifier;

import java.util.ArrayList;
import java.util.List;

public class FNNormalizeSpace implements Simplifier
{
    public static final QName NAME = new QName (Namespaces.FN_URI, new CharString ("normalize-space"));

    private static final FNNormalizeSpace INSTANCE = new FNNormalizeSpace ();

    public static FNNormalizeSpace getInstance ()
    {
        return INSTANCE;
    }

    private FNNormalizeSpace ()
    {
    }

    public Sequence simplify (final ArgumentList arguments)
    {
        // Argument 0 is read without any count check, so at least one argument must be present.
        final Sequence arg = arguments.argumentAt (0);
        if (arg.getCount () == 0)
            return LiteralExpression.ZERO_LENGTH_STRING;
        if (arg.isStatic ())
        {
            // A static argument is cast straight to an xs:string literal; a static value of any
            // other type would fail here with a ClassCastException.
            final XSString input = (XSString) ((LiteralExpression) arg).getValue ();
            final XSString normalized = new XSString ();
            Strings.normalizeSpace (normalized, input);
            return new LiteralExpression (normalized);
        }
        // Only an argument whose class id is PathExpression's is rewritten; any other non-static
        // argument is left unchanged.
        if (arg.getClassId () == PathExpression.CLASS_ID)
        {
            // A one-element argument list for the fn:string call built below.
            List v = new ArrayList (1);
            v.add (arg);
            try
            {
                arguments.setArgument (0, new FunctionCallExpression (arg.getLexicalValue (), FNString.NAME, v).simplify ());
            }
            catch (TLException dynamicException)
            {
                // The exception is treated as impossible; when assertions are disabled it is
                // swallowed and argument 0 keeps its old value.
                assert false : "FNNormalizeSpace::simplify: impossible static exception.";
            }
        }
        return null;
    }
}
