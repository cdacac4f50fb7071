/*
 * Folds calls to fn:prefix-from-QName at compile time when the argument is already known. The
 * shared singleton's simplify returns the empty sequence for an empty argument or for a QName with
 * no prefix. It returns a string literal holding the prefix for a static xs:QName literal, and
 * null otherwise, which keeps the call for runtime.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.functions.Simplifier;

public class FNPrefixFromQName implements Simplifier {
    
    public static final QName NAME =
        new QName(Namespaces.FN_URI, new CharString("prefix-from-QName"));
    
    private static final FNPrefixFromQName INSTANCE = new FNPrefixFromQName();
    
    public static FNPrefixFromQName getInstance() {
        return INSTANCE;
    }
    
    private FNPrefixFromQName() {
    }

    /**
     * Returns null, not an error, when the argument is not a static QName. The argument count is
     * only asserted, so callers must already have checked the arity.
     */
    public Sequence simplify(ArgumentList arguments) {
        
        assert arguments.getCount() == 1
            : "FNPrefixFromQName::simplify: arguments count != 1.";
        
        Sequence arg = arguments.argumentAt(0);
        {
            
            if (arg.getCount() == 0)
                return Expression.EMPTY;
        }
        assert arg.getCount() == 1
            : "FNPrefixFromQName::simplify: argument count != 1.";
        if (!arg.isStatic()
            || !arg.getSequenceType().matchesItemType(
                BaseAtomicType.XS_QNAME,
                false))
            return null;
        // The casts depend on the check above: a static argument of type xs:QName is read as a
        // LiteralExpression whose value is an XSQName.
        CharArrayReference prefix =
            ((XSQName) ((LiteralExpression) arg).getValue()).getPrefix();
        // A zero-length prefix gives the empty sequence rather than a zero-length string literal.
        if (Strings.lengthOf(prefix) == 0)
            return Expression.EMPTY;
        return new LiteralExpression(new XSString(prefix));
    }
}
