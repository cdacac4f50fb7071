package com.drabenix.xquery.semantic;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.XSDateTime;

/**
 * Concepts supplied with the query engine.
 */
public final class Concepts
    {
    /**
     * This namespace is reserved.
     */
    public static final String NAMESPACE_URI = "http://www.concepts-vendor.example/semantic/concepts/";

    /**
     * The title part of a reference to another document (e.g. a link, hyperlink, hyper-reference, etc.).
     */
    public static final SemanticInfo HYPERLINK_TITLE = SemanticInfo.getInstance(NAMESPACE_URI, "hyperlink-title", "The title part of a reference to another document (e.g. a link, hyperlink, hyper-reference, etc.).", null);

    /**
     * The tag of a hyperlink (e.g. rel="tag",  rel="category tag").
     */
    public static final SemanticInfo HYPERLINK_TAG = SemanticInfo.getInstance(NAMESPACE_URI, "hyperlink-tag", "The tag of a hyperlink (e.g. rel=\"tag\",  rel=\"category tag\").", CharArrayReference.class);

    /**
     * The URI part of a reference to another document (e.g. a link, hyperlink, hyper-reference, etc.).
     */
    public static final SemanticInfo HYPERLINK_URI = SemanticInfo.getInstance(NAMESPACE_URI, "hyperlink-uri", "The URI part of a reference to another document (e.g. a link, hyperlink, hyper-reference, etc.).", null);

    /**
     * A formatting tag which constitutes an explicit line break.
     */
    public static final SemanticInfo LINE_BREAK = SemanticInfo.getInstance(NAMESPACE_URI, "line-break", "A formatting tag which constitutes an explicit line break.", null);

    /**
     * The logical section of a document.
     */
    public static final SemanticInfo SECTION = SemanticInfo.getInstance(NAMESPACE_URI, "section", "The logical section of a document.", Section.class);

    /**
     * The title of a document.
     */
    public static final SemanticInfo TITLE = SemanticInfo.getInstance(NAMESPACE_URI, "title", "The title of a document.", CharArrayReference.class);

    /**
     * The author of a document.
     */
    public static final SemanticInfo AUTHOR = SemanticInfo.getInstance(NAMESPACE_URI, "author", "The author of a document.", CharArrayReference.class);

    /**
     * The last time this item was updated.
     */
    public static final SemanticInfo LAST_UPDATE_TIME = SemanticInfo.getInstance(NAMESPACE_URI, "last-update-time", "The last time this item was updated.", XSDateTime.class);

    /**
     * The subject of a mail message or a document.
     */
    public static final SemanticInfo SUBJECT = SemanticInfo.getInstance(NAMESPACE_URI, "subject", "The subject of a mail message or a document.", CharArrayReference.class);

    }
