/*
 * Implements fn:false by always simplifying to one shared boolean literal, whatever the arguments.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public class FNFalse implements Simplifier {

    public final static QName NAME = new QName (Namespaces.FN_URI, new CharString ("false"));

    /**
     * A single shared literal, also returned by FNExists when its argument's type is empty.
     */
    public final static LiteralExpression FALSE = new LiteralExpression (XSBoolean.FALSE, true);

    private static FNFalse INSTANCE = new FNFalse();

    public static FNFalse getInstance () {
        return INSTANCE;
    }

    private FNFalse () {
    }

    public final Sequence simplify (final ArgumentList arguments) {
        return FALSE;
    }
}
