/*
 * Gives the operator's qualified name in the operator namespace.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;

/**
 * Names the SubtractTimes($arg1,$arg2) operator.
 */
public class OPSubtractTimes {
    /**
     * This is an instance field, so every new instance builds its own QName, because no shared
     * instance exists.
     */
    private final QName NAME = new QName(Namespaces.OP_URI,new CharString("SubtractTimes"));

    public QName getName() { return NAME; }

}
