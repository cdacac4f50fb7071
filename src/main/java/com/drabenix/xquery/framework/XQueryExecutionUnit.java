/*
 * Execution-stack entry for the run phase of a query, holding the dynamic context and the query
 * text. Cancellation requests are passed on to the dynamic context. describe and the stack trace
 * element both use a description of "XQuery, expression = " followed by the query shortened to 59
 * characters. The constructor is protected, so instances are created within this package or by
 * subclasses.
 */
package com.drabenix.xquery.framework;

import com.drabenix.util.CancellationRequest;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.ExecutionUnit;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.dynamic.DynamicContext;

import java.io.IOException;
import java.io.Writer;

/**
 * <p>{@link ExecutionUnit} that performs the XQuery execute phase.</p>
 *
 */

public class XQueryExecutionUnit implements ExecutionUnit {
    private CharArrayReference m_statement;
    private DynamicContext m_dynamicContext;

    protected XQueryExecutionUnit(final DynamicContext dynamicContext,
                                  final CharArrayReference statement) {
        m_dynamicContext = dynamicContext;
        m_statement = statement;
    }

    public com.drabenix.util.StackTraceElement getStackTraceElement() {
        return new com.drabenix.util.StackTraceElement(getDescription());
    }

    public void describe(final Writer writer) throws IOException {
        final CharArrayReference description = getDescription();
        writer.write(description.getArray(), description.getOffset(), description.getLength());
    }

    public void cancel(CancellationRequest cancellationRequest) {
        // Cancelling the stack entry cancels the running query through its dynamic context.
        m_dynamicContext.cancel(cancellationRequest);
    }

    public boolean isInteractive() {
        return false;
    }

    protected CharArrayReference getDescription() {
        final UnsyncStringBuffer description = new UnsyncStringBuffer();
        description.append("XQuery, expression = ");
        // Same rule as the compile unit: under 59 characters the text is shown whole after
        // normalizing, otherwise its first 56 characters plus "..." are shown.
        if (m_statement.length() < 59) {
            description.append(Strings.normalize(m_statement));
        } else {
            description.append(Strings.normalize(m_statement.getSubSequence(0, 56)));
            description.append("...");
        }

        return description;
    }
}
