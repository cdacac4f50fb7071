package com.drabenix.xml.parser.entity;

import com.drabenix.util.CharString;
import com.drabenix.xml.parser.Entity;
import com.drabenix.xml.parser.ParserContext;

/**
 * A general entity known without a DTD, standing for one character.
 */
public final class BuiltInGeneralEntity extends Entity
{
    private final char m_character;
    private final CharString m_value;

    public BuiltInGeneralEntity(String name, char character)
    {
        super(name);
        m_character = character;
        // Built once and returned on every full read.
        m_value = new CharString(String.valueOf(character));
    }

    /**
     * Returns the character the entity stands for.
     */
    public char getCharacter()
    {
        return m_character;
    }

    public Object getValue(Object baseURI, ParserContext context, int offset, int length, boolean isExpanded)
    {
        // Only a read starting at offset 0 with a positive length yields the character. Offset 1,
        // or length 0, gives an empty string.
        return offset == 0 && length > 0 ? m_value : new CharString("");
    }
}
