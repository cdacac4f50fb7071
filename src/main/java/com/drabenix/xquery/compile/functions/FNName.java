/*
 * Folds fn:name at compile time when the node's name is fixed by its static type. An empty
 * argument, or a kind test with no node name, gives the zero-length string. A fully known name
 * gives "prefix:local", where the prefix comes from a reverse namespace lookup in the static
 * context. Wildcard names and non-static arguments return null, which leaves the call for run
 * time.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.KindTest;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.functions.Simplifier;

public class FNName implements Simplifier
{
    public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("name"));
    private static final FNName INSTANCE = new FNName ();
    /**
     * Shared one-character separator placed between the prefix and the local name.
     */
    private static final XSString COLON = new XSString (new char [] { ':' }, 0, 1);

    public static FNName getInstance ()
    {
        return INSTANCE;
    }

    private FNName ()
    {
    }

    public final Sequence simplify (ArgumentList arguments)
    {
        assert arguments != null :  "FNName::simplify(): arguments is null.";
        assert arguments.getCount () == 1 : "FNName::simplify: arguments count != 1.";

        Sequence arg = arguments.argumentAt (0);
        if (arg.getCount () == 0)
            return LiteralExpression.ZERO_LENGTH_STRING;
        else if (arg.isStatic ())
        {
            // A static argument is expected to carry a KindTest item type; its node name is null
            // for kinds without a name.
            QName argName = ((KindTest)arg.getSequenceType ().getItemType ()).getNodeName ();
            if (argName == null)
                return LiteralExpression.ZERO_LENGTH_STRING;
            else if (! argName.isAnyNamespace () && ! argName.isAnyLocalName ())
            {
                // Node type 2 is an attribute.
                CharArrayReference prefix = StaticContext.getInstance ().resolveReverse (argName.getNamespaceURI (),
                                                                                         arg.getSequenceType ().getNodeType () == 2);
                CharArrayReference name = argName.getLocalName ();
                XSString normalized = new XSString ();
                // With no prefix the result is the bare local name, for example "item"; with
                // prefix "x" the two concatenations below build "x:item".
                if (prefix == null)
                    normalized.attach (name);
                else
                {
                    normalized.attach (prefix);
                    // Each concatenation writes back into normalized, appending first the colon
                    // and then the local name.
                    Strings.concat (normalized, normalized, COLON);
                    Strings.concat (normalized, normalized, new XSString (name));
                }
                return new LiteralExpression (normalized);
            }
        }
        return null;
    }
}
