package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;

/**
 * This output sequence receives namespace declarations and binds the QName's prefix to the first
 * declaration whose prefix matches.
 */
public class ResolveQNameSequence
    extends AbstractOutputSequence {

    /**
     * The QName being resolved, excluding possibly the namespace URI component.
     */
    protected XSString m_qName;

    /**
     * The QName prefix.
     */
    protected CharArrayReference m_prefix;

    /**
     * The QName local name.
     */
    protected CharArrayReference m_localName;

    /**
     * The resolved QName.
     */
    protected XSQName m_resolvedQName;

    /**
     * If true, then we are done resolving the QName.
     */
    protected boolean m_resolved;

    /**
     * Creates a new ResolveQNameSequence that searches for the namespace
     * URI of the specified QName, excluding possibly the namespace URI
     * component.
     *
     * @param qName the QName without the namespace URI component
     */
    public ResolveQNameSequence (XSString qName, XSQName resolvedQName) {

        // A string with no colon gives colonIndex -1, and the local name then starts at 0, so the
        // whole string becomes the local name.
        m_qName = qName;

        // Retrieve the prefix from the QName.
        int colonIndex = qName.indexOf (':');

        // It is possible for qName to not have a prefix.
        m_prefix = (colonIndex == -1) ?
            CharArrayReference.NULL_REFERENCE :
            qName.getSubSequence (0, colonIndex);

        // Separate the local name from the QName.
        m_localName = qName.getSubSequence (colonIndex + 1, qName.getLength());

        m_resolvedQName = resolvedQName;
        // The resolved QName is first attached to the raw string. It stays that way if no matching
        // declaration arrives.
        m_resolvedQName.attach (qName);

        // If the prefix is unspecified, mark that the namespace URI is
        // nullified in the resolved QName.
        if (colonIndex == -1)
            m_resolvedQName.setNamespaceURI (
                CharArrayReference.NULL_REFERENCE);

        // The flag is set once a matching declaration is found, so later declarations do not
        // overwrite that binding.
        m_resolved = false;
    }

    /**
     * Fetches the resolved QName on which this was invoked.
     *
     * @return XSQName
     */
    final XSQName getResolvedQName() {
        return m_resolvedQName;
    }

    /**
     * Stores a namespace declaration.
     *
     * @param nodeId the id of the namespace node
     * @param prefix the namespace prefix; may be null
     * @param namespace the namespace URI
     * @param depth the depth of the namespace node
     * @param markup the <code>markup</code> with which the namespace
     *               is declared
     * @param complete true if this call completes the declaration
     */
    public void storeNamespace (int nodeId, CharArrayReference prefix,
        CharArrayReference namespace, int depth,
        AttributeMarkup markup, boolean complete) throws TLException
    {
        // If we haven't yet been resolved, look for the specified prefix.
        if (!m_resolved) {
            // A null prefix stands for the default namespace, matching the NULL_REFERENCE prefix
            // of an unprefixed name.
            if (prefix == null) {
                prefix = CharArrayReference.NULL_REFERENCE;
            }

            // If we find it, mark the found namespace URI and the prefix in
            // the resolved QName.
            if (m_prefix.equals (prefix)) {
                // Replaces the whole QName with the declared namespace URI and the local name,
                // then restores the prefix.
                m_resolvedQName.attach (new QName (namespace, m_localName));
                m_resolvedQName.setPrefix (prefix);
                m_resolved = true;
            }
        }
    }
}

// End of class ResolveQNameSequence
