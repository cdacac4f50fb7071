/*
 * Gives one shared object holding the op-namespace qualified name for the double remainder.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;

public class OPRemainderDouble 
{
    private final QName NAME = new QName(Namespaces.OP_URI, new CharString("remainder-double"));
    
    /**
     * Created at class initialization; the private constructor makes it the only instance.
     */
    private static final OPRemainderDouble INSTANCE = new OPRemainderDouble();

    public static OPRemainderDouble getInstance()
    {
        return INSTANCE;
    }
    
    private OPRemainderDouble()
    {
    }
    
    public QName getName()
    {
        return NAME;
    }
    
}// OPRemainderDouble
