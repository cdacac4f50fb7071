package com.drabenix.xquery.streaming.parser.fastinfoset.alphabet;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;

/**
 * The built-in numeric alphabet (index 1): the characters "0123456789-+.E " in 4 bits each; the
 * value 15 only pads the last byte of an odd number of characters.
 */
public class NumericAlphabet extends AbstractAlphabet {

	private static final String CHARACTERS = "0123456789-+.E ";

	private static final int PADDING = 15;

	public int getMaxNumberOfBitsToIndentifyCharacter() {
		return 4;
	}

	public char getCharacter(int encodedValue) {
		// An encodedValue outside 0..14 throws StringIndexOutOfBoundsException; encode() never
		// passes 15.
		return CHARACTERS.charAt(encodedValue);
	}

	/**
	 * Two characters per byte, high half first; a padding half ends the text.
	 */
	@Override
	public CharArrayReference encode(byte[] bytes) {
		UnsyncStringBuffer record = new UnsyncStringBuffer(bytes.length * 2);
		for (byte b : bytes) {
			// The masks undo sign extension of negative bytes. For example, byte 0x1F gives "1"
			// and then stops on the padding half.
			for (int half = (b >> 4) & 0x0f, i = 0; i < 2; half = b & 0x0f, i++) {
				// Padding ends the text even if more bytes follow.
				if (half == PADDING)
					return record;
				record.append(getCharacter(half));
			}
		}
		return record;
	}
}
