/*
 * Copies properties from an accessor without a configured list. A document receives every property
 * the accessor lists, while an element annotation receives only the original content type.
 */
package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xml.io.Property;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.io.PropertySet;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.io.InputSequenceProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DefaultPropertyModel implements PropertyModel {
    /**
     * Refilled on each annotation call, so the instance carries this value between the read and
     * the merge.
     */
    private final XSString m_xsString = new XSString();

    public void populate(final PropertyAccessor accessor, final Document document) throws TLException {
        final Iterator iterator = accessor.getProperties();

        // When the accessor lists no properties, the document is left without an association.
        if (iterator.hasNext()) {
            final List list = new ArrayList();

            while (iterator.hasNext()) {
                list.add(new Property(accessor, (PropertyDefinition) iterator.next()));
            }

            document.associate((Property[]) list.toArray(new Property[list.size()]));
        }
    }

    public void populate(final PropertyAccessor accessor, final ElementAnnotation elementAnnotation)  throws TLException {
        accessor.getProperty(m_xsString, InputSequenceProperties.ORIGINAL_CONTENT_TYPE);

        // An empty content type adds nothing; otherwise it is merged into the annotation's
        // existing set or starts a new one.
        if (!m_xsString.isEmpty()) {
            final PropertySet target = elementAnnotation.getPropertySet();

            if (target != null) {
                target.merge(InputSequenceProperties.ORIGINAL_CONTENT_TYPE, m_xsString);
            }
            else {
                elementAnnotation.setPropertySet(new PropertySet(new Property(InputSequenceProperties.ORIGINAL_CONTENT_TYPE, m_xsString)));
            }
        }
    }
}
