package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A set of properties with their values, one per name.
 */
public class PropertySet implements PropertyAccessor
{
    /**
     * Every element is a Property, because only Property instances are ever added.
     */
    private final List<PropertyDefinition> m_properties;

    public PropertySet(Property property)
    {
        // A set never starts empty.
        m_properties = new ArrayList<PropertyDefinition>();
        m_properties.add(property);
    }

    /**
     * Sets the value of the named property, adding the property if the set has none of that name.
     */
    public void merge(QName name, TypedValue value)
    {
        // Names stay unique because a matching name is updated in place instead of added again.
        for (PropertyDefinition property : m_properties)
            if (property.getName().equals(name))
             {
                ((Property) property).setValue(value);
                return;
             }
        m_properties.add(new Property(name, value));
    }

    public void getProperty(TypedValue value, QName name) throws TLException
    {
        for (PropertyDefinition property : m_properties)
            if (property.getName().equals(name))
             {
                ((Property) property).getProperty(value, name);
                return;
             }
        // An unknown name gives an empty value, as the accessor contract requires.
        value.makeEmpty();
    }

    public Iterator<PropertyDefinition> getProperties()
    {
        // Yields the properties in the order they were added, starting with the one given to the
        // constructor.
        return m_properties.iterator();
    }
}
