/*
 * Accepts a stream only when its original-content-type property, read into a reused XSString, is a
 * member of the given set. A stream without that property is rejected.
 */
package com.drabenix.xquery.streaming.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.io.InputSequenceProperties;

import java.util.Set;

public class ContentTypeFilter extends AbstractStreamFilter {
    private final Set<CharArrayReference> m_contentTypes;
    private final XSString m_xsString;

    public ContentTypeFilter(Set<CharArrayReference> contentTypes) {
        // The set is kept by reference. Later changes to it, such as XMLInputSequence's retainAll,
        // change what this filter accepts.
        m_contentTypes = contentTypes;
        m_xsString = new XSString();
    }

    public boolean accepts(CharArrayReference documentURI, PropertyAccessor streamAccessor) throws TLException {
        streamAccessor.getProperty(m_xsString, InputSequenceProperties.ORIGINAL_CONTENT_TYPE);
        if (m_xsString.isEmpty()) {
            return false;
        }

        return m_contentTypes.contains(m_xsString);
    }
}
