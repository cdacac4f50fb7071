/*
 * Supplies the qualified name of the SubtractDayTimeDurationFromDate operator, placed in the
 * operator namespace and returned by getName.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;

public class OPSubtractDayTimeDurationFromDate {
    /**
     * This is an instance field, so each new instance builds its own QName, because the class
     * keeps no shared instance.
     */
    private final QName NAME = new QName(Namespaces.OP_URI,new CharString("SubtractDayTimeDurationFromDate"));

    public QName getName() { return NAME; }

    public void validateArguments(ArgumentList args) throws TLException {

    }

    public Sequence simplify(ArgumentList args) throws TLException {
        return null;
    }
}
