/*
 * Gives one shared object whose only job is to carry the op-namespace qualified name for adding a
 * year-month duration to a date.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;

public class OPAddYearMonthDurationToDate 
{
    private final QName NAME = new QName(Namespaces.OP_URI, new CharString("add-yearMonthDuration-to-date"));
    
    /**
     * This is the sole instance, because the private constructor leaves callers only getInstance.
     */
    private static final OPAddYearMonthDurationToDate INSTANCE = new OPAddYearMonthDurationToDate();

    public static OPAddYearMonthDurationToDate getInstance()
    {
        return INSTANCE;
    }
    
    private OPAddYearMonthDurationToDate()
    {
    }
    
    public QName getName()
    {
        return NAME;
    }
    
}// OPAddYearMonthDurationToDate
