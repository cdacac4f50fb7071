package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;

/**
 * implements the "mod" operator as minimally as possible.  This is
 * the dynamic version of the operator that works on multiple types.
 */
public class OPDynamicRemainder
{
    /**
     * Not a singleton and has no implementor binding; every instance builds its own NAME.
     */
    private final QName NAME = new QName(Namespaces.OP_URI, new CharString("DynamicRemainder"));
    
    public QName getName()
    {
        return NAME;
    }
    
    
    /**
     * Accepts every argument list without throwing.
     */
    public void validateArguments(ArgumentList requiredArgs) throws TLException
    {
    }
    
    /**
     * Always returns null, so no compile-time result is produced.
     */
    public Sequence simplify(ArgumentList requiredArgs) throws TLException
    {
        return null;
    }
}// OPDynamicRemainder
