package com.drabenix.xquery.streaming.protocol.file;

import java.io.File;
import java.util.Iterator;

/**
 * <p>
 * Match stack entry to hold the File to be tested as well as the position in
 * the match list.
 * </p>
 *
 */
class DirectoryMatchEntry {
	/**
	 * Mutable stack frame reused through associate and clear rather than allocated per file.
	 */
	private File m_file;
	private Iterator<File> m_iterator;
	private int m_position;
	private int m_lengthEncoded;

	/**
	 * Associate the specified File to this entry.
	 * @param file File to be matched
	 * @param iterator The iterator that produces the file To-Be-Matched
	 * @param lengthEncoded The length of the portion of the path not already reflected in the
	 * patterns match position
	 * @return This entry object
	 */
	public final DirectoryMatchEntry associate(final File file, final Iterator<File> iterator, final int lengthEncoded) {
		m_file = file;
		m_iterator = iterator;
		m_lengthEncoded = lengthEncoded;
		return this;
	}

  /**
   * @return The file associated with this entry
   */
	public final File getFile() {
		return m_file;
	}

	/**
	 * @return The position in the match list associated
	 * with the File associated with this entry
	 */
	public final int getMatchPosition() {
		return m_position;
	}

	/**
	 * Set the position in the match list associated with the File associated with this entry
	 * @param position the position in the match list associated with the File associated with this entry
	 */
	public final void setMatchPosition(final int position) {
		m_position = position;
	}

	/**
	 * Clear this entry
	 */
	public final void clear() {
		// The match position and encoded length are left as they were; associate and
		// setMatchPosition overwrite them on reuse.
		m_file = null;
		m_iterator = null;
	}

	/**
	 * @return The length of the portion of the path not reflected in the match list position.
	 */
	public final int getEncodedLength() {
		return m_lengthEncoded;
	}

	public final Iterator<File> getIterator() {
		return m_iterator;
	}
}
