package com.drabenix.xml.io;

/**
 * Options of an {@link OutputSequenceSerializer}.
 */
public final class SerializationOptions
{
    /**
     * The defaults: XML declarations are written.
     */
    public static final SerializationOptions DEFAULT = new SerializationOptions(true);

    private final boolean m_isXMLDeclarationWritten;

    /**
     * Private, and DEFAULT is the only instance, so XML declarations are always written.
     */
    private SerializationOptions(boolean isXMLDeclarationWritten)
    {
        m_isXMLDeclarationWritten = isXMLDeclarationWritten;
    }

    /**
     * True if stored XML declarations are written.
     */
    public boolean isXMLDeclarationWritten()
    {
        return m_isXMLDeclarationWritten;
    }
}
