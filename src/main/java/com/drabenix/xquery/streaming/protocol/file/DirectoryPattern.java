package com.drabenix.xquery.streaming.protocol.file;

import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.internal.BaseContext;

import java.io.File;

/**
 * <p>
 * Class able to test if a server-side directory is covered by a directory match pattern,
 * test whether a child File or Directory is a member of this pattern, and whether the the entire set of Files
 * and Directories underneath a Directory in this pattern is covered by this pattern.
 * </p>
 *
 */
class DirectoryPattern {
	/**
	 * Pattern segments; a null segment matches any single name, and a trailing null makes the
	 * pattern match everything below the goal.
	 */
	private final String[] m_directories;
	private final int m_length;
	private int m_goal;
	private File m_basis;
	private int m_basisPosition;
	private boolean m_isOpenEnded;
	FileFactory m_fileFactory;
	private QueryRuntime m_queryRuntime;

	DirectoryPattern(final String[] directories) {
		this(directories, new FileFactoryImpl(), BaseContext.getContext());
	}

	DirectoryPattern(final String[] directories, FileFactory fileFactory, QueryRuntime qr) {
		this(directories, directories.length, fileFactory, qr);
	}

	/**
	 * Collapses consecutive nulls in place, so the caller's array is modified.
	 */
	DirectoryPattern(final String[] directories, final int length, FileFactory fileFactory, QueryRuntime qr) {
		m_fileFactory = fileFactory;
		if (m_fileFactory == null) {
			m_fileFactory = new FileFactoryImpl();
		}
		m_queryRuntime = qr;
		m_directories = directories;
		m_length = collapse(length);
		preprocess();
	}

	/**
	 * @return The basis of this pattern
	 */
	public final File getBasis() {
		return m_basis;
	}

	/**
	 * Test if the specified match entry as at its current match position enables
	 * Files immediately underneath its File to be accepted
	 * @param entry Entry on the match stack.
	 */
	public final boolean areFilesAccepted(DirectoryMatchEntry entry) {
		return entry.getMatchPosition() >= m_goal;
	}

	/**
	 * Pattern match, determine if the specified file is a child of the specified entry,
	 * match the File child if the goal has not already been met.
	 * @param entry the entry on the match stack to test
	 * @param child The next DirectoryMatchEntry instance
	 * @param file  file The File instance associated with this File entry
	 * @return true if a match, else false
	 */
	public boolean match(DirectoryMatchEntry entry, DirectoryMatchEntry child, File file) {
		String name = file.getName();
		boolean matched;
		int matchPosition = entry.getMatchPosition();
		// Past the goal only an open-ended pattern matches, and the child keeps the same position.
		if (matchPosition >= m_goal) {
			matched = m_isOpenEnded;
			if (matched) {
				child.setMatchPosition(matchPosition);
			}
		} else {
			int childPosition = matchPosition + 1;
			if (childPosition < m_length) {
				String segment = m_directories[childPosition];
				if (segment == null || segment.equals(name)) {
					child.setMatchPosition(childPosition);
					matched = true;
				} else {
					matched = false;
				}
			} else {
				matched = false;
			}
		}
		return matched;
	}

	/**
	 * @return true if this pattern includes all children of this pattern basis, else false
	 */
	public final boolean includesAllUnderBasis() {
		return m_basisPosition >= m_goal;
	}

	/**
	 * Initialize the specified match entry
	 * @param entry A DirectoryMatchEntry instance
	 */
	public final void initialize(final DirectoryMatchEntry entry) {
		entry.setMatchPosition(m_basisPosition);
	}

	/**
	 * Removes runs of null, e.g. {"a",null,null,"b"} becomes {"a",null,"b"}; goal is the last
	 * index, one less if the last segment is null. Requires length >= 1.
	 */
	private int collapse(int length) {
		boolean wasNull = false;
		for (int i = 0; i < length; i++) {
			if (m_directories[i] == null) {
				if (wasNull) {
					length--;
					System.arraycopy(m_directories, i + 1, m_directories, i, length - i);
				} else {
					wasNull = true;
				}
			} else {
				wasNull = false;
			}
		}

		m_goal = length -1;
		m_isOpenEnded = m_directories[length -1] == null;
		if (m_isOpenEnded) {
			m_goal--;
		}
		return length;
	}

	/**
	 * Resolves the longest leading run of literal segments to a File; m_basis is null if any of
	 * them is missing.
	 */
	private void preprocess() {
		for (int i = 0; i < m_length; i++) {
			final String s = m_directories[i];
			if (s == null) {
				break;
			}
			m_basis = m_basis == null ? m_fileFactory.create(s, m_queryRuntime) :
				m_fileFactory.create(m_basis, s, m_queryRuntime);
			m_basisPosition = i;
			if (!m_basis.exists()) {
				m_basis = null;
				break;
			}
		}
	}
}
