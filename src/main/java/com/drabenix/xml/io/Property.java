package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;

import java.util.Iterator;

/**
 * A property with its value, itself an accessor of that one property.
 */
public class Property extends PropertyDefinition implements PropertyAccessor
{
    /**
     * Never null after construction, since both constructors set it from a copy.
     */
    private TypedValue m_value;

    /**
     * Holds a copy of the value.
     */
    public Property(QName name, TypedValue value)
    {
        // The type id comes from the value, so the definition's type always matches the held
        // value.
        super(name, value.getTypeId());
        // Takes a copy so that later changes to the caller's value do not show in this property.
        m_value = value.copy(true);
    }

    /**
     * Holds the value the accessor has for the definition.
     */
    public Property(PropertyAccessor accessor, PropertyDefinition definition) throws TLException
    {
        // The value the definition returns is new, and the other constructor copies it once more.
        this(definition.getName(), definition.getProperty(accessor));
    }

    /**
     * Replaces the value with a copy of the given one.
     */
    final void setValue(TypedValue value)
    {
        m_value = value.copy(true);
    }

    /**
     * Sets <code>value</code> to this property's value if <code>property</code> is its name, else makes it empty.
     */
    public void getProperty(TypedValue value, QName property) throws TLException
    {
        // A held empty value gives an empty result, just as an unknown name does.
        if (getName().equals(property) && !m_value.isEmpty())
            value.attach(m_value);
        else
            value.makeEmpty();
    }

    public Iterator<PropertyDefinition> getProperties()
    {
        // The property serves as its own definition, so this yields exactly one element.
        return java.util.Collections.<PropertyDefinition>singletonList(this).iterator();
    }
}
