/*
 * Maps content types to parser factories, filled by running ParserLoader over catalog resources on
 * the classpath. initialize loads a built-in catalog, then each resource named by a deployment
 * property whose key starts with "parser."; lookups by content type or by file extension read the
 * map afterwards.
 */
package com.drabenix.xquery.framework.parser;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.streaming.ParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Registry of parser factories, keyed by content type.
 */

public class ParserRegistry {

	private final Map<CharArrayReference, Entry> m_factories = new HashMap<CharArrayReference, Entry>();

	public ParserRegistry () {}

	public static boolean isSupported (QueryRuntime qr, CharArrayReference contentType) {
		return qr.getXQueryEngine().getParserRegistry().m_factories.containsKey(contentType);
	}

	public final void initialize (ExecutionContext ec) {
		try {
			register("com/drabenix/xquery/framework/parser/parsers.xml", ec);		
			// One try covers every catalog, so the first failure is logged and the catalogs after
			// it are not loaded.
			for (Iterator iter = XQueryEngine.getDeploymentProperties().entrySet().iterator(); iter.hasNext(); ) {
				Map.Entry entry = (Map.Entry) iter.next();
				String key = (String) entry.getKey();
				if (key.startsWith("parser.")) {
					register((String) entry.getValue(), ec);
				}
			}
		} catch (Throwable t) {
			ec.getLog().error("Failed initializing parser registry.", t);
		}
	}

	/**
	 * Copies the key because ParserLoader passes its reusable text buffer; the entry object itself
	 * is stored, so several content types can share one entry.
	 */
	final void registerByContentType (CharArrayReference mimeType, Entry entry) {
		m_factories.put(mimeType.copy(true), entry);
	}

	/**
	 * Stores the key as given, so the caller must pass a key that will not change later;
	 * ParserLoader passes a copy.
	 */
	public final void register (CharArrayReference mimeType, CharArrayReference name, CharArrayReference description, ParserFactory parserFactory) {
		Entry entry = new Entry ();
		entry.m_name = name;
		entry.m_description = description;
		entry.m_parserFactory = parserFactory;
		m_factories.put(mimeType, entry);
	}

	/**
	 * Returns null for a content type with no entry; keys match through CharArrayReference equals
	 * and hashCode.
	 */
	public final ParserFactory acquire (CharArrayReference contentType) {
		Entry e = m_factories.get(contentType);
		return e != null ? e.m_parserFactory : null;
	}

	public final ParserFactory lookupByExtension (CharArrayReference extension) {
		return acquire(ContentType.getContentType(extension));
	}

	/**
	 * Iterates the live key set of the map.
	 */
	public final Iterator<CharArrayReference> getContentTypes () {
		return m_factories.keySet().iterator();
	}

	public final CharArrayReference getFactoryName (CharArrayReference contentType) {
		CharArrayReference result = null;
		Entry entry = m_factories.get(contentType);
		if (entry != null)
			result = entry.m_name;
		return result;
	}

	/**
	 * Parses one catalog resource into this registry, closing the stream whether or not parsing
	 * fails.
	 */
	private void register (String path, ExecutionContext executionContext) throws IOException, TLException {
		URL url = getClass().getClassLoader().getResource(path);
		InputStream is = null;
		try {
			is = url.openStream();
			ParserLoader parserLoader = new ParserLoader (is);
			parserLoader.initialize(executionContext, this);
			parserLoader.parse();
		} finally {
			if (is != null) {
				is.close();
			}
		}		
	}


	/**
	 * Entries into the parser registry.
	 */

	static final class Entry {
		CharArrayReference m_name;
		CharArrayReference m_description;
		ParserFactory      m_parserFactory;
	}
}
