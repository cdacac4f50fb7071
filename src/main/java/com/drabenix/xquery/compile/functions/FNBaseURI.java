/*
 * Replaces a call to fn:base-uri with the static context's base URI at compile time. Which
 * specification is in force is read from the static context. Outside the Nov2003 specification, a
 * call whose owner is named base-uri is reported as unsupported and folded to the empty
 * expression. Otherwise the base URI becomes an xs:string literal, or the empty expression when
 * none is set.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.XQueryVersion;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.functions.Simplifier;

public class FNBaseURI
    implements Simplifier
{
    // Attributes.

    private static final FNBaseURI INSTANCE = new FNBaseURI();
    private static final QName NAME = new QName(Namespaces.FN_URI, new CharString("base-uri"));


    // Simplifier implementation.

    public final Sequence simplify(final ArgumentList args)
        throws TLException
    {
        assert args != null : "FNBaseURI::simplify(): arguments is null.";

        final StaticContext staticContext = StaticContext.getInstance();
        Sequence result;

        // Only the local name of the calling function is compared, not its namespace, so a call
        // that reaches this simplifier under another local name skips this branch even outside
        // Nov2003.
        if (!XQueryVersion.isSpecification(staticContext, "Nov2003")
            && args.getOwner().getName().getLocalName().equals(NAME.getLocalName())) {
            staticContext.error(StaticException.functionNotSupported(NAME.toString()));
            result = Expression.EMPTY;
        } else {
            if (args.getCount() > 0) {
                // The arguments are never read; the lookup below depends only on the static
                // context.
                staticContext.error(StaticException
                        .unsupportedFunctionSignature(NAME.toString(), args.getSignature().toString()));
            }

            final CharArrayReference base = staticContext.getBaseURI();
            result =
                    base != null ?
                            new LiteralExpression(new XSString(base)) :
                            Expression.EMPTY;
        }
        
        return result;
    }


    // Implementation accessors.

    /**
     * Accessor method.  Retrieves the single instance of this function implementation.
     *
     * @return static instance of this class.
     */
    public static FNBaseURI getInstance()
    {
        return INSTANCE;
    }
}
