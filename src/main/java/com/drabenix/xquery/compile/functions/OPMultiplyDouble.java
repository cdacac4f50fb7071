/*
 * Provides one shared descriptor for double multiplication: a fixed op-namespace name, an argument
 * check that accepts every list, and a simplify step returning null.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;

public class OPMultiplyDouble 
{
    private final QName NAME = new QName(Namespaces.OP_URI, new CharString("MultiplyDouble"));
    
    /**
     * There is a single shared instance, reachable only through getInstance.
     */
    private static final OPMultiplyDouble INSTANCE = new OPMultiplyDouble();

    public static OPMultiplyDouble getInstance()
    {
        return INSTANCE;
    }
    
    private OPMultiplyDouble()
    {
    }
    
    public QName getName()
    {
        return NAME;
    }
    
    /**
     * The body is empty, so any ArgumentList passes and no TLException is raised.
     */
    public void validateArguments(ArgumentList requiredArgs) throws TLException
    {
    }
    
    public Sequence simplify(ArgumentList requiredArgs) throws TLException
    {
        return null;
    }
    
}// OPMultiplyDouble
