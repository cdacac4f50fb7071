/*
 * Supplies the qualified name subtract-double in the operator namespace through one shared
 * instance.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;

public class OPSubtractDouble {
    private final QName NAME = new QName(Namespaces.OP_URI,new CharString("subtract-double"));
    /**
     * This is created at class initialization, and the private constructor makes it the only
     * instance, so NAME is built once.
     */
    private static final OPSubtractDouble INSTANCE = new OPSubtractDouble();
    public static OPSubtractDouble getInstance() { return INSTANCE; }
    private OPSubtractDouble() { }
    public QName getName() { return NAME; }

}
