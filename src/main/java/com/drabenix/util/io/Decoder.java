package com.drabenix.util.io;

import com.drabenix.util.ByteArrayReference;

/**
 * Turns text into binary data, block by block: the counterpart of {@link Encoder}. Malformed
 * text throws IllegalArgumentException.
 */
public interface Decoder
{
    /**
     * @return the number of chars consumed.
     */
    int decode(char[] chars, int offset, int length);

    /**
     * Decodes what is held back; the decoder is then ready for new text.
     *
     * @throws IllegalArgumentException if the text ends in an incomplete group.
     */
    void end();

    /**
     * @return the bytes produced since the last call.
     */
    ByteArrayReference getEncodedCharacters();
}
