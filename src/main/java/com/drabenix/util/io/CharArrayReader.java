package com.drabenix.util.io;

import com.drabenix.util.CharArrayReference;

/**
 * A reader over the chars of a {@link CharArrayReference}, which it shares and doesn't copy.
 */
public class CharArrayReader extends java.io.CharArrayReader
{
    public CharArrayReader(CharArrayReference chars)
    {
        // Reads only the referenced range; changes to the shared array show through.
        super(chars.getArray(), chars.getOffset(), chars.getLength());
    }
}
