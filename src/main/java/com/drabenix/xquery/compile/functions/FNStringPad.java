/*
 * Folds the two-argument string-pad call when both arguments are static, writing the output of
 * Strings.stringPad into a new XSString literal. An empty first argument is returned unchanged as
 * the empty sequence. A zero-length string or a zero final length gives the shared zero-length
 * string literal. A dynamic argument returns null.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.functions.Simplifier;

public class FNStringPad implements Simplifier {
    
    public static final QName NAME =
        new QName(Namespaces.FN_URI, new CharString("string-pad"));
    
    private static final FNStringPad INSTANCE = new FNStringPad();
    
    public static FNStringPad getInstance() {
        return INSTANCE;
    }
    
    private FNStringPad() {
    }

    public Sequence simplify(ArgumentList arguments) throws TLException {
        assert arguments.getCount() == 2
            : "FNStringPad::simplify: arguments count != 2.";
        
        Sequence operand = arguments.argumentAt(0);
        {
            
            // Checked before isStatic, so an empty first argument folds even when the second
            // argument is dynamic.
            if (operand == Expression.EMPTY)
                return operand;
        }
        assert operand.getCount() == 1
            : "FNStringPad::simplify: argument1 count != 1.";
        if (!arguments.isStatic())
            return null;
        XSString buffer = (XSString) ((LiteralExpression) operand).getValue();
        // The zero-length check on the string comes before the second argument is read, so in that
        // case the length value is never inspected.
        if (buffer.getLength() == 0)
            return LiteralExpression.ZERO_LENGTH_STRING;
        operand = arguments.argumentAt(1);
        assert operand.getCount() == 1
            : "FNStringPad::simplify: argument2 count != 1.";
        // The second argument must be a static XSInteger literal; a zero value returns early
        // without calling stringPad.
        XSInteger finalLength =
            (XSInteger) ((LiteralExpression) operand).getValue();
        if (finalLength.isZero())
            return LiteralExpression.ZERO_LENGTH_STRING;
        XSString result = new XSString();
        Strings.stringPad(result, buffer, finalLength);
        return new LiteralExpression(result);
    }
}
