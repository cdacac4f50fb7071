/*
 * Concrete subclass of AbstractXQueryStatement that adds nothing; its constructor passes the
 * engine, query expression and ixql straight to the superclass.
 */
package com.drabenix.xquery.framework;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.XQueryEngine;

public class ConcreteXQueryStatement extends AbstractXQueryStatement {
    public ConcreteXQueryStatement(XQueryEngine engine, final CharArrayReference queryExpression,
            CharArrayReference ixql) {
        super(engine, queryExpression, ixql);
    }
}
