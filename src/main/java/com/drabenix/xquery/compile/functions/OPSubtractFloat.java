/*
 * Supplies the qualified name subtract-float in the operator namespace through one shared
 * instance.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;

public class OPSubtractFloat {
    private final QName NAME = new QName(Namespaces.OP_URI,new CharString("subtract-float"));
    /**
     * This is created at class initialization, and the private constructor makes it the only
     * instance, so NAME is built once.
     */
    private static final OPSubtractFloat INSTANCE = new OPSubtractFloat();
    public static OPSubtractFloat getInstance() { return INSTANCE; }
    private OPSubtractFloat() { }
    public QName getName() { return NAME; }

}
