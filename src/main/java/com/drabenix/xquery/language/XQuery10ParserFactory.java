/*
 * Hands out one shared factory whose calls each build a new XQueryLexxer over the given query text
 * and error log, or a new XQueryParser for a static context.
 */
package com.drabenix.xquery.language;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.MessageLog;
import com.drabenix.xquery.compile.StaticContext;

public final class XQuery10ParserFactory
    implements XQueryParserFactory
{
    /**
     * Built when the class loads; the private constructor keeps this the only instance.
     */
    private static final XQuery10ParserFactory INSTANCE = new XQuery10ParserFactory();


    private XQuery10ParserFactory()
    {
    }


    public Lexxer newLexxer(StaticContext ctx, CharArrayReference query, MessageLog errorLog)
    {
        return new XQueryLexxer(ctx, query, errorLog);
    }


    public LanguageParser newParser(StaticContext ctx)
    {
        return new XQueryParser(ctx);
    }


    public static XQuery10ParserFactory getInstance()
    {
        return INSTANCE;
    }
}
