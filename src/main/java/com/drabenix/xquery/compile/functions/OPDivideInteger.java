/*
 * Gives one shared object holding the op-namespace qualified name for integer division.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;

public class OPDivideInteger 
{
    private final QName NAME = new QName(Namespaces.OP_URI, new CharString("DivideInteger"));
    
    private static final OPDivideInteger INSTANCE = new OPDivideInteger();

    public static OPDivideInteger getInstance()
    {
        return INSTANCE;
    }
    
    private OPDivideInteger()
    {
    }
    
    /**
     * Declared final, it returns the name that was set when the single instance was built.
     */
    public final QName getName()
    {
        return NAME;
    }
    
}// OPDivideInteger
