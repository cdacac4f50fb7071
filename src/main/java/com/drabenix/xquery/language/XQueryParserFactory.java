/*
 * Contract for building a lexxer over a query's characters that reports to an error log, and a
 * parser bound to a static context.
 */
package com.drabenix.xquery.language;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.MessageLog;
import com.drabenix.xquery.compile.StaticContext;

public interface XQueryParserFactory
{
    public abstract Lexxer newLexxer(StaticContext ctx, CharArrayReference query, MessageLog errorLog);

    public abstract LanguageParser newParser(StaticContext statcontext);
}
