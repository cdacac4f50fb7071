/*
 * Accepts a file only when both filters accept it; the second filter is not called once the first
 * one rejects.
 */
package com.drabenix.xquery.streaming.protocol.file;

import java.io.File;
import java.io.FileFilter;

public class AndFileFilter implements FileFilter {
	private final FileFilter m_primary;
	private final FileFilter m_secondary;

	public AndFileFilter(final FileFilter primary, final FileFilter secondary) {
		m_primary = primary;
		m_secondary = secondary;
	}

	public boolean accept(final File pathname) {
		return m_primary.accept(pathname) && m_secondary.accept(pathname);
	}
}
