package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;

/**
 * implements the "*" operator as minimally as possible.  This is the
 * dynamic version of the multiply operator that works on multiple
 * types.
 */
public class OPDynamicMultiply
{
    /**
     * Not a singleton, with no argument check and no implementor binding.
     */
    private final QName NAME = new QName(Namespaces.OP_URI, new CharString("dynamic-multiply"));
    
    public QName getName()
    {
        return NAME;
    }
    
    /**
     * Always returns null, so no compile-time result is produced for any arguments.
     */
    public Sequence simplify(ArgumentList requiredArgs) throws TLException
    {
        return null;
    }
}// OPDynamicMultiply
