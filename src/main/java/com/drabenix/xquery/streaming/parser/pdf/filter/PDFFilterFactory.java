package com.drabenix.xquery.streaming.parser.pdf.filter;

import com.drabenix.xquery.streaming.parser.pdf.PDFName;
import com.drabenix.xquery.streaming.parser.pdf.PDFStandardNames;

import java.util.HashMap;
import java.util.Map;

/**
 * A simple filter factory.
 */
public class PDFFilterFactory {
	/**
	 * Create the associated PDF filter object with the specified name.
	 * The right filter will be returned according to given name. If no filter
	 * is registered for the name, null is returned.
	 * 
	 * @param name The filter name defined in PDF standard.
	 * @return The PDFFilter object to use. null means no filter decoding
	 *         should be applied.
	 */
	public static PDFFilter createFilter(PDFName name) {
		// Returns null for any name not registered below, so callers must treat null as "leave the
		// stream as is"; only FlateDecode is registered.
		return FILTERS.get(name);
	}

	/**
	 * One shared filter instance per name; PDFFlatDecodeFilter keeps no state between calls, so
	 * sharing across streams works.
	 */
	private static final Map<PDFName, PDFFilter> FILTERS;
	static {
		FILTERS = new HashMap<PDFName, PDFFilter>();
		FILTERS.put(PDFName.getName(PDFStandardNames.FLATE_DECODE), new PDFFlatDecodeFilter());
	}
}
