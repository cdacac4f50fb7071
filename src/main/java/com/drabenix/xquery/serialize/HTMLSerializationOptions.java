/*
 * Holds a fixed set of HTML output settings: version, encoding, indenting, optional DOCTYPE SYSTEM
 * and PUBLIC identifiers, and whether URI attributes are encoded. All fields are final and set
 * once by the constructor, and the getters only return them. DEFAULT and html4Strict provide two
 * preset combinations.
 */
package com.drabenix.xquery.serialize;

/**
 * HTML Serialization Options.
 */
public class HTMLSerializationOptions {
    /** The standard DOCTYPE SYSTEM identifier for HTML 4.01 strict.  */
    public static final String STRICT = "http://www.w3.org/TR/html4/strict.dtd";

    /** The standard DOCTYPE PUBLIC identifier for HTML 4.01.  */
    public static final String HTML4_PUBLIC = "-//W3C//DTD HTML 4.01//EN";

    /** A plain HTML 4.0 configuration. */
    public static final HTMLSerializationOptions DEFAULT = new HTMLSerializationOptions();

    /** HTML Version */
    private final HTMLVersion m_htmlVersion;

    /** Encoding to specify */
    private final String m_encoding;

    /** Pretty printing */
    private final boolean m_indent;

    /** System DOCTYPE [Optional]*/
    private final String m_docTypeSystem;

    /** Public DOCTYPE [Optional]*/
    private final String m_docTypePublic;

    /** Whether URI attributes are encoded */
    private final boolean m_encodeURIAttributes;

    /** HTML 4.0 default configuration */
    private HTMLSerializationOptions() {
        // DEFAULT uses HTML 4.0 and UTF-8, with no indenting, no DOCTYPE identifiers and unencoded
        // URI attributes.
        this(HTMLVersion.HTML_4_0, "UTF-8", false, null, null, false);
    }

    public HTMLSerializationOptions(HTMLVersion htmlVersion,
                                    String encoding,
                                    boolean indent,
                                    String docTypeSystem,
                                    String docTypePublic,
                                    boolean encodeURIAttributes) {
        // This check runs only when assertions are enabled. A SYSTEM identifier needs a PUBLIC
        // one, but PUBLIC alone is allowed. For example, (STRICT, null) fails and (null,
        // HTML4_PUBLIC) passes.
        assert docTypeSystem == null || docTypePublic != null : "If SYSTEM is specified, PUBLIC must also be specified.";
        m_htmlVersion = htmlVersion;
        m_encoding = encoding;
        m_indent = indent;
        m_docTypeSystem = docTypeSystem;
        m_docTypePublic = docTypePublic;
        m_encodeURIAttributes = encodeURIAttributes;
    }

    /** Created a HTML 4.01 Strict serialization configuration */
    public static HTMLSerializationOptions html4Strict(String encoding) {
        // Pairs STRICT with HTML4_PUBLIC, so the constructor's assertion holds. The version is
        // still HTML_4_0, even though both identifiers name 4.01.
        return new HTMLSerializationOptions(HTMLVersion.HTML_4_0,
                                    encoding,
                                    false,
                                    STRICT,
                                    HTML4_PUBLIC,
                                    false);
    }

    // Getters
    public final HTMLVersion getHTMLVersion() {
        return m_htmlVersion;
    }

    public final String getEncoding() {
        return m_encoding;
    }

    public final boolean getIndent() {
        return m_indent;
    }

    /**
     * May be null. When it is not null and assertions ran, the public identifier is also non-null.
     */
    public final String getSystemDoctypeIdentifier() {
        return m_docTypeSystem;
    }

    public final String getPublicDoctypeIdentifier() {
        return m_docTypePublic;
    }

    public final boolean areURIAttributesEncoded() {
        return m_encodeURIAttributes;
    }
}
