/*
 * Declares accessors for a query's metadata: its return sequence type, in-scope schemas, external
 * variables, query text and name table.
 */
package com.drabenix.xquery;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xquery.compile.types.SequenceType;

public interface XQueryMetaData
{
    public abstract SequenceType getReturnType();
    public abstract ValidationDocument getInScopeSchemas();
    /**
     * Brackets placed after the parameter list are the older Java way of declaring an
     * ExternalVariable[] return type.
     */
    public abstract ExternalVariable getExternalVariables()[];
    public abstract CharArrayReference getXQuery();
    public abstract QNameTable getNameTable();
}
