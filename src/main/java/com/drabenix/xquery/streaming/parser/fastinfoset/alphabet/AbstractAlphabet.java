/*
 * Turns packed bytes into text by reading fixed-width bit fields and mapping each through
 * getCharacter. encode reads two fields per byte, at bit offsets 0 and 4, so every byte yields two
 * characters.
 */
package com.drabenix.xquery.streaming.parser.fastinfoset.alphabet;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.streaming.parser.fastinfoset.FastInfosetEncodingConstants;

public abstract class AbstractAlphabet implements RestrictedAlphabet {

	public char readChar(byte[] bits, int byteIndex, int bitIndex) {
		int nBits = this.getMaxNumberOfBitsToIndentifyCharacter();
		// The shift by 8 - bitIndex - nBits drops the bits after the field: with 4-bit characters,
		// bitIndex 0 shifts by 4 and bitIndex 4 shifts by 0.
		int i = FastInfosetEncodingConstants.removeLeadingBits(bits[byteIndex]&0xff, bitIndex);
		return this.getCharacter(i >> (8 - bitIndex - nBits));
	}

	public CharArrayReference encode(byte[] bytes) {
        UnsyncStringBuffer record = new UnsyncStringBuffer();
        for(int i = 0; i < bytes.length; i++) {
            // An empty array gives empty text.
            record.append(this.readChar(bytes, i, 0));
            record.append(this.readChar(bytes, i, 4));
        }
        return record;
    }
}
