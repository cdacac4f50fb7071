/*
 * Shared, stateless accessor that holds no properties: a lookup empties the given value, and
 * iteration returns NO_PROPERTIES.
 */
package com.drabenix.xml.io;

import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;

import java.util.Iterator;

/**
 * A property accessor without properties.
 */
public final class NullPropertyAccessor implements PropertyAccessor
{
    private static final NullPropertyAccessor INSTANCE = new NullPropertyAccessor();

    private NullPropertyAccessor()
    {
    }

    public static NullPropertyAccessor getInstance()
    {
        return INSTANCE;
    }

    public void getProperty(TypedValue value, QName property)
    {
        // Emptied rather than left alone, so a value reused across lookups holds nothing from an
        // earlier one.
        value.makeEmpty();
    }

    public Iterator<PropertyDefinition> getProperties()
    {
        return NO_PROPERTIES;
    }
}
