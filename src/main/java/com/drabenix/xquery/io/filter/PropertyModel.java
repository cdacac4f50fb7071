package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xml.io.PropertyAccessor;

// signals that a given implementation will support property request
public interface PropertyModel
{
    /**
     * One overload fills the accessor from a document node, the other from an element annotation.
     */
    public void populate(PropertyAccessor accessor, Document document) throws TLException;
    public void populate(PropertyAccessor accessor, ElementAnnotation elementAnnotation)
        throws TLException; 
}
