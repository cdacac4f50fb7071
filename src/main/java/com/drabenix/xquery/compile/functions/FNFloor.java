/*
 * Simplifies fn:floor at compile time: empty and integer arguments pass through, static double,
 * decimal or float literals are folded, and anything else returns null.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.functions.Simplifier;

public class FNFloor implements Simplifier {
    public final static QName NAME = new QName (Namespaces.FN_URI, new CharString ("floor"));

    private static FNFloor INSTANCE = new FNFloor();

    public static FNFloor getInstance () {
        return INSTANCE;
    }

    private FNFloor () {
    }

    /**
     * Expression.EMPTY maps to itself and an xs:integer-typed argument comes back unchanged, since
     * its floor is itself. A static argument is folded into a new literal, while a dynamic one
     * returns null.
     */
    public final Sequence simplify (final ArgumentList arguments) throws TLException {
        assert arguments != null : "FNFloor::simplify(): expression is null.";

        final Sequence argument = arguments.argumentAt ( 0 );

        if (argument == Expression.EMPTY)
            return Expression.EMPTY;

        // if argument is of type xs:integer then leave it alone.
        final SequenceType argumentType = argument.getSequenceType ();
        if (argumentType.matchesItemType (BaseAtomicType.XS_INTEGER, true)) {
            return argument;
        }
        if (argument.isStatic ()) {
            // The basic type code picks both the factory's result object and the Numerics.floor
            // overload, so the folded literal keeps the argument's numeric type; for example, a
            // double 2.5 folds to the double 2.
            final int itemType = argumentType.getItemType().getBasicType();
            final XSNumeric returnValue = (XSNumeric)TypedValueFactory.typedValueFor (itemType);
            final XSNumeric value = (XSNumeric)((LiteralExpression)argument).getValue ();

            // 18: xs:double, 17: xs:decimal, 22: xs:float
            if (itemType == 18) {
                Numerics.floor ((XSDouble)returnValue, (XSDouble)value);
            }
            else if (itemType == 17) {
                Numerics.floor ((XSDecimal)returnValue, (XSDecimal)value);
            }
            else if (itemType == 22) {
                Numerics.floor ((XSFloat)returnValue, (XSFloat)value);
            }

            // The result literal wraps returnValue, which each floor branch above filled in place.
            return new LiteralExpression (returnValue);
        }
        else
            return null;
    }
}
