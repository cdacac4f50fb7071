package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.collation.Collation;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.dynamic.TypeUtility;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Wrapper class for all string comparison functions (e.g. fn:compare).
 */
public class FNCompare implements Simplifier {

    // Namespace QName of the function associated with this class:
    public final static QName NAME = new QName(Namespaces.FN_URI,
                                               new CharString("compare"));

    private final static FNCompare INSTANCE = new FNCompare();
    public static FNCompare getInstance() {
        return INSTANCE;
    }

    private FNCompare() {
        // Allow nobody else to create an instance of this class.
    }

    /**
     * Simplifies comparison if a collation object is available and both
     * arguments are static. If one of the arguments is empty, the sequence (),
     * i.e. Expression::EMPTY, is returned.
     */
    public Sequence simplify(ArgumentList arguments) throws TLException {
        assert arguments != null;

        StaticContext context = StaticContext.getInstance();

        // Extract collation (null means default collation):
        Sequence collationArgument =
                (arguments.getCount() == 3 ? arguments.argumentAt(2) : null);
        // A null collation means the default collation, and simplification is then skipped.
        Collation collation =
                Collation.getInstance(StaticContext.getInstance(), collationArgument);

        // This only happens if the preconditions for the execution of the
        // function are fulfilled:
        assert arguments.getCount() == 2 || arguments.getCount() == 3 :
                "Number of arguments should be validated prior to calling this method.";

        // Extract the sequences from the arguments:
        Sequence first = arguments.argumentAt(0);
        int firstCount = first.getCount();
        Sequence second = arguments.argumentAt(1);
        int secondCount = second.getCount();

        // If one of the two arguments is (), returns ():
        if(firstCount == 0 || secondCount == 0)
            return Expression.EMPTY;

        // Quick exit if this function cannot be simplified:
        if (collation == null || !(first.isStatic() && second.isStatic()))
            return null;

        // Extract the item from each singleton sequence, and promote to a
        // string:
        XSString                             firstValue =
                TypeUtility.promoteToString(context,
                        ((LiteralExpression) first).getValue());
        // Both operands are promoted to xs:string before comparing; the result is the collation's
        // integer ordering.
        XSString                             secondValue =
                TypeUtility.promoteToString(context,
                        ((LiteralExpression) second).getValue());

        // Create and return the result of the comparison:
        return new LiteralExpression(new XSInteger(collation.compare(firstValue,
                secondValue)));
    }
}
