package com.drabenix.util;

import java.io.File;

/**
 * Facts about the platform that file handling depends on.
 */
public final class Constants {
	/**
	 * True on platforms whose file separator is '/'.
	 */
	public static final boolean IS_UNIX = File.separatorChar == '/';

	/**
	 * Holds only static facts. IS_UNIX is false on Windows, whose separator is '\\'.
	 */
	private Constants() {
	}
}
