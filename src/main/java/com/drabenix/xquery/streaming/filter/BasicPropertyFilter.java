/*
 * Accepts a stream when a named property, read from the stream's accessor, compares true against a
 * fixed constant. The comparison is the one PropertyFilter chose for the operator. Streams that
 * lack the property are rejected.
 */
package com.drabenix.xquery.streaming.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.operator.Operator;

/**
 * Filter used to filter stream sequences by an Property and Constant
 *
 */

public class BasicPropertyFilter extends PropertyFilter {

    protected final TypedValue m_constant;

    protected final TypedValue m_accessedValue;

    /**
     * Instantiates a new <code>BasicPropertyFilter</code>.
     */
    public BasicPropertyFilter(QName propertyName, int dataType, Operator operator, TypedValue constant) {
        super(propertyName, dataType, operator);
        m_constant = constant;
        // Scratch value of the constant's type. Each accepts call overwrites it, so one filter
        // instance holds state across calls.
        m_accessedValue = TypedValueFactory.typedValueFor(m_constant.getTypeId());
    }

    public boolean accepts(CharArrayReference documentURI, PropertyAccessor streamAccessor) throws TLException {
        streamAccessor.getProperty(m_accessedValue, m_name);
        // An empty lookup means the stream has no such property, so it is rejected before any
        // comparison.
        if (m_accessedValue.isEmpty()) {
            return false;
        }
        // The constant is passed first and the stream's value second.
        return m_typedValueFilter.accepts(m_constant, m_accessedValue);
    }

    public final TypedValue getConstant() {
        return m_constant;
    }
}
