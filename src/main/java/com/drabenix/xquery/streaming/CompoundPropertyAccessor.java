/*
 * Combines several property accessors into one: a lookup asks each accessor in array order and
 * stops at the first that fills the value, and the listing merges the definitions of every
 * accessor.
 */
package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.TypedValue;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class implements property accessor consisting of several 
 * delegate accessors.
 */
public class CompoundPropertyAccessor implements PropertyAccessor
{
    public CompoundPropertyAccessor(PropertyAccessor...accessors)
    {
        this.m_accessors=accessors;
    }

    public void getProperty(TypedValue value, QName property) 
        throws TLException
    {
        // Cleared first so an empty result means no accessor knew the property; with accessors A
        // and B, where A leaves the value empty and B fills it, B's value is returned.
        value.makeEmpty();
        for(PropertyAccessor accessor: m_accessors)
        {
            accessor.getProperty(value, property);
            if(!value.isEmpty()) break;
        }
    }

    public Iterator<PropertyDefinition> getProperties()
    {
        // A HashSet drops definitions reported by more than one accessor; the iteration order is
        // unspecified.
        Set<PropertyDefinition> properties = new HashSet<PropertyDefinition>();
        for(PropertyAccessor accessor: m_accessors)
            for(Iterator<PropertyDefinition> i = accessor.getProperties(); i.hasNext();)
                properties.add(i.next());
        return properties.iterator();
    }

    private final PropertyAccessor[] m_accessors;
}
