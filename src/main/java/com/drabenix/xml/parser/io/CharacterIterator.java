package com.drabenix.xml.parser.io;

import com.drabenix.error.TLException;

/**
 * Reads characters one at a time, with look-ahead and a step back.
 */
public interface CharacterIterator
{
    /**
     * True if another character can be read.
     */
    boolean hasNext();

    /**
     * Reads the next character; 0xFFFF once the input is exhausted.
     */
    char next() throws TLException;

    /**
     * Returns the character the given distance after the next one (0: the next one) without
     * reading it, or -1 past the end.
     */
    int peek(int distance) throws TLException;

    /**
     * Steps back over the character read last.
     */
    void backup();
}
