/*
 * Accepts files whose text after the last '.' matches the one extension given, which is written
 * without the dot.
 */
package com.drabenix.xquery.streaming.protocol.file;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Strings;

import java.io.File;
import java.io.FileFilter;

public class ExtensionFilter implements FileFilter {
	private CharArrayReference m_extension;

	public ExtensionFilter(final CharArrayReference extension) {
		m_extension = extension.copy(true);
	}

	public boolean accept(final File pathname) {
		boolean result = false;
		final String name = pathname.getName();
		final int idx = name.lastIndexOf('.');
		// A name with no dot never matches, and a name ending in '.' compares an empty extension.
		if (idx >= 0) {
			result = Strings.equalsSubsequence(name, idx + 1, name.length(), m_extension);
		}
		return result;
	}
}
