/*
 * Exposes one shared descriptor for the type-generic addition. It holds an op-namespace name and
 * names Numerics with the member "add" as the implementation pair. It also has an argument check
 * that accepts every list and a simplify step that returns null.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.dynamic.Numerics;

/**
 * implements the "+" operator as minimally as possible.  This is the
 * dynamic version of the operator that works on multiple types.
 */
public class OPDynamicAdd
{
    private final QName NAME = new QName(Namespaces.OP_URI, new CharString("DynamicAdd"));

    private static final OPDynamicAdd INSTANCE = new OPDynamicAdd();

    public static OPDynamicAdd getInstance()
    {
        return INSTANCE;
    }

    private OPDynamicAdd()
    {
    }

    public QName getName()
    {
        return NAME;
    }

    public String getImplementation()
    {
        return "add";
    }

    /**
     * Gives the same class and member name as the typed add-double and add-integer descriptors, so
     * those routes share one implementation pair.
     */
    public Class getImplementor()
    {
        return Numerics.class;
    }

    /**
     * The body is empty, so any argument list passes without a TLException.
     */
    public void validateArguments(ArgumentList requiredArgs) throws TLException
    {
    }

    public Sequence simplify(ArgumentList requiredArgs) throws TLException
    {
        return null;
    }
}// OPDynamicAdd
