/*
 * Turns a packed bit string into a space-separated list of XSBoolean values. The high nibble of
 * the first byte holds how many trailing bits of the last byte are unused. The data bits start
 * after that nibble and run through every byte in order.
 */
package com.drabenix.xquery.streaming.parser.fastinfoset.encoding;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.streaming.parser.fastinfoset.FastInfosetEncodingConstants;

public class BooleanEncodingAlgorithm implements EncodingAlgorithm {

    public CharArrayReference encode(byte[] bytes) {
        UnsyncStringBuffer block = new UnsyncStringBuffer();
        int nBitsWorthOfBooleanValuesToSkip = (bytes[0] & 0xf0) >> 4;
        // A nibble can reach 15, so counts from 9 to 15 are rejected here, while 8 is still
        // accepted.
        if(nBitsWorthOfBooleanValuesToSkip > 8) {
            throw new IllegalArgumentException("Expected the number of bits to remove on the last byte to be less than 8.");
        }
        // True until the header nibble has been passed, so that only the very first inner loop
        // starts at bit 5.
        boolean firstByteSkipped = true;
        
        for(int i = 0; i < bytes.length; i++) {
        	byte b = bytes[i];
            boolean lastByte = (i == ((bytes.length) - 1));
            for(int j = 1; j < 9; j++) {
            	if(firstByteSkipped) { // First nibble is junk.  Skip it.
            		j = 5;
            		firstByteSkipped = false;
            	}

            	// Stops at the unused tail, so with 3 unused bits the last byte yields bits 1 to
            	// 5. A one-byte array is also the last byte, so it yields bits 5 to 8 minus the
            	// count.
            	if(lastByte && j > (8 - nBitsWorthOfBooleanValuesToSkip)) {
                    break;
                }
                if(FastInfosetEncodingConstants.readBitInByte(b, j)) {
                    block.append(XSBoolean.TRUE);
                } else {
                    block.append(XSBoolean.FALSE);
                }
                // A space follows every value except the final one, so the output has no trailing
                // space.
                if((lastByte && j < (8 - nBitsWorthOfBooleanValuesToSkip)) || !lastByte) {
                    block.append(' ');
                }
            }
        }
        return block;
    }

    public int getNumberOfBytesRequiredToEncode() {
        return 1;
    }
}
