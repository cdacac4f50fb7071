/*
 * Provides one shared descriptor for numeric negation. It holds a fixed op-namespace name and
 * names Numerics with the member "negate" as the implementation pair. It also has argument
 * validation that accepts every list and a simplify step that returns null.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.Numerics;

public class OPNumericUnaryMinus
{

    /**
     * Static and declared before INSTANCE, so it is already set by the time the single instance is
     * built.
     */
    private static final QName NAME = new QName(Namespaces.OP_URI, new CharString("numeric-unary-minus"));

    private static OPNumericUnaryMinus INSTANCE = new OPNumericUnaryMinus();

    public static OPNumericUnaryMinus getInstance()
    {
        return INSTANCE;
    }

    private OPNumericUnaryMinus()
    {
    }

    public final QName getName()
    {
        return NAME;
    }

    /**
     * Declared final with an empty body, so any ArgumentList passes and no TLException is raised.
     */
    public final void validateArguments(ArgumentList arguments) throws TLException
    {
    }

    public final Sequence simplify(ArgumentList requiredArgs) throws TLException
    {
        return null;
    }
    
    public Class getImplementor()
    {
        return Numerics.class;
    }
    
    public String getImplementation()
    {
        return "negate";
    }
}
