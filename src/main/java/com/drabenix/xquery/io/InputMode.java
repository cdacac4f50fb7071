/*
 * Defines the integer codes for input navigation modes and maps each code to a printable name by
 * using it as an index into NAMES. The value 2 is not a mode: NAMES holds null there and
 * isLegalInputMode rejects it.
 */
package com.drabenix.xquery.io;

/**
 * Guarantees a unique representation of each input mode.
 */
public final class InputMode {
	public static final int NAVIGATE_ALL = 0;

	public static final int NAVIGATE_CONTENT = 1;

	public static final int NAVIGATE_COMMENT = 3;

	public static final int NAVIGATE_CONTEXT = 4;

	public static final int NAVIGATE_PI = 5;

	public static final int NAVIGATE_TEXT = 6;

	public static final int NAVIGATE_BINARY = 7;

	// Do not run any navigation expression, convert input to a typed value
	public static final int NAVIGATE_ATOMIZE = 8;

	public static final int NAVIGATE_NAMESPACE = 9;

	public static final int NAVIGATE_CDATA = 10;
	
	public static final int NAVIGATE_CHILDREN = 11;

	public static final int VIRTUAL = 12;

	/**
	 * The position in this array equals the mode code, so a new mode needs its name at the
	 * matching index and a case in isLegalInputMode.
	 */
	private static final String[] NAMES = { "navigate-all",
			"navigate-content", null, "navigate-comment", "navigate-context",
			"navigate-processing-instruction", "navigate-text",
			"navigate-binary", "navigate-atomize", "navigate-namespace",
			"navigate-CDATA", "navigate-children", "(varies)", };

	public static boolean isLegalInputMode(int inputMode) {
		boolean result = true;
		
		switch (inputMode) {
		case NAVIGATE_ALL:
		case NAVIGATE_CONTENT:
		case NAVIGATE_COMMENT:
		case NAVIGATE_CONTEXT:
		case NAVIGATE_PI:
		case NAVIGATE_TEXT:
		case NAVIGATE_BINARY:
		case NAVIGATE_ATOMIZE:
		case NAVIGATE_NAMESPACE:
		case NAVIGATE_CDATA:
		case NAVIGATE_CHILDREN:
		case VIRTUAL:
			break;
		default:
			result = false;
			break;
		}
		
		return result;
	}

	public static String getNameFor(int inputMode) {
		// The assert checks only when assertions are enabled; otherwise the code goes straight
		// into the array as an index.
		assert isLegalInputMode(inputMode): "InputMode::getNameFor(): " + 
			"inputMode is not recognized.";
		return NAMES[inputMode];
	}

	private InputMode() {
		// no instances of this class
	}
}
