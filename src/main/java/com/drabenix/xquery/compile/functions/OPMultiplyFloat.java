/*
 * Gives one shared object holding the op-namespace qualified name for float multiplication.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;

public class OPMultiplyFloat 
{
    private final QName NAME = new QName(Namespaces.OP_URI, new CharString("multiply-float"));
    
    /**
     * Created at class initialization; the private constructor makes it the only instance.
     */
    private static final OPMultiplyFloat INSTANCE = new OPMultiplyFloat();

    public static OPMultiplyFloat getInstance()
    {
        return INSTANCE;
    }
    
    private OPMultiplyFloat()
    {
    }
    
    public QName getName()
    {
        return NAME;
    }
    
}// OPMultiplyFloat
