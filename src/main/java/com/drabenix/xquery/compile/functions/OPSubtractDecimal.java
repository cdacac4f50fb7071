/*
 * Supplies the qualified name subtract-decimal in the operator namespace through one shared
 * instance.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;

public class OPSubtractDecimal {
    private final QName NAME = new QName(Namespaces.OP_URI,new CharString("subtract-decimal"));
    /**
     * This is created at class initialization, and the private constructor makes it the only
     * instance, so NAME is built once.
     */
    private static final OPSubtractDecimal INSTANCE = new OPSubtractDecimal();
    public static OPSubtractDecimal getInstance() { return INSTANCE; }
    private OPSubtractDecimal() { }
    public QName getName() { return NAME; }

}
