/*
 * Describes day-time duration multiplication by its op-namespace name. Its argument check never
 * throws, and its simplification step returns null.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;

public class OPMultiplyDayTimeDuration 
{
    /**
     * There is no singleton here, so each new instance builds its own QName when it is
     * constructed.
     */
    private final QName NAME = new QName(Namespaces.OP_URI, new CharString("MultiplyDayTimeDuration"));
    
    public QName getName()
    {
        return NAME;
    }
    
    public void validateArguments(ArgumentList requiredArgs) throws TLException
    {
    }
    
    public Sequence simplify(ArgumentList requiredArgs) throws TLException
    {
        return null;
    }
    
}// OPMultiplyDayTimeDuration
