package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;

import java.util.Collections;
import java.util.Iterator;

/**
 * Gives access to the named properties of a document or stream.
 */
public interface PropertyAccessor
{
    /**
     * The definitions of an accessor without properties.
     */
    Iterator<PropertyDefinition> NO_PROPERTIES = Collections.emptyIterator();

    /**
     * Sets <code>value</code> to the property's value, or makes it empty if there is none.
     */
    void getProperty(TypedValue value, QName property) throws TLException;

    /**
     * Returns the definitions of the properties this accessor provides.
     */
    Iterator<PropertyDefinition> getProperties();
}
