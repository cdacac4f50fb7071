/*
 * Gives one shared object that carries only the op-namespace qualified name for adding two
 * year-month durations.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;

public class OPAddYearMonthDurations 
{
    private final QName NAME = new QName(Namespaces.OP_URI, new CharString("add-yearMonthDurations"));
    
    /**
     * This is the sole instance, reachable through getInstance, because the constructor is
     * private.
     */
    private static final OPAddYearMonthDurations INSTANCE = new OPAddYearMonthDurations();

    public static OPAddYearMonthDurations getInstance()
    {
        return INSTANCE;
    }
    
    private OPAddYearMonthDurations()
    {
    }
    
    public QName getName()
    {
        return NAME;
    }
    
}// OPAddYearMonthDurations
