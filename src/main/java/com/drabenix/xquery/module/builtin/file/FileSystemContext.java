/*
 * Acts as the execution unit for a single file-system function call, built through FACTORY from
 * the query runtime and the call's lexical text. FileSystemFunctions asks it for the runtime and
 * calls its verify methods before reading, writing or deleting a file. list also pushes it on the
 * execution stack for the duration of the listing. When the engine yields no access control
 * context, every permission check is skipped.
 */
package com.drabenix.xquery.module.builtin.file;

import com.drabenix.error.TLException;
import com.drabenix.util.CancellationRequest;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.ExecutionUnit;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.AccessControlContext;
import com.drabenix.xquery.module.BuiltInModule;

import java.io.IOException;
import java.io.Writer;

class FileSystemContext implements ExecutionUnit {
    /**
     * FileSystemFunctions registers this factory for the delete, document-size, is-hidden, list,
     * mkdir and copy functions.
     */
    public static final BuiltInModule.ContextFactory FACTORY = new BuiltInModule.ContextFactory() {
        public Object create(QueryRuntime queryRuntime, String lexical) {
            return new FileSystemContext(queryRuntime, lexical);
        }
    };

    private final QueryRuntime m_queryRuntime;
    private final String m_lexical;
    private AccessControlContext m_accessControlContext;

    FileSystemContext(QueryRuntime queryRuntime, String lexical) {
        m_queryRuntime = queryRuntime;
        m_lexical = lexical;

        // The access control context is requested once per context, so all checks during one call
        // share it.
        m_accessControlContext = m_queryRuntime.getXQueryEngine().getExecutionContext().newAccessControlContext(null);
    }

    //-------------------------------------------------------------------

    public com.drabenix.util.StackTraceElement getStackTraceElement() {
        // Stack traces and descriptions both show the call's lexical text.
        return new com.drabenix.util.StackTraceElement(m_lexical);
    }

    //-------------------------------------------------------------------

    public void describe(Writer writer) throws IOException {
        writer.write(m_lexical);
    }

    public void cancel(CancellationRequest request) {
     // do nothing
    }

    /**
     * @return true for interactive execution units
     */
    public boolean isInteractive() {
        return true;
    }

    //-------------------------------------------------------------------

    public final QueryRuntime getQueryRuntime() {
        return m_queryRuntime;
    }

    public final String getExpression() {
        return m_lexical;
    }

    //-------------------------------------------------------------------

    public final void verifyReadPermission(CharArrayReference uri) throws TLException {
        if (m_accessControlContext != null) {
            // Each operation checks its own permission name against the URI's string form; the
            // read, write and delete checks differ only in that name.
            m_accessControlContext.verify(m_queryRuntime, "Read_FileSystem", uri.toString());
        }
    }

    public final void verifyWritePermission(CharArrayReference uri) throws TLException {
        if (m_accessControlContext != null) {
            m_accessControlContext.verify(m_queryRuntime, "Write_FileSystem", uri.toString());
        }
    }

    public final void verifyDeletePermission(CharArrayReference uri) throws TLException {
        if (m_accessControlContext != null) {
            m_accessControlContext.verify(m_queryRuntime, "Delete_FileSystem", uri.toString());
        }
    }
}
