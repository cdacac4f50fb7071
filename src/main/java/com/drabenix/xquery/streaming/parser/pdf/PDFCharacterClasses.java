package com.drabenix.xquery.streaming.parser.pdf;

/**
 * Utilities for determining if a character is of a certain type.
 *
 */
public class PDFCharacterClasses
{
	/**
	 * The mapping of a character to its character class types.
	 */
	private static final int[] CHARACTER_MAP;

	/**
	 * The bitmask for the whitespace character class.
	 */
	private static final int WHITESPACE_MASK = 0x01;

	/**
	 * The bitmask for the end-of-line character class.
	 */
	private static final int EOL_MASK = 0x02;

	/**
	 * The bitmask for the delimiter character class.
	 */
	private static final int DELIMITER_MASK = 0x04;

	/**
	 * The bitmask for the comment character class.
	 */
	private static final int COMMENT_MASK = 0x08;

	/**
	 * The bitmask for the digit character class.
	 */
	private static final int DIGIT_MASK = 0x10;

	/**
	 * The bitmask for the octal character class.
	 */
	private static final int OCTAL_MASK = 0x20;

	/**
	 * The bitmask for the numeric character class.
	 */
	private static final int NUMERIC_MASK = 0x40;

	/**
	 * The end-of-line characters.
	 */
	private static final int[][] EOL_CHARACTERS =
	{
		{ 0x0A, 0x0A }, // 0x0A
		{ 0x0D, 0x0D } // 0x0D
	};

	/**
	 * The whitespace characters.
	 */
	private static final int[][] WHITESPACE_CHARACTERS =
	{
		{ 0x00, 0x00 }, // 0x00
		{ 0x09, 0x09 }, // 0x09
		{ 0x0A, 0x0A }, // 0x0A
		{ 0x0C, 0x0C }, // 0x0C
		{ 0x0D, 0x0D }, // 0x0D
		{ 0x20, 0x20 } // 0x20
	};

	/**
	 * The delimiter characters.
	 */
	private static final int[][] DELIMITER_CHARACTERS =
	{
		{ 0x28, 0x28 }, // '('
		{ 0x29, 0x29 }, // ')'
		{ 0x5B, 0x5B }, // '['
		{ 0x5D, 0x5D }, // ']'
		{ 0x7B, 0x7B }, // '{'
		{ 0x7D, 0x7D }, // '}'
		{ 0x2F, 0x2F }, // '/'
		{ 0x25, 0x25 }, // '%'
		{ 0x3C, 0x3C }, // '<'
		{ 0x3E, 0x3E } // '>'
	};

	/**
	 * The comment characters.
	 */
	private static final int[][] COMMENT_CHARACTERS =
	{
		{ 0x25, 0x25 } // '%'
	};

	/**
	 * The digit characters.
	 */
	private static final int[][] DIGIT_CHARACTERS =
	{
		{ 0x30, 0x39 } // 0-9
	};

	/**
	 * The octal characters.
	 */
	private static final int[][] OCTAL_CHARACTERS =
	{
		{ 0x30, 0x37 } // 0-7
	};

	/**
	 * The numeric characters.
	 */
	private static final int[][] NUMERIC_CHARACTERS =
	{
		{ 0x30, 0x39 }, // 0-9
		{ 0x2B, 0x2B }, // '+'
		{ 0x2D, 0x2D }, // '-'
		{ 0x2E, 0x2E } // '.'
	};



	/**
	 * Every table must be declared above this block, since static initialisers run in textual
	 * order and a later table would still be null here.
	 */
	static
	{
		// allocate the map for all unicode characters
		CHARACTER_MAP = new int[0xFFFF + 1];

		// initialize the character map
		loadCharacterMap(WHITESPACE_CHARACTERS, WHITESPACE_MASK);
		// Loading ORs masks into the map, so a character can belong to several classes; 0x0A and
		// 0x0D are both whitespace and end-of-line.
		loadCharacterMap(EOL_CHARACTERS, EOL_MASK);
		loadCharacterMap(DELIMITER_CHARACTERS, DELIMITER_MASK);
		// '%' is marked both a delimiter and a comment start.
		loadCharacterMap(COMMENT_CHARACTERS, COMMENT_MASK);
		loadCharacterMap(DIGIT_CHARACTERS, DIGIT_MASK);
		loadCharacterMap(OCTAL_CHARACTERS, OCTAL_MASK);
		// The numeric class overlaps the digit class for 0-9 and adds '+', '-' and '.', so a
		// number token can start with a sign or a point.
		loadCharacterMap(NUMERIC_CHARACTERS, NUMERIC_MASK);
	}



	/**
	 * Determines if a character is whitespace.
	 *
	 * @param c
	 * 	The character.
	 *
	 * @return
	 * 	<code>true</code> if the character is whitespace; <code>false</code> otherwise.
	 */
	public static boolean isWhitespace(int c)
	{
		// Negative values, such as -1 for end of input, are never in any class; a value above
		// 0xFFFF would throw ArrayIndexOutOfBoundsException.
		return(c < 0 ? false : ((CHARACTER_MAP[c] & WHITESPACE_MASK) != 0));
	}



	/**
	 * Determines if a character is end-of-line.
	 *
	 * @param c
	 * 	The character.
	 *
	 * @return
	 * 	<code>true</code> if the character is end-of-line; <code>false</code> otherwise.
	 */
	public static boolean isEOL(int c)
	{
		return(c < 0 ? false : ((CHARACTER_MAP[c] & EOL_MASK) != 0));
	}



	/**
	 * Determines if a character is a delimiter.
	 *
	 * @param c
	 * 	The character.
	 *
	 * @return
	 * 	<code>true</code> if the character is a delimiter; <code>false</code> otherwise.
	 */
	public static boolean isDelimiter(int c)
	{
		return(c < 0 ? false : ((CHARACTER_MAP[c] & DELIMITER_MASK) != 0));
	}



	/**
	 * Determines if a character is part of a comment.
	 *
	 * @param c
	 * 	The character.
	 *
	 * @return
	 * 	<code>true</code> if the character is part of a comment; <code>false</code> otherwise.
	 */
	public static boolean isComment(int c)
	{
		return(c < 0 ? false : ((CHARACTER_MAP[c] & COMMENT_MASK) != 0));
	}



	/**
	 * Determines if a character is a digit in the range of 0-9.
	 *
	 * @param c
	 * 	The character.
	 *
	 * @return
	 * 	<code>true</code> if the character is a digit in the range of 0-9; <code>false</code> otherwise.
	 */
	public static boolean isDigit(int c)
	{
		return(c < 0 ? false : ((CHARACTER_MAP[c] & DIGIT_MASK) != 0));
	}



	/**
	 * Determines if a character is a digit in the range of 0-7.
	 *
	 * @param c
	 * 	The character.
	 *
	 * @return
	 * 	<code>true</code> if the character is a digit in the range of 0-7; <code>false</code> otherwise.
	 */
	public static boolean isOctal(int c)
	{
		return(c < 0 ? false : ((CHARACTER_MAP[c] & OCTAL_MASK) != 0));
	}



	/**
	 * Determines if a character is numeric.
	 *
	 * @param c
	 * 	The character.
	 *
	 * @return
	 * 	<code>true</code> if the character is numeric; <code>false</code> otherwise.
	 */
	public static boolean isNumeric(int c)
	{
		return(c < 0 ? false : ((CHARACTER_MAP[c] & NUMERIC_MASK) != 0));
	}



	/**
	 * Loads the specified character classification.
	 *
	 * @param ranges
	 * 	The range(s) of characters for which to apply the classification.
	 *
	 * @param classification
	 * 	The character classification.
	 */
	private static void loadCharacterMap(int[][] ranges, int classification)
	{
		for(int i = 0; i < ranges.length; i++)
		{
			int start = ranges[i][0];
			// Ranges are inclusive, so one is added to the end; {0x30, 0x39} marks the ten
			// characters '0' to '9'.
			int end = ranges[i][1] + 1;

			for(int j = start; j < end; j++)
				CHARACTER_MAP[j] |= classification;
		}
	}
}
