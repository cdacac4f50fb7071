package com.drabenix.util;

/**
 * Character tables shared by encoders.
 */
public final class CharacterConstants {
	/**
	 * The hexadecimal digits, upper case, indexed by value ("%C3%A9" style escapes).
	 */
	public static final char[] HEX_CHARACTERS = "0123456789ABCDEF".toCharArray();

	/**
	 * Holds only static tables and is not instantiated. Byte 0xC3 escapes as HEX_CHARACTERS[0xC3
	 * >> 4] then [0xC3 & 15], giving "C3".
	 */
	private CharacterConstants() {
	}
}
