package com.drabenix.xquery.serialize;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

import java.util.HashSet;
import java.util.Set;

/**
 * Representation of the HTML Version to be serialized
 */
public final class HTMLVersion {
    /** HTML 4.0. */
    public static final HTMLVersion HTML_4_0 = new HTMLVersion("4.0",
            new String[] { "area", "base", "basefont", "br", "col", "frame", "hr", "img",
                    "input", "isindex", "link", "meta", "param", "spacer" },
            new String[] { "script", "style" },
            new String[] { "nowrap", "align-left", "checked", "selected" },
            new String[] { "rel", "href", "onclick", "value", "src" },
            new String[] { "div", "iframe", "a", "span", "li", "ul", "th",
                    "td", "small", "textarea", "b" });

    /** The string representation of this HTML version. */
    private final CharArrayReference m_literal;

    /** The names of elements that only have a start tag. */
    private final Set<CharArrayReference> m_emptyElementNames;

    /** The names of elements that should not be cdata escaped. */
    private final Set<CharArrayReference> m_noEscapeElementNames;

    /** The names of marker/boolean attributes . */
    private final Set<CharArrayReference> m_booleanAttrs;

    /**
     * The names of attributes for which the value is either a URI or a list of
     * URIs.
     */
    private final Set<CharArrayReference> m_uriAttrs;

    /** The names of elements that need a start and end tag , e.g.: div. */
    private final Set<CharArrayReference> m_startAndEndTagElementNames;

    /**
     * Constructs an HTML version instance.
     * 
     * @param literal
     *                the version string
     * @param emptyElement
     *                the names of empty elements
     * @param noEscapeElement
     *                the names of elements for which cdata escaping needs to
     *                be suppressed
     * @param booleanAttr
     *                the names of maker/boolean attributes
     * @param uriAttr
     *                the names of attributes for which the value is either a
     *                URI or a list of URIs
     * @param startAndEndTagElement
     *                the names of elements that have both a begin and an end
     *                tag (even if there is no content)
     */
    private HTMLVersion(String literal, String[] emptyElement,
                        String[] noEscapeElement, String[] booleanAttr,
                        String[] uriAttr, String[] startAndEndTagElement) {
        // The literal is kept as a CharString so it can be compared with other CharArrayReference
        // values.
        m_literal = new CharString(literal);
        // Each name list becomes a set of CharString keys, so lookups below require the name as a
        // CharArrayReference; a plain String key is not what the sets hold.
        m_emptyElementNames = buildSetFor(emptyElement);
        m_noEscapeElementNames = buildSetFor(noEscapeElement);
        m_booleanAttrs = buildSetFor(booleanAttr);
        m_uriAttrs = buildSetFor(uriAttr);
        m_startAndEndTagElementNames = buildSetFor(startAndEndTagElement);
    }

    /**
     * Gets the version literal representation.
     */
    public final CharArrayReference getLiteral() {
        return m_literal;
    }

    /**
     * Determines whether the element with the specified name has only start
     * tags.
     * 
     * @param name
     *                the element name
     */
    final boolean isEmptyElementName(CharArrayReference name) {
        // Matching is exact, so letter case must already agree with the lowercase names in the
        // table.
        return m_emptyElementNames.contains(name);
    }

    /**
     * Determines whether the element with the specified name has both start
     * and end tags even without content.
     * 
     * @param name
     *                the element name
     */
    final boolean isStartAndEndTagElementName(CharArrayReference name) {
        return m_startAndEndTagElementNames.contains(name);
    }

    /**
     * Determines whether CDATA escaping should be supressed for the element
     * with the specified name.
     * 
     * @param name
     *                the element name
     */
    final boolean isNoEscapeElementName(CharArrayReference name) {
        return m_noEscapeElementNames.contains(name);
    }

    /**
     * Determines whether the attribute with the specified name is a marker/boolean attribute.
     * 
     * @param name
     *                the attribute name
     */
    final boolean isBooleanAttribute(CharArrayReference name) {
        return m_booleanAttrs.contains(name);
    }

    /**
     * Determines whether the attribute with the specified name has a value
     * that is either a URI or a list of URIs.
     * 
     * @param name
     *                the attribute name
     */
    final boolean isURIAttribute(CharArrayReference name) {
        return m_uriAttrs.contains(name);
    }

    /**
     * Builds up a set instance for a set of strings. The strings are converted
     * into CharArrayReference instances.
     * 
     * @param strings
     *                the strings
     * @return a set for the strings
     */
    private static Set<CharArrayReference> buildSetFor(String[] strings) {
        // A null array yields an empty set, so every lookup on it answers false rather than
        // failing.
        Set set = new HashSet();
        if (strings != null) {
            for (int i = 0; i < strings.length; i++) {
                // Duplicate names in an array collapse into a single entry.
                set.add(new CharString(strings[i]));
            }
        }
        return set;
    }

}
