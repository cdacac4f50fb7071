/*
 * Provides one shared descriptor for adding a year-month duration to a date-time. It holds a fixed
 * op-namespace name, an argument check that accepts every list, and a simplify step that yields no
 * sequence.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;

public class OPAddYearMonthDurationToDateTime 
{
    private final QName NAME = new QName(Namespaces.OP_URI, new CharString("AddYearMonthDurationToDateTime"));
    
    private static final OPAddYearMonthDurationToDateTime INSTANCE = new OPAddYearMonthDurationToDateTime();

    public static OPAddYearMonthDurationToDateTime getInstance()
    {
        return INSTANCE;
    }
    
    private OPAddYearMonthDurationToDateTime()
    {
    }
    
    public QName getName()
    {
        return NAME;
    }
    
    public void validateArguments(ArgumentList requiredArgs) throws TLException
    {
    }
    
    /**
     * Returns null for every input, so this operator produces no Sequence at compile time.
     */
    public Sequence simplify(ArgumentList requiredArgs) throws TLException
    {
        return null;
    }
    
}// OPAddYearMonthDurationToDateTime
