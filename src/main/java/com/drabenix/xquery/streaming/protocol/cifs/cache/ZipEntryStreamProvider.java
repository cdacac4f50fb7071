/*
 * Opens one entry of a ZIP-style archive read over CIFS, where the entry may sit inside nested
 * archives, and keeps the entry's bytes in the shared DataCache under this provider's URI.
 * getInputStream asks the cache first. On a miss it opens the archive through the CIFS provider,
 * walks it with findTargetStream, and caches the found entry along with one extra byte, which a
 * cache hit reads past. The only property it reports is the last-update time given at
 * construction.
 */
package com.drabenix.xquery.streaming.protocol.cifs.cache;

import com.drabenix.error.TLException;
import com.drabenix.util.ArrayIterator;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncByteBuffer;
import com.drabenix.util.io.IO;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.cache.DataCache;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.streaming.parser.zip.ZipInputStream;
import com.drabenix.xquery.streaming.parser.zip.ZipStreamEntry;
import com.drabenix.xquery.streaming.protocol.cifs.CIFSProviderFactory;
import com.drabenix.xquery.streaming.protocol.cifs.CIFSURI;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public class ZipEntryStreamProvider implements InputStreamProvider {
	private final QueryRuntime m_queryRuntime;
	private final CharArrayReference m_uri;
	private final CIFSURI m_cifsURI;
	/**
	 * Path of the target entry. A '#' splits the name of an inner archive from the path inside it,
	 * as in "lib/a.jar#META-INF/x.xml".
	 */
	protected final CharArrayReference m_entryTarget;
	protected final long m_lastModTimestamp;
	private static final PropertyDefinition[] PROPERTY_DEFINITIONS = new PropertyDefinition[] {
			InputSequenceProperties.getPropertyDefinition(InputSequenceProperties.LAST_UPDATE_TIME) };
	/**
	 * A single zero byte that is stored in the cache with the entry data. This is why a cache hit
	 * must read one byte before the caller gets the stream.
	 */
	private static final UnsyncByteBuffer ADDTIONAL_BUFFER = new UnsyncByteBuffer().append((byte) 0);

	// Extensions that belong to files that a ZIP, or compressed
	private static final String[] ZIP_EXTENSIONS = new String[] { ".zip", ".jar", ".war", ".ear" };
	// Bucket for caching entire contents of compressed files
	private static final CharArrayReference CACHE_CATEGORY = new CharString("cache/cifsCompressedDocs");

	public ZipEntryStreamProvider(final QueryRuntime qr, final CharArrayReference uri, final CIFSURI cifsURI,
								  final CharArrayReference entryWithPath, final long lastModTimestamp) {
		m_queryRuntime = qr;
		m_uri = uri;
		m_cifsURI = cifsURI;
		m_entryTarget = entryWithPath;
		m_lastModTimestamp = lastModTimestamp;
	}

	public InputStream getInputStream() throws Exception {
		final DataCache dataStore = DataCache.getInstance();
		InputStream resultInputStream = dataStore.getStream(m_queryRuntime, this, CACHE_CATEGORY, m_uri, 5000L, null);
		if (resultInputStream == null) {
			// Without a CIFS URI there is no source, so a cache miss ends with null.
			final InputStream zisSource = m_cifsURI != null ?
					CIFSProviderFactory.getCIFSProvider(m_cifsURI).getInputStream() : null;
			if (zisSource != null) {
				final TargetCachedStream targetStream = new TargetCachedStream();
				// targetStream.m_inputStream stays null if no entry matches, and then nothing is
				// cached and null is returned.
				findTargetStream(zisSource, m_entryTarget.toString(), targetStream);
				if (targetStream.m_inputStream != null) {
					resultInputStream = dataStore.cache(m_queryRuntime, this, CACHE_CATEGORY, m_uri,
							targetStream.m_inputStream, ADDTIONAL_BUFFER);
				}
			}
		} else {
			// skip the additional byte stored with the cached data
			resultInputStream.read();
		}
		return resultInputStream;
	}

	public void getProperty(final TypedValue value, final QName name) throws TLException {
		value.makeEmpty();
		// The names are compared by reference, so only this exact constant fills the value; any
		// other name leaves it empty. The cast requires callers to pass an XSDateTime for this
		// property.
		if (name == InputSequenceProperties.LAST_UPDATE_TIME) {
			((XSDateTime) value).attach(m_lastModTimestamp);
		}
	}

	public Iterator<PropertyDefinition> getProperties() {
		return new ArrayIterator<PropertyDefinition>(PROPERTY_DEFINITIONS);
	}

	/**
	 * Case-sensitive suffix test. findTargetStream lowercases entry names first, so "LIB.JAR" also
	 * counts as an archive there.
	 */
	public static boolean isZipExtension(String fileName) {
		for (String ext : ZIP_EXTENSIONS) {
			if (fileName.endsWith(ext)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Result holder shared by the recursive findTargetStream calls; m_foundLevel counts how many
	 * inner archives were entered.
	 */
	private static class TargetCachedStream {
		private InputStream m_inputStream;
		private int m_foundLevel;

		private TargetCachedStream() {
			m_inputStream = null;
			m_foundLevel = 0;
		}
	}

	/**
	 * Scans entries in order, and an exact name match returns that entry's stream. If an entry is
	 * an archive whose name equals the text before the first '#', it recurses with the current
	 * ZipInputStream as the source and the text after that '#' as the new target. For example,
	 * "a.zip#b/c.xml" enters entry "a.zip" and then seeks "b/c.xml". On IOException the zip stream
	 * is closed and the error rethrown; on success it stays open so the entry stream can be read.
	 */
	protected static void findTargetStream(InputStream sourceStream, String fullEntryName,
										   TargetCachedStream result) throws IOException {
		final ZipInputStream zis = new ZipInputStream(sourceStream);
		try {
			ZipStreamEntry currEntry;
			while (result.m_inputStream == null && (currEntry = zis.getNextEntry()) != null) {
				if (currEntry.getName().equals(fullEntryName)) {
					result.m_inputStream = currEntry.getInputStream();
					return;
				}
				if (isZipExtension(Strings.toLowerCase(currEntry.getName()).toString())) {
					String[] substrings = fullEntryName.split("#");
					if (currEntry.getName().equals(substrings[0])) {
						result.m_foundLevel++;
						findTargetStream(zis, fullEntryName.substring(fullEntryName.indexOf('#') + 1), result);
					}
				}
			} //  end while
		} catch (IOException ex) {
			IO.close(zis);
			throw ex;
		}
	}
}
