/*
 * Supplies an IFilterParser for the requested content type when the native library loaded, and
 * otherwise NullParser.getInstance(), so callers get a parser either way.
 */
package com.drabenix.xquery.streaming.parser.ifilter;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.AbstractParserFactory;
import com.drabenix.xquery.streaming.Parser;
import com.drabenix.xquery.streaming.parser.NullParser;

public class IFilterParserFactory extends AbstractParserFactory {

	public final Parser newParser(QueryRuntime runtime, CharArrayReference documentURI, CharArrayReference contentType) {
        if (IFilterParserNative.isLoaded())
            return new IFilterParser(contentType);
        return NullParser.getInstance();
    }
}
