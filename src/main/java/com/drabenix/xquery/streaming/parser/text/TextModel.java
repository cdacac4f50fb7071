/*
 * Contract between PlainTextParser and a text model: the parser pushes character chunks through
 * process, and the model reports properties, text pieces and paragraph starts back through
 * TextListener, whose boolean returns tell the model whether to continue.
 */
package com.drabenix.xquery.streaming.parser.text;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.TypedValue;

public interface TextModel
{
    enum Hint
    {
        BREAK_AT_TERMINATED_LINES, BREAK_AT_ANY_LINE, BREAK_IF_NEXT_CAPITALIZED
    }

    interface TextListener
    {
        void property(String name, TypedValue value) throws TLException;

        boolean text(CharArrayReference text, boolean last) throws TLException;

        boolean paragraph(int offset, int normalizedOffset) throws TLException;
    }

    void begin();

    /**
     * PlainTextParser signals end of input by passing NULL_REFERENCE with finished set to true.
     */
    void process(TextListener listener, CharArrayReference next, boolean finished)
        throws TLException;

    boolean usesNestedItems();

    void hint(Hint hint);
}
