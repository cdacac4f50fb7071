/*
 * Describes integer addition in the op namespace as one shared object: a fixed qualified name,
 * plus Numerics and the member name "add" as the implementation pair.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.dynamic.Numerics;

public class OPAddInteger 
{
    private final QName NAME = new QName(Namespaces.OP_URI, new CharString("add-integer"));
    
    /**
     * The constructor is private, so this is the only instance getInstance can hand out.
     */
    private static final OPAddInteger INSTANCE = new OPAddInteger();
    
    public static OPAddInteger getInstance()
    {
        return INSTANCE;
    }
    
    private OPAddInteger()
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
    
}// OPAddInteger
