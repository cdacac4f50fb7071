/*
 * Base for filters that compare a named stream property using an XQuery comparison operator. A
 * static table maps each of six comparison operators' identifiers to a TypedValueFilter. The
 * constructor resolves the operator's comparison once, and subclasses use it in accepts. The
 * filter also reports a fixed logical feature and a physical feature derived from the operator and
 * the property's data type.
 */
package com.drabenix.xquery.streaming.filter;

import com.drabenix.util.IntObjectMap;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.compare.TypedValueFilter;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.operator.Equals;
import com.drabenix.xquery.operator.GreaterThan;
import com.drabenix.xquery.operator.GreaterThanOrEqual;
import com.drabenix.xquery.operator.LessThan;
import com.drabenix.xquery.operator.LessThanOrEqual;
import com.drabenix.xquery.operator.NotEquals;
import com.drabenix.xquery.operator.Operator;

/**
 * Filter used to filter stream sequences by an property Name and operator
 *
 */
public abstract class PropertyFilter extends AbstractStreamFilter {
    protected final QName m_name;
    protected final Operator m_operator;
    protected final int m_dataType;
    protected final TypedValueFilter m_typedValueFilter;

    /**
     * Keyed by operator identifier, covering equals, not-equals and the four ordering comparisons.
     */
    private static final IntObjectMap<TypedValueFilter> TYPED_VALUE_FILTERS = new IntObjectMap<TypedValueFilter>();
    static {
        TYPED_VALUE_FILTERS.put(Equals.getInstance().getIdentifier(), TypedValueFilter.getEquals());
        TYPED_VALUE_FILTERS.put(NotEquals.getInstance().getIdentifier(), TypedValueFilter.getNotEquals());
        TYPED_VALUE_FILTERS.put(LessThan.getInstance().getIdentifier(), TypedValueFilter.getLessThan());
        TYPED_VALUE_FILTERS.put(LessThanOrEqual.getInstance().getIdentifier(), TypedValueFilter.getLessThanOrEqual());
        TYPED_VALUE_FILTERS.put(GreaterThan.getInstance().getIdentifier(), TypedValueFilter.getGreaterThan());
        TYPED_VALUE_FILTERS.put(GreaterThanOrEqual.getInstance().getIdentifier(),
            TypedValueFilter.getGreaterThanOrEqual());
    }

    /**
     * Instantiates a new <code>PropertyFilter</code>.
     */
    public PropertyFilter(QName name, int dataType, Operator operator) {
        m_name = name;
        m_dataType = dataType;
        m_operator = operator;
        // Resolved once per filter, so accepts never repeats the table lookup.
        m_typedValueFilter = TYPED_VALUE_FILTERS.get(m_operator.getIdentifier());
    }

    /**
     * Gets the <code>QName</code> of this <code>PropertyFilter</code>'s <code>Property</code>.
     */
    public final QName getPropertyName() {
        return m_name;
    }

    /**
     * Gets the data type of this <code>Filter</code>'s <code>Property</code>.
     */
    public final int getDataType() {
        return m_dataType;
    }

    /**
     * Gets the operator for this <code>PropertyFilter</code>.
     */
    public final Operator getOperator() {
        return m_operator;
    }

    /**
     * Gets the physical feature required to implement this <code>PropertyFilter</code> for the indicated data type.
     */
    public final QName getPhysicalFeature() {
        // The feature depends on the data type passed to the constructor, not on any constant's
        // type.
        return m_operator.getPhysicalFeature(m_dataType);
    }

    public final QName getLogicalFeature() {
        return XQueryFeatures.PROPERTY_RESTRICTION;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("property-filter [");
        sb.append("name=");
        sb.append((m_name != null) ? m_name : "<>");
        sb.append(", operator=");
        // Prints the comparison's name, or "<>" when no comparison was found for the operator.
        sb.append((m_typedValueFilter != null) ? m_typedValueFilter.getName() : "<>");
        sb.append("]");

        return sb.toString();
    }
}
