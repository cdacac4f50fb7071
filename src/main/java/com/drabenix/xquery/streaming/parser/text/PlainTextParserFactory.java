/*
 * Produces a new PlainTextParser for every request, whatever the href or content type, and reports
 * the plain-text simple name for any content type.
 */
package com.drabenix.xquery.streaming.parser.text;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.ContentTypeSimpleName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.AbstractParserFactory;
import com.drabenix.xquery.streaming.Parser;

public class PlainTextParserFactory extends AbstractParserFactory
{
    public final Parser newParser(final QueryRuntime runtime,
                                  final CharArrayReference href,
                                  final CharArrayReference simpleContentType)
    {
        // Returns a fresh instance each call, so parser state is never shared between requests
        // made through this factory.
        return new PlainTextParser();
    }

    public CharArrayReference simpleName(final CharArrayReference contentType)
    {
        return ContentTypeSimpleName.PLAIN_TEXT;
    }

}
