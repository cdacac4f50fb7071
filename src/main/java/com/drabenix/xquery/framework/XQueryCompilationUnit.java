/*
 * Execution-stack entry for the compile phase of a query. It holds the static context and the
 * query text, and describes itself as "Compiling XQuery" followed by a shortened form of the
 * query. describe and the stack trace element both use getDescription. cancel does nothing, so
 * this unit takes no action on a cancellation during compilation.
 */
package com.drabenix.xquery.framework;

import com.drabenix.util.CancellationRequest;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.ExecutionUnit;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.compile.StaticContext;

import java.io.IOException;
import java.io.Writer;

/**
 * <p>{@link ExecutionUnit} for the XQuery compilation phase.</p>
 */

class XQueryCompilationUnit implements ExecutionUnit {
    private CharArrayReference m_statement;
    protected StaticContext m_staticContext;

    public XQueryCompilationUnit(final StaticContext staticContext, final CharArrayReference statement) {
        m_staticContext = staticContext;
        m_statement = statement;
    }

    public com.drabenix.util.StackTraceElement getStackTraceElement() {
        return new com.drabenix.util.StackTraceElement(getDescription());
    }

    public void describe(final Writer writer) throws IOException {
        final CharArrayReference description = getDescription();
        // Writes only the described range of the buffer's backing array, using its offset and
        // length.
        writer.write(description.getArray(), description.getOffset(), description.getLength());
    }

    public void cancel(CancellationRequest cancellationRequest) {
    }

    public boolean isInteractive() {
        return false;
    }

    protected CharArrayReference getDescription() {
        final UnsyncStringBuffer description = new UnsyncStringBuffer();
        description.append("Compiling XQuery, expression = ");
        // Text under 59 characters is shown whole after normalizing. Longer text keeps its first
        // 56 characters plus "...", so a 100-character query shows as 59 characters.
        if (m_statement.length() < 59) {
            description.append(Strings.normalize(m_statement));
        } else {
            description.append(Strings.normalize(m_statement.getSubSequence(0, 56)));
            description.append("...");
        }

        return description;
    }

}
