/*
 * Holds the int bit masks used to test and trim single bytes of a Fast Infoset stream, plus
 * stateless helpers that clear leading or trailing bits, test one bit, and spot terminator
 * nibbles. Every mask fits in eight bits. Bit positions count from the most significant bit, so
 * position 1 is 128 and position 8 is 1. Each helper picks its mask with a switch and throws
 * IllegalArgumentException for a count or position outside its range.
 */
package com.drabenix.xquery.streaming.parser.fastinfoset;

/*
 * Encoding Flags
 */
public class FastInfosetEncodingConstants {
	/**
	 * Each presence mask in this group is a single power of two, so ANDing a byte with it isolates
	 * exactly one flag.
	 */
	public static final int ADDITIONAL_DATA_PRESENCE_MASK = 64;
	public static final int INITIAL_VOCABULARY_PRESENCE_MASK = 32;
	public static final int NOTATIONS_PRESENCE_MASK = 16;
	public static final int UNPARSED_ENTITIES_PRESENCE_MASK = 8;
	public static final int CHARACTER_ENCODING_SCHEME_PRESENCE_MASK = 4;
	public static final int STANDALONE_PRESENCE_MASK = 2;
	public static final int VERSION_PRESENCE_MASK = 1;
	
	/*
	 * Initial Vocabulary Flags
	 */
	public static final int EXTERNAL_VOCABULARY_PRESENCE_MASK = 16;
	public static final int RESTRICTED_ALPHABETS_PRESENCE_MASK = 8;
	public static final int ENCODING_ALGORITHMS_PRESENCE_MASK = 4;
	public static final int PREFIXES_PRESENCE_MASK = 2;
	public static final int NAMESPACE_NAMES_PRESENCE_MASK = 1;

    /* 
     * Vocabulary Table Flags
     */	
	public static final int LOCAL_NAMES_PRESENCE_MASK = 128;
	public static final int OTHER_NCNAMES_PRESENCE_MASK = 64;
	public static final int OTHER_URIS_PRESENCE_MASK = 32;
	public static final int ATTRIBUTE_VALUES_PRESENCE_MASK = 16;
	public static final int CONTENT_CHARACTER_CHUNKS_PRESENCE_MASK = 8;
	public static final int OTHER_STRINGS_PRESENCE_MASK = 4;
	public static final int ELEMENT_NAME_SURROGATES_PRESENCE_MASK = 2;
	public static final int ATTRIBUTE_NAME_SURROGATES_PRESENCE_MASK = 1;
	
	/*
	 * Notation Flags
	 */
	public static final int NOTATION_IDENTIFICATION_MASK = 192;
	
	/* 
	 * Unparsed Entity
	 */
	public static final int UNPARSED_ENTITIES_MASK = 104;
	
    /*
     * Event Flags
     */
    public static final int PROCESSING_INSTRUCTION_AS_CHILD_MASK = 225;
    public static final int UNEXPANDED_ENTITY_REF_AS_CHILD_MASK = 200;
    public static final int COMMENT_AS_CHILD_MASK = 226;
    public static final int DOCUMENT_TYPE_DECL_AS_CHILD_MASK = 196;
    public static final int NAMESPACE_ATTRIBUTES_MASK = 56;
    public static final int NAMESPACE_ATTRIBUTES_IDENTIFIER_MASK = 204;
    public static final int LITERAL_QNAME_MASK = 60;
    
    /*
     * Miscellaneous Flags
     */	
	public static final int PARENT_ELEMENT_FINISHED = 255;
	/**
	 * REMOVE_n_LEADING masks keep the low 8-n bits: 127 is 01111111. REMOVE_n_TRAILING masks keep
	 * the high 8-n bits: 254 is 11111110.
	 */
	public static final int REMOVE_1_LEADING_BIT = 127;
	public static final int REMOVE_2_LEADING_BITS = 63;
	public static final int REMOVE_3_LEADING_BITS = 31;
	public static final int REMOVE_4_LEADING_BITS = 15;
	public static final int REMOVE_5_LEADING_BITS = 7;
	public static final int REMOVE_6_LEADING_BITS = 3;
	public static final int REMOVE_7_LEADING_BITS = 1;
	public static final int REMOVE_7_TRAILING_BITS = 128;
	public static final int REMOVE_6_TRAILING_BITS = 192;
	public static final int REMOVE_5_TRAILING_BITS = 224;
	public static final int REMOVE_4_TRAILING_BITS = 240;
	public static final int REMOVE_3_TRAILING_BITS = 248;
	public static final int REMOVE_2_TRAILING_BITS = 252;
	public static final int REMOVE_1_TRAILING_BIT = 254;
	/**
	 * READ_n_BIT is the single bit at position n, counting from the left. READ_3_4_BITS (48)
	 * covers positions 3 and 4 together.
	 */
	public static final int READ_1_BIT = 128;
	public static final int READ_2_BIT = 64;
	public static final int READ_3_BIT = 32;
	public static final int READ_4_BIT = 16;
	public static final int READ_5_BIT = 8;
	public static final int READ_6_BIT = 4;
	public static final int READ_3_4_BITS = READ_3_BIT | READ_4_BIT;
	public static final int READ_7_BIT = 2;
	public static final int READ_8_BIT = 1;
	
	/**
	 * The mask keeps only the low 8-numBits bits. For example, 181 (10110101) with numBits 3 gives
	 * 181 & 31 = 21 (00010101).
	 */
	public static int removeLeadingBits(int integerValue, int numBits) {
		int result;
		switch(numBits) {
			// With zero bits the value is returned untouched, even above 255. Every other case
			// also clears anything above bit 8.
			case 0 : result = integerValue; break;
			case 1 : result = integerValue & REMOVE_1_LEADING_BIT; break;
			case 2 : result = integerValue & REMOVE_2_LEADING_BITS; break;
			case 3 : result = integerValue & REMOVE_3_LEADING_BITS; break;
			case 4 : result = integerValue & REMOVE_4_LEADING_BITS; break;
			case 5 : result = integerValue & REMOVE_5_LEADING_BITS; break;
			case 6 : result = integerValue & REMOVE_6_LEADING_BITS; break;
			case 7 : result = integerValue & REMOVE_7_LEADING_BITS; break;
			// Removing all eight bits leaves nothing, so 0 is returned without masking.
			case 8 : result = 0; break;
			default : throw new IllegalArgumentException("Invalid number of bits to remove : " + numBits);
		}
		
		return result;
	}
	
	/**
	 * The mask clears the low numBits bits. For example, 181 (10110101) with numBits 4 gives 181 &
	 * 240 = 176 (10110000).
	 */
	public static int removeTrailingBits(int integerValue, int numBits) {
		int result;
		switch(numBits) {
			case 0 : result = integerValue; break;
			case 1 : result = integerValue & REMOVE_1_TRAILING_BIT; break;
			case 2 : result = integerValue & REMOVE_2_TRAILING_BITS; break;
			case 3 : result = integerValue & REMOVE_3_TRAILING_BITS; break;
			case 4 : result = integerValue & REMOVE_4_TRAILING_BITS; break;
			case 5 : result = integerValue & REMOVE_5_TRAILING_BITS; break;
			case 6 : result = integerValue & REMOVE_6_TRAILING_BITS; break;
			case 7 : result = integerValue & REMOVE_7_TRAILING_BITS; break;
			case 8 : result = 0; break;
			default : throw new IllegalArgumentException("Invalid number of bits to remove : " + numBits);
		}
		
		return result;
	}	
	
	/**
	 * Tests one bit by its position from the left. For example, 181 (10110101) at position 3 gives
	 * 181 & 32 = 32, so the result is true.
	 */
	public static boolean readBitInByte(int integerValue, int bitNum) {
		boolean result;
		switch(bitNum) {
			case 1 : result = (integerValue & READ_1_BIT) == READ_1_BIT; break;
			case 2 : result = (integerValue & READ_2_BIT) == READ_2_BIT; break;
			case 3 : result = (integerValue & READ_3_BIT) == READ_3_BIT; break;
			case 4 : result = (integerValue & READ_4_BIT) == READ_4_BIT; break;
			case 5 : result = (integerValue & READ_5_BIT) == READ_5_BIT; break;
			case 6 : result = (integerValue & READ_6_BIT) == READ_6_BIT; break;
			case 7 : result = (integerValue & READ_7_BIT) == READ_7_BIT; break;
			case 8 : result = (integerValue & READ_8_BIT) == READ_8_BIT; break;
			default : throw new IllegalArgumentException("Invalid position in byte : " + bitNum);
		}
		
		return result;
	}
	
	/**
	 * True when all four high bits are set, so 0xF0 through 0xFF qualify whatever the low nibble
	 * holds.
	 */
	public static boolean checkForSequenceTerminator(int integerValue) {
		return (integerValue & REMOVE_4_TRAILING_BITS) == REMOVE_4_TRAILING_BITS;		
	}
	
	/**
	 * True when all four low bits are set, as in 0x0F or 0xFF. PARENT_ELEMENT_FINISHED (255) also
	 * passes the sequence-terminator test.
	 */
	public static boolean checkForEndOfParentTerminator(int integerValue) {
		return (integerValue & REMOVE_4_LEADING_BITS) == REMOVE_4_LEADING_BITS;		
	}	
}
