/*
 * Describes double addition in the op namespace as one shared object: a fixed qualified name, plus
 * Numerics and the member name "add" as the pair that carries out the sum.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.dynamic.Numerics;

public class OPAddDouble 
{
    private static final QName NAME = new QName(Namespaces.OP_URI, new CharString("add-double"));
    /**
     * Static fields start in textual order, so NAME already exists when this single instance is
     * created.
     */
    private static final OPAddDouble INSTANCE = new OPAddDouble();
    
    public static OPAddDouble getInstance()
    {
        return INSTANCE;
    }
    
    private OPAddDouble()
    {
    }
    
    public QName getName()
    {
        return NAME;
    }
    
    public Class getImplementor()
    {
        return Numerics.class;
    }
    
    public String getImplementation()
    {
        return "add";
    }
}// OPAddDouble
