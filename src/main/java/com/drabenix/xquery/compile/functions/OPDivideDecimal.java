/*
 * Gives one shared object holding the op-namespace qualified name for decimal division.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;

public class OPDivideDecimal 
{
    private final QName NAME = new QName(Namespaces.OP_URI, new CharString("divide-decimal"));
    
    /**
     * Created at class initialization; the private constructor makes it the only instance.
     */
    private static final OPDivideDecimal INSTANCE = new OPDivideDecimal();

    public static OPDivideDecimal getInstance()
    {
        return INSTANCE;
    }
    
    private OPDivideDecimal()
    {
    }
    
    public QName getName()
    {
        return NAME;
    }
}// OPDivideDecimal
