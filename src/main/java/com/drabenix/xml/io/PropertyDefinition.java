package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;

/**
 * A named property and the basic type of its values.
 */
public class PropertyDefinition
{
    private final QName m_name;
    private final int m_type;

    /**
     * @param type  The basic type id of the property's values.
     */
    public PropertyDefinition(QName name, int type)
    {
        // Checked only when assertions are enabled.
        assert name != null : "PropertyDefinition::PropertyDefinition(): name is null.";
        m_name = name;
        m_type = type;
    }

    public final QName getName()
    {
        return m_name;
    }

    /**
     * Returns a new value of the property's type holding the property's value in the accessor
     * (empty if it has none).
     */
    public TypedValue getProperty(PropertyAccessor accessor) throws TLException
    {
        // Each call makes a new value of the defined type, so callers never share one.
        final TypedValue value = TypedValueFactory.typedValueFor(m_type);
        // The accessor either fills the value or makes it empty, so no stale content is returned.
        accessor.getProperty(value, m_name);
        return value;
    }
}
