/*
 * Exposes the operator's qualified name, in the operator namespace, through a single shared
 * instance.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;

/**
 * Names the SubtractInteger($arg1,$arg2) operator.
 */
public class OPSubtractInteger {
    private final QName NAME = new QName(Namespaces.OP_URI,new CharString("SubtractInteger"));
    /**
     * This is built at class initialization, and the private constructor makes it the only
     * instance, so the name is created once.
     */
    private static final OPSubtractInteger INSTANCE = new OPSubtractInteger();
    public static OPSubtractInteger getInstance() { return INSTANCE; }
    private OPSubtractInteger() { }
    public QName getName() { return NAME; }

}
