package com.drabenix.util.io;

import com.drabenix.util.CharArrayReference;

import java.io.IOException;

/**
 * Turns binary data into text, block by block. {@link #encode} takes bytes and returns how many
 * it consumed; the text produced so far is collected by {@link #getEncodedBytes()}; {@link #end()}
 * flushes what is held back for the end of the data.
 */
public interface Encoder
{
    /**
     * @return the number of bytes consumed.
     */
    int encode(byte[] bytes, int offset, int length) throws IOException;

    /**
     * Encodes what is held back; the encoder is then ready for new data.
     */
    void end() throws IOException;

    /**
     * @return the text produced since the last call.
     */
    CharArrayReference getEncodedBytes();
}
