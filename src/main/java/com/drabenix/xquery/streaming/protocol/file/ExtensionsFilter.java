/*
 * Accepts files whose text after the last '.' is in a set of extensions filled through add. While
 * the set is empty, no file is accepted.
 */
package com.drabenix.xquery.streaming.protocol.file;

import com.drabenix.util.CharArrayReference;

import java.io.File;
import java.io.FileFilter;
import java.util.HashSet;
import java.util.Set;

public class ExtensionsFilter implements FileFilter {
	private Set<String> m_extensions;

	public ExtensionsFilter() {
		m_extensions = new HashSet<String>();
	}

	public boolean accept(final File pathname) {
		boolean result = false;
		final String name = pathname.getName();
		final int idx = name.lastIndexOf('.');
		if (idx >= 0) {
			// The lookup is exact and case-sensitive: "a.tar.gz" yields "gz", and "x.XML" does not
			// match an added "xml".
			final String extension = name.substring(idx + 1, name.length());
			result = m_extensions.contains(extension);
		}
		return result;
	}

	public final void add(final CharArrayReference extension) {
		add(extension.toString());
	}

	public final void add(final String extension) {
		m_extensions.add(extension);
	}
}
