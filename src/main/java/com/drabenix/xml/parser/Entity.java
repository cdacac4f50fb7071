package com.drabenix.xml.parser;

/**
 * An entity: a name standing for a replacement text.
 */
public abstract class Entity
{
    private final String m_name;

    protected Entity(String name)
    {
        // Stored as given; there is no null check.
        m_name = name;
    }

    /**
     * Final: subclasses vary only the replacement text, never the name.
     */
    public final String getName()
    {
        return m_name;
    }

    /**
     * Returns (a part of) the replacement text.
     *
     * @param baseURI  The URI relative references of an external entity are resolved against (may be null).
     * @param context  The context external entities are read through.
     * @param offset  The first character wanted.
     * @param length  The number of characters wanted at most.
     * @param isExpanded  True for the text with references expanded.
     * @return The text, a {@link com.drabenix.util.CharArrayReference}.
     */
    public abstract Object getValue(Object baseURI, ParserContext context, int offset, int length, boolean isExpanded);
}
