/*
 * Iterates over the files of one directory, or over a single file, while keeping a URI for the
 * current item. The constructor builds a URI for the start location and records its length as the
 * basis. Each call to next trims the buffer back to that basis and appends the encoded name of the
 * returned file. The file list is read lazily on the first hasNext, and create resolves path
 * segments one at a time.
 */
package com.drabenix.xquery.streaming.protocol.file;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Constants;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.internal.BaseContext;
import com.drabenix.xquery.io.QueryIOException;

import java.io.File;
import java.util.NoSuchElementException;

public class DirectoryIterator extends FileIterator {
	private final File m_directory;
	/**
	 * Null until the first hasNext lists the directory.
	 */
	private File[] m_files;
	private int m_index;
	private UnsyncStringBuffer m_documentURI;
	/**
	 * Length of the URI prefix built by buildBasisURI; the characters after it name the current
	 * file.
	 */
	private int m_basisLength;
	private boolean m_includeDirectories;
	private FileFactory m_fileFactory;
	private QueryRuntime m_queryRuntime;
	private static final File[] EMPTY_DIR = new File[0];

	public DirectoryIterator(final File directory, final boolean includeDirectories) {
		this(directory, includeDirectories, new FileFactoryImpl(), BaseContext.getContext());
	}

	public DirectoryIterator(final File directory, final boolean includeDirectories, final FileFactory ff, QueryRuntime qr) {
		m_fileFactory = ff;
		if (m_fileFactory == null) {
			m_fileFactory = new FileFactoryImpl();
		}
		m_queryRuntime = qr;
		m_directory = directory;
		m_documentURI = buildBasisURI();
		m_includeDirectories = includeDirectories;
	}

	public boolean hasNext() {
		// A plain file yields itself as the one element. A listing that returns null becomes an
		// empty array, so iteration just ends.
		if (m_files == null) {
			if (m_directory.isFile()) {
				m_files = new File[] { m_directory };
			} else {
				m_files = listFiles(m_directory,
						m_includeDirectories ? getAllFilesFilter() : getFilesOnlyFilter());
				if (m_files == null) {
					m_files = EMPTY_DIR;
				}
			}
		}
		return m_index < m_files.length;
	}

	public Object next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}

		final File f = m_files[m_index];
		// Drops the previous file's name so that names never pile up in the buffer.
		if (m_documentURI.length() > m_basisLength) {
			m_documentURI.deleteLast(m_documentURI.length() - m_basisLength);
		}
		// For a single file the basis already ends with that file's name, so nothing is appended.
		if (m_directory.isDirectory()) {
			Strings.encodeForURI(m_documentURI, f.getName());
		}
		m_index++;
		return f;
	}

	public final FileIterable copy(QueryRuntime qr) {
		return new DirectoryIterator(m_directory, m_includeDirectories, m_fileFactory, qr);
	}

	/**
	 * Does not trim the URI buffer; the next call to next does that whenever a file name follows
	 * the basis.
	 */
	public void reset() {
		m_index = 0;
	}

	public boolean isDocument() {
		return m_directory.isFile();
	}

	public CharArrayReference getDocumentURI() {
		return m_documentURI;
	}

	public CharArrayReference getBasisURI() {
		return m_documentURI.getSubSequence(0, m_basisLength);
	}

	public void getDocumentUniqueId(final TypedValue result) {
		result.attach(m_documentURI.getSubSequence(m_basisLength, m_documentURI.length()));
	}

	public static DirectoryIterator create(final String[] segments, boolean includeDirectories,
										   FileFactory fileFactory, QueryRuntime qr) throws TLException {
		assert segments != null;
		return create(segments, segments.length, includeDirectories, fileFactory, qr);
	}

	public static DirectoryIterator create(final String[] segments, final int length,
										   boolean includeDirectories, FileFactory fileFactory, QueryRuntime qr) throws TLException {
		assert segments != null;
		assert segments.length > 0;
		assert segments.length >= length;
		// Local paths get a leading '/', except on non-Unix systems when the first segment ends in
		// ':' (as "C:" does).
		boolean local = fileFactory == null || fileFactory.isFileProtocol();

		String basis = segments[0];
		if (local && (Constants.IS_UNIX || basis.charAt(basis.length() - 1) != ':')) {
			basis = '/' + basis;
		}

		File f = fileFactory != null ? fileFactory.create(basis, qr) : new File(basis);
		boolean exists = f != null && f.exists();
		int i = 1;
		// Stops at the first segment that does not exist. i then counts the segments tried, so the
		// error path ends with the missing one.
		while (exists && i < length) {
			f = fileFactory != null ? fileFactory.create(f, segments[i], qr) : new File(f, segments[i]);
			exists = f != null && f.exists();
			i++;
		}

		if (!exists) {
			throw QueryIOException.fileNotExists(asPath(segments, i));
		}
		return new DirectoryIterator(f, includeDirectories, fileFactory, qr);
	}

	/**
	 * Joins the first length segments with '/' and removes the trailing separator, so {"a","b"}
	 * with 2 gives "a/b".
	 */
	private static String asPath(final String[] segments, final int length) {
		UnsyncStringBuffer result = new UnsyncStringBuffer();
		for (int i = 0; i < length; i++) {
			result.append(segments[i]);
			result.append('/');
		}
		result.deleteLastChar();
		return result.toString();
	}

	private UnsyncStringBuffer buildBasisURI() {
		UnsyncStringBuffer result = new UnsyncStringBuffer();
		boolean local = m_fileFactory == null || m_fileFactory.isFileProtocol();
		if (local) {
			result.append("file");
			result.append("://");
		}
		final String s = m_directory.getAbsolutePath();
		final int limit = s.length();
		int start = 0;
		if (!Constants.IS_UNIX) {
			final int idx = s.indexOf('\\');
			if (idx > 0) {
				result.append('/');
				result.append(s, 0, idx);
				result.append('/');
				start = idx + 1;
			}
		}
		
		if (!local && s.startsWith("cifs://")) {
			result.append("cifs://");
			start += "cifs://".length();
		}
		
		// Non-local paths always split on '/'.
		char sep = Constants.IS_UNIX || !local ? '/' : '\\';
		for (int i = start; i < limit; i++) {
			if (s.charAt(i) == sep) {
				Strings.encodeForURI(result, s, start, i - start);
				result.append('/');
				start = i + 1;
			}
		}

		Strings.encodeForURI(result, s, start, limit - start);
		if (m_directory.isDirectory()) {
			result.append('/');
		}
		m_basisLength = result.length();

		return result;
	}
}
