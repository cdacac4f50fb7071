/*
 * Supplies the qualified name of the SubtractYearMonthDurations operator in the operator
 * namespace, returned by getName.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;

public class OPSubtractYearMonthDurations {
    private final QName NAME = new QName(Namespaces.OP_URI,new CharString("SubtractYearMonthDurations"));

    public QName getName() { return NAME; }
}
