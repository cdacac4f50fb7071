/*
 * Contract for alphabets that map small bit fields to characters and turn byte arrays into text.
 */
package com.drabenix.xquery.streaming.parser.fastinfoset.alphabet;

import com.drabenix.util.CharArrayReference;

public interface RestrictedAlphabet {

	public int getMaxNumberOfBitsToIndentifyCharacter(); 

	public char getCharacter(int encodedValue);
	
	public CharArrayReference encode(byte[] bytes);
}
