/*
 * Folds fn:string-length at compile time. An empty argument gives the shared zero literal, and a
 * static literal gives a new XSInteger holding the length of its value. A dynamic argument has
 * callFnData invoked on it, and the call is kept by returning null.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.PathExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

import java.util.ArrayList;

public class FNStringLength implements Simplifier {
    
    public static final QName NAME =
        new QName(Namespaces.FN_URI, new CharString("string-length"));
    private static final FNStringLength INSTANCE = new FNStringLength();
    public static FNStringLength getInstance() {
        return INSTANCE;
    }
    
    private FNStringLength() {
    }

    public Sequence simplify(ArgumentList arguments) throws TLException {
        assert arguments.getCount() == 1
            : "FNStringLength::simplify: arguments count != 1.";
        
        Sequence arg = arguments.argumentAt(0);
        {
            
            if (arg.getCount() == 0)
                return LiteralExpression.ZERO;
        }
        // The length is read straight from the literal's value; for example, a static "abc" yields
        // the integer 3.
        if (arg.isStatic())
            return new LiteralExpression(
                new XSInteger(
            		((LiteralExpression) arg).getValue().length()));
        arg.callFnData();
        if (arg.getClassId() == PathExpression.CLASS_ID) {
            // Path arguments are collected here but not used yet.
            ArrayList<Sequence> paths = new ArrayList<Sequence>(1);
            paths.add(arg);
        }
        return null;
    }
}
