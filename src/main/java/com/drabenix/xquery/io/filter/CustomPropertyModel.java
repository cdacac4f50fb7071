/*
 * Holds an ordered list of document property definitions and reads their values through an
 * accessor. The values go either onto a document as a full array or into an element annotation's
 * property set.
 */
package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xml.io.Property;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.io.PropertySet;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.metadata.DocumentPropertyDefinition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CustomPropertyModel implements PropertyModel {

    private final List<DocumentPropertyDefinition> m_list;

    public CustomPropertyModel () {
        m_list = new ArrayList<DocumentPropertyDefinition>();
    }

    public CustomPropertyModel (final Iterator<DocumentPropertyDefinition> properties) {
        this();

        // The iterator is drained in order, so the list keeps its sequence.
        while (properties.hasNext()) {
            add(properties.next());
        }
    }

    public void populate(final PropertyAccessor accessor, final Document document) throws TLException {
        final int count = m_list.size();
        final Property[] properties = new Property[count];

        for (int i = 0; i < count; i++) {
            final DocumentPropertyDefinition propertyDefinition = m_list.get(i);

            // One Property per definition is built in list order and associated, even when its
            // value is empty.
            properties[i] = new Property(propertyDefinition.getName(), propertyDefinition.getProperty(accessor));
        }

        document.associate(properties);
    }

    public void populate(final PropertyAccessor accessor, final ElementAnnotation target) throws TLException {
        PropertySet set = target.getPropertySet();

        for (int i = 0, count = m_list.size(); i < count; i++) {
            final DocumentPropertyDefinition propertyDefinition = m_list.get(i);
            final QName name = propertyDefinition.getName();
            final TypedValue typedValue = propertyDefinition.getProperty(accessor);

            // Empty values are skipped. The first non-empty value creates the property set and
            // attaches it to the annotation; later ones are merged into it. For definitions A
            // (empty), B and C with no existing set, B creates the set and C is merged.
            if (!typedValue.isEmpty()) {
                if (set == null) {
                    set = new PropertySet(new Property(name, typedValue));

                    target.setPropertySet(set);
                }
                else {
                    set.merge(name, typedValue);
                }
            }
        }
    }

    public final void add (final DocumentPropertyDefinition propertyDefinition) {
        m_list.add(propertyDefinition);
    }
}
