/*
 * Folds calls to fn:abs at compile time. An argument with no items turns the call into the shared
 * empty expression. A static argument is read as a literal, and its absolute value is computed now
 * and wrapped in a new literal. Any other argument makes simplify return null, so no simplified
 * form is offered. A single shared instance is handed out by getInstance.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.functions.Simplifier;

public class FNAbs
    implements Simplifier
{
    // Constants:

    public static final QName NAME = new QName(Namespaces.FN_URI, new CharString("abs"));


    // attributes:

    private static final FNAbs INSTANCE = new FNAbs();


    public final Sequence simplify(final ArgumentList args)
    {
        assert args != null : "FNAbs::simplify(): arguments is null.";
        assert args != null && args.getCount() == 1 : "FNAbs::simplify(): arguments.length != 1.";

        Sequence result = null;

        final Sequence arg = args.argumentAt(0);

        // The count test comes first, so an empty argument never reaches the literal cast below.
        if (arg.getCount() == 0) {
            result = Expression.EMPTY;
        } else if (arg.isStatic()) {
            // A static argument is taken to be a LiteralExpression. Its typed value must also be
            // the Java class named in the matching branch below, since each branch casts it to
            // that class.
            final LiteralExpression lex = (LiteralExpression) arg;
            final TypedValue val = lex.getValue();
            final int type = val.getTypeId();
            XSNumeric num = null;

            // integer, decimal, float, otherwise double
            if (AnalysisTools.conformDataType(type, 33, StaticContext.getInstance()))
                num = Numerics.abs(new XSInteger(), (XSInteger) val);
            else if (AnalysisTools.conformDataType(type, 17, StaticContext.getInstance()))
                num = Numerics.abs(new XSDecimal(), (XSDecimal) val);
            else if (AnalysisTools.conformDataType(type, 22, StaticContext.getInstance()))
                num = Numerics.abs(new XSFloat(), (XSFloat) val);
            else
                num = Numerics.abs(new XSDouble(), (XSDouble) val);

            result = new LiteralExpression(num);
        }

        // Null here means the argument was neither empty nor static.
        return result;
    }

    /**
     * Accessor method.  Retrieves an instance of this function.
     *
     * @return the only instance of this function.
     */
    public static FNAbs getInstance()
    {
        return INSTANCE;
    }
}
