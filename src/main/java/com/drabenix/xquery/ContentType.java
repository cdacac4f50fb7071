/*
 * Keeps a process-wide two-way registry between file extensions and content type strings, plus
 * constants for common types. mapExtension fills both static maps, getContentType reads the
 * forward map, and getExtension and getAllExtensions read the reverse one. Nothing is registered
 * in the shown code, so lookups give null or an empty iterator until something calls mapExtension.
 */
package com.drabenix.xquery;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.NullIterator;
import com.drabenix.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class ContentType {
	/**
	 * Only static members exist, so the private constructor keeps the class from being
	 * instantiated.
	 */
	private ContentType() {}
	
	public static final CharArrayReference DEFAULT_EXTENSION =			new CharString("*");
	public static final CharArrayReference TEXT_XML =					new CharString("text/xml");
	public static final CharArrayReference APPLICATION_XML =			new CharString("application/xml");
	public static final CharArrayReference APPLICATION_XHTML =			new CharString("application/xhtml+xml");
	public static final CharArrayReference TEXT_XSL =					new CharString("text/xsl");
	public static final CharArrayReference TEXT_PLAIN =					new CharString("text/plain");
	public static final CharArrayReference TEXT_HTML =					new CharString("text/html");
	public static final CharArrayReference APPLICATION_ZIP =			new CharString("application/zip");
	public static final CharArrayReference MSWORD_2K7 =					new CharString("application/msword+xml");
	public static final CharArrayReference EXCEL_2K7 =					new CharString("application/excel+xml");
	public static final CharArrayReference POWERPOINT_2K7 =				new CharString("application/powerpoint+xml");
	public static final CharArrayReference AUTO =						new CharString("auto");
	public static final CharArrayReference TEXT_CSV =					new CharString("text/csv");
	public static final CharArrayReference TEXT_COMMA_SEPARATED_VALUES = new CharString("text/comma-separated-values");
	public static final CharArrayReference TEXT_TSV =					new CharString("text/tsv");
	public static final CharArrayReference TEXT_TAB_SEPARATED_VALUES =	new CharString("text/tab-separated-values");
	public static final CharArrayReference TEXT_JSON =					new CharString("text/json");
	public static final CharArrayReference APPLICATION_FINF =			new CharString("application/soap+fastinfoset");
	public static final CharArrayReference BINARY =						new CharString("binary");
	
	public static final CharArrayReference APPLICATION_PDF =			new CharString("application/pdf");
	public static final CharArrayReference APPLICATION_XPDF =			new CharString("application/x-pdf");
	public static final CharArrayReference APPLICATION_RSS_XML =		new CharString("application/rss+xml");
	public static final CharArrayReference APPLICATION_X_TAR =			new CharString("application/x-tar");
	public static final CharArrayReference APPLICATION_X_GZIP =			new CharString("application/x-gzip");
	public static final CharArrayReference APPLICATION_X_RAR =			new CharString("application/x-rar-compressed");
	public static final CharArrayReference MSWORD_2K3 =					new CharString("application/msword");
	public static final CharArrayReference EXCEL_2K3 =					new CharString("application/vnd.ms-excel");
	public static final CharArrayReference POWERPOINT_2K3 =				new CharString("application/vnd.ms-powerpoint");
	public static final CharArrayReference APPLICATION_JSON	=			new CharString("application/json");
	
	/**
	 * Maps an extension to its content type; a later mapExtension for the same extension replaces
	 * the earlier type.
	 */
	private final static Map<CharArrayReference, CharArrayReference> EXTENSIONS = new HashMap<CharArrayReference, CharArrayReference>();
	/**
	 * Maps a content type to its extensions in registration order; the first entry is what
	 * getExtension returns.
	 */
	private final static Map<CharArrayReference, List<CharArrayReference>> REVERSE_EXTENSIONS = new HashMap<CharArrayReference, List<CharArrayReference>>();
	
	public static void mapExtension(CharArrayReference extension, CharArrayReference contentType) {
		extension = extension.copy(true);
		contentType = contentType.copy(true);
		EXTENSIONS.put(extension, contentType);
		
		// The list is created lazily when the first extension for a content type arrives.
		List<CharArrayReference> exts = REVERSE_EXTENSIONS.get(contentType);
		if (exts == null) {
			REVERSE_EXTENSIONS.put(contentType, exts = new ArrayList<CharArrayReference>());
		}
		
		// Guards against duplicates, so registering xml for text/xml twice leaves one entry in the
		// reverse list.
		if (!exts.contains(extension)) {
			exts.add(extension);
		}
	}
	
	/**
	 * The extension is lowercased before the lookup, so a stored key is found only if it equals
	 * that lowercased form; an unknown extension gives null.
	 */
	public static CharArrayReference getContentType(CharArrayReference extension) {
		return EXTENSIONS.get(Strings.toLowerCase(extension));
	}
	
	/**
	 * Unlike getContentType, this uses the content type as given, with no lowercasing. With xml
	 * and then xsd registered for text/xml, the result is xml, the first one added; an unmapped
	 * type gives null.
	 */
	public static CharArrayReference getExtension(CharArrayReference contentType) {
		List<CharArrayReference> exts = REVERSE_EXTENSIONS.get(contentType);
		
		return (exts != null && !exts.isEmpty()) ? exts.get(0) : null;
	}
	
	/**
	 * Returns an iterator over the reverse list itself, or the NullIterator instance when the type
	 * was never mapped, so callers need no null check.
	 */
	public static Iterator<CharArrayReference> getAllExtensions(CharArrayReference contentType) {
		List<CharArrayReference> exts = REVERSE_EXTENSIONS.get(contentType);
		
		return (exts != null) ? exts.iterator() : NullIterator.getInstance();
	}
}
