package com.drabenix.xquery.streaming.parser.fastinfoset;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drabenix.xquery.streaming.parser.fastinfoset.alphabet.NumericAlphabet;
import com.drabenix.xquery.streaming.parser.fastinfoset.encoding.Base64EncodingAlgorithm;
import com.drabenix.xquery.streaming.parser.fastinfoset.encoding.HexadecimalEncodingAlgorithm;

import org.junit.jupiter.api.Test;

/**
 * The built-in algorithms 1 and 2 and restricted alphabet 1 of the vocabulary turn octets into
 * the text Fast Infoset defines for them.
 */
class EncodingAlgorithmsTest {

	@Test
	void hexadecimalAndBase64GiveTheTextOfTheOctets() throws Exception {
		// The 24 bits split into the six-bit groups 3, 58, 1, 62, which are D, 6, B, + in Base64.
		final byte[] bytes = { 0x0f, (byte) 0xa0, 0x7e };
		assertEquals("0FA07E", new HexadecimalEncodingAlgorithm().encode(bytes).toString());
		assertEquals("D6B+", new Base64EncodingAlgorithm().encode(bytes).toString());
		// A single octet fills two characters, and two '=' pad the group to four.
		assertEquals("AQ==", new Base64EncodingAlgorithm().encode(new byte[] { 1 }).toString());
	}

	@Test
	void numericAlphabetReadsFourBitsPerCharacterAndStopsAtPadding() {
		// "-1.5E3" is 10 1 12 5 13 3; "42" then padding (15) gives an odd count.
		final byte[] even = { (byte) 0xa1, (byte) 0xc5, (byte) 0xd3 };
		assertEquals("-1.5E3", new NumericAlphabet().encode(even).toString());
		// The nibbles are 4, 14, 2, 15. Here 14 reads as a space and the trailing 15 ends the
		// text.
		assertEquals("4 2", new NumericAlphabet().encode(new byte[] { 0x4e, 0x2f }).toString());
	}
}
