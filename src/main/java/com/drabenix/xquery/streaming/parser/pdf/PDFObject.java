/*
 * Base type for every value the PDF parser builds. A subclass fixes an integer type code at
 * construction, a PDFLabel can be attached later, and each subclass supplies its own release.
 * getTypeName turns a code into one of a set of shared name strings, which toString and the
 * parser's error messages use.
 */
package com.drabenix.xquery.streaming.parser.pdf;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

public abstract class PDFObject {
	
	/**
	 * These codes are compared only by plain equality in is and getType, so each value is a
	 * distinct code; no shown code combines them as bit flags.
	 */
	public static final int PDF_NULL = 0;
	public static final int PDF_LABEL = 1;
	public static final int PDF_BOOLEAN = 2;
	public static final int PDF_INTEGER = 3;
	public static final int PDF_FLOAT = 8;
	public static final int PDF_STRING = 16;
	public static final int PDF_NAME = 32;
	public static final int PDF_ARRAY = 64;
	public static final int PDF_DICTIONARY = 128;
	public static final int PDF_STREAM = 256;
	public static final int PDF_TRAILER = 512;
	public static final int PDF_RESOURCES = 1024;
	
	/**
	 * Stays null until setLabel is called; the parser sets it only for objects read after an "n g
	 * obj" header with a positive object number.
	 */
	protected PDFLabel m_label;
	protected int m_type;
	
	/**
	 * Shared name strings, so every getTypeName call for a given code returns the same instance.
	 */
	private static final CharArrayReference PDF_NULL_STR = new CharString("Null"); 
	private static final CharArrayReference PDF_LABEL_STR = new CharString("Label");
	private static final CharArrayReference PDF_BOOLEAN_STR = new CharString("Boolean");
	private static final CharArrayReference PDF_INTEGER_STR = new CharString("Integer");
	private static final CharArrayReference PDF_FLOAT_STR = new CharString("Float");
	private static final CharArrayReference PDF_STRING_STR = new CharString("String");
	private static final CharArrayReference PDF_NAME_STR = new CharString("Name");
	private static final CharArrayReference PDF_ARRAY_STR = new CharString("Array");
	private static final CharArrayReference PDF_DICTIONARY_STR = new CharString("Dictionary");
	private static final CharArrayReference PDF_STREAM_STR = new CharString("Stream");
	private static final CharArrayReference PDF_TRAILER_STR = new CharString("Trailer");
	private static final CharArrayReference PDF_UNKNOWN_STR = new CharString("Unknown");

	public PDFObject(int type) {
		m_type = type;
	}
	
	public abstract void release ();
	
	public void setLabel (PDFLabel label) {
		m_label = label;
	}
	
	public PDFLabel getLabel () {
		return m_label;
	}
	
	public boolean is (int type) {
		return type == m_type;
	}
	
	public boolean isLabeled () {
		return m_label != null;
	}
	
	public int getType () {
		return m_type;
	}
	
	/**
	 * Any code without a case falls through to the Unknown name; PDF_RESOURCES has no case, so
	 * getTypeName(1024) returns "Unknown".
	 */
	public static CharArrayReference getTypeName (int type) {
		switch (type) {
		case PDF_NULL :
			return PDF_NULL_STR;
		case PDF_LABEL :
			return PDF_LABEL_STR;
		case PDF_BOOLEAN :
			return PDF_BOOLEAN_STR;
		case PDF_INTEGER :
			return PDF_INTEGER_STR;
		case PDF_FLOAT :
			return PDF_FLOAT_STR;
		case PDF_STRING :
			return PDF_STRING_STR;
		case PDF_NAME :
			return PDF_NAME_STR;
		case PDF_ARRAY :
			return PDF_ARRAY_STR;
		case PDF_DICTIONARY :
			return PDF_DICTIONARY_STR;
		case PDF_STREAM :
			return PDF_STREAM_STR;
		case PDF_TRAILER :
			return PDF_TRAILER_STR;
		default :
		}
		return PDF_UNKNOWN_STR;
	}

	/**
	 * An unlabeled dictionary prints as "[ Dictionary  ] ". With a label, "- " and the label's own
	 * text come before the closing bracket.
	 */
	public String toString () {
		StringBuffer b = new StringBuffer();
		
		b.append("[ ");
		b.append(getTypeName(m_type).toString());
		b.append(" ");
		
		if (m_label != null) {
			b.append("- ");
			b.append(m_label.toString());
		}
		
		b.append(" ] ");
		
		return b.toString();
	}
}
