/*
 * Wraps another ParserContext and forwards every message to it except WellFormedException, for
 * which addMessage returns false without forwarding.
 */
package com.drabenix.xquery.streaming;

import com.drabenix.error.TLMessageEnabled;
import com.drabenix.parser.WellFormedException;
import com.drabenix.xml.parser.DelegatingParserContext;
import com.drabenix.xml.parser.ParserContext;

/**
 * ParserContext that ignores the "well-formed" exception.
 */
public class NonWellFormedContext extends DelegatingParserContext
{

    public NonWellFormedContext(ParserContext baseContext)
    {
        super(baseContext);
    }

    public final boolean addMessage(int overallCode, TLMessageEnabled m)
    {
        if (m instanceof WellFormedException)
            return false;
        // Every other message keeps the base context's result.
        return super.addMessage(overallCode, m);
    }
}
