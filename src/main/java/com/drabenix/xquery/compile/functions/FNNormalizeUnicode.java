/*
 * Folds fn:normalize-unicode at compile time when the input is a static string and the
 * normalization form is absent or also static. An absent form defaults to "NFC", and the folded
 * value is computed through Strings.normalizeUnicode. If the input is the shared empty sequence,
 * that sequence is returned. Any other case returns null for run-time evaluation.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.functions.Simplifier;

public class FNNormalizeUnicode implements Simplifier
{
    public static final QName NAME = new QName (Namespaces.FN_URI, new CharString ("normalize-unicode"));

    private static final FNNormalizeUnicode INSTANCE = new FNNormalizeUnicode ();

    public static FNNormalizeUnicode getInstance ()
    {
        return INSTANCE;
    }

    private FNNormalizeUnicode ()
    {
    }

    public Sequence simplify (final ArgumentList arguments) throws TLException
    {
        assert arguments.getCount () == 1 || arguments.getCount () == 2 : "FNNormalizeUnicode::simplify: Bad argument count (" + arguments.getCount () + ").";

        final Sequence input = arguments.argumentAt (0);
        // This is an identity check against the shared EMPTY instance, so it only catches that
        // exact object, not every empty sequence.
        if (input == Expression.EMPTY)
            return Expression.EMPTY;
        if (input.isStatic ())
        {
            // The second argument is optional; null here stands for "no form given".
            final Sequence normalizationForm = arguments.getCount () == 2 ? arguments.argumentAt (1) : null;
            // Folds only when the normalization form is absent (NFC) or also static.
            if (normalizationForm == null || normalizationForm.isStatic ())
            {
                final XSString result = new XSString ();
                // When no form is given the literal "NFC" is used; a given static form must be a
                // string literal, or the cast fails.
                final XSString nf = normalizationForm == null ? new XSString ("NFC") : (XSString) ((LiteralExpression) normalizationForm).getValue ();
                Strings.normalizeUnicode (result, (XSString) ((LiteralExpression) input).getValue (), nf);
                return new LiteralExpression (result);
            }
        }
        // Reached when the input or the form is not static, so normalization runs at run time.
        return null;
    }
}
