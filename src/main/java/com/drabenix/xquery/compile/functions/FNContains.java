package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.collation.Collated;
import com.drabenix.xquery.collation.Collation;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.dynamic.TypeUtility;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Wrapper class for the collated substring function.
 *
 */
public class FNContains implements Simplifier {

    // Namespace QName of the function associated with this class:
    public final static QName NAME = new QName(Namespaces.FN_URI,
                                               new CharString("contains"));

    private final static FNContains INSTANCE = new FNContains();
    public static FNContains getInstance() {
        return INSTANCE;
    }

    private FNContains() {
        // Allow nobody else to create this instance.
    }

    //
    // ----------------------------------------------------------------------
    //
    // Simplifier interface method
    //
    // ----------------------------------------------------------------------
    //

    /**
     * Simplifies the substring operation when one (or both of the arguments)
     * are static.
     *
     * @param         arguments
     *                The arguments to the function.
     *
     * @return        an optimized expression when possible.
     * @see           com.drabenix.xquery.functions.Simplifier
     */
    public Sequence simplify(ArgumentList arguments) throws TLException {
        assert arguments != null;

        // Parser context:
        StaticContext                        context = StaticContext.getInstance();

        // Extract collation (null means default collation):
        Sequence collationArgument =
                (arguments.getCount() == 3 ? arguments.argumentAt(2) : null);
        Collation                            collation =
                Collation.getInstance(StaticContext.getInstance(), collationArgument);

        Sequence source = arguments.argumentAt(0);
        Sequence search = arguments.argumentAt(1);

        // If the search string is (), return true:
        if(search.getCount() == 0)
            return FNTrue.TRUE;

        // The size of the search string will determine how complex this must
        // be.
        int searchCount = 0;

        if(search.isStatic()) {
            searchCount =
                (search.getCount() > 0 ?
                    ((LiteralExpression) search).getValue().getLength()
                    : 0);

            // If the search string length is 0, return true:
            if(searchCount == 0)
                return FNTrue.TRUE;
        }

        // If the source length is 0 and the search length is more than 0,
        // return false:
        if(source.isStatic() && (source.getCount() == 0 ||
                                 ((LiteralExpression) source).getValue().getLength() == 0 &&
                                 searchCount > 0))
            return FNFalse.FALSE;

        // The default Unicode codepoint collation cannot be simplified at this
        // point:
        if(collation == null)
            return null;

        // Determine statically the result of contains:
        if(source.isStatic() && search.isStatic()) {
            // Both values are promoted to strings and compared using the collation's contains
            // rule.
            return (Collated.contains(
                                      TypeUtility.promoteToString(context,
                                                                  ((LiteralExpression) source).getValue()),
                                      TypeUtility.promoteToString(context,
                                                                  ((LiteralExpression) search).getValue()),
                                      collation)) ? FNTrue.TRUE : FNFalse.FALSE;
        }

        // Otherwise, be conservative and return a functional application of the
        // contains function:
        return null;
    }
}
