/*
 * Generates the bytecode that starts a document node in the output. It writes the start only when
 * the sum of element depth and document status is zero, that is, when no element or document is
 * already open. When the content type is abstract or may hold text, preamble creates an
 * incomplete-text filter. After the document start is written, the output variable is replaced
 * with that filter, so later content goes through it. preamble also resets the node counter. Under
 * the Nov2003 context, nesting is reported through checkDocumentDepth.
 */
package com.drabenix.xquery.plan.physical.store;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLIO;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.io.filter.IncompleteTextFilter;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;

public class StoreDocument extends AbstractPhysicalStep
{
    /**
     * Created in setup only for abstract or text content. When it is null, no filter is placed
     * over the output.
     */
    private final SequenceType m_contentType;
    private VarReference m_incompleteTextFilterVar;

    private static final ClassInfo CLASS = new ClassInfo(StoreDocument.class);

    private static final MethodInfo CHECK_DOCUMENT_DEPTH = new MethodInfo(CLASS, "checkDocumentDepth", new Class[] {
            Integer.TYPE, QueryRuntime.class }, Void.TYPE);

    /** Creates a new instance of StoreDocument */
    public StoreDocument(SequenceType contentType)
    {
        m_contentType = contentType;
    }

    public void render(QNameTable qnames, OutputSequence out, int depth) throws TLException
    {
        out.storeElement(
            1,
            Physical.NAMESPACE_PREFIX,
            qnames.get("http://www.rainingdata.com/xquery/physical-plan", "store-document"),
            depth,
            null,
            true
            );
    }

    public void setup(CompilerCache cache)
    {
        if (m_contentType.isHeterogeneous() || m_contentType.matchesItemType(SimpleNode.TEXT, true))
        {
            m_incompleteTextFilterVar = VarReference.create(IncompleteTextFilter.CLASS, cache);
        }
    }

    public final short getStackUsage()
    {
        return 3;
    }

    public final short getStackNetUsage()
    {
        return 0;
    }

    public ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream bc)
    {
        if (m_incompleteTextFilterVar != null)
        {
            bc.invoke(IncompleteTextFilter.NEW_INSTANCE);
            bc.store(m_incompleteTextFilterVar);
        }
        // Resets the cache's node counter in the preamble, before any node of the document is
        // stored.
        cache.resetNodeCounter(bc);
        return bc;
    }

    protected ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream bc)
    {
        boolean isNov2003 = StaticContext.isNov2003();
        // The sum of depth and document status is above zero inside an element or an open
        // document. For example, 0 + 0 stores the document start and 0 + 1 skips it.
        cache.pushDepth(bc);
        cache.pushDocumentStatus(bc);
        bc.write(ByteCode.IADD);
        if (isNov2003)
        {
            // Under Nov2003 the sum is duplicated, so checkDocumentDepth can report nesting while
            // the original value still feeds the branch.
            bc.dup();
            bc.load(XQueryClassInstance.DYNAMIC_INDEX);
            bc.invoke(CHECK_DOCUMENT_DEPTH);
        }
        bc.write(ByteCodeOutputStream.IFGT);
        final int postThenLeap = bc.leap();
        // only the outermost document node is stored
        bc.load(XQueryClassInstance.OUTPUT_INDEX);
        bc.push(null);
        bc.invoke(XMLIO.STORE_DOCUMENT);
        // Marks a document as open, so a nested document step sees a positive sum and skips
        // writing its own start.
        bc.push(true);
        cache.saveDocumentStatus(bc);
        if (m_incompleteTextFilterVar != null)
        {
            cache.addInitializer(this);

            bc.load(m_incompleteTextFilterVar);
            bc.load(XQueryClassInstance.OUTPUT_INDEX);
            // The filter is given depth 0 and stored into the output slot, so it replaces the
            // output for all later stores in the generated code.
            bc.push(0);
            bc.invoke(IncompleteTextFilter.SET_OUTPUT_SEQUENCE);
            bc.store(XQueryClassInstance.OUTPUT_INDEX);
        }
        bc.land(postThenLeap);
        return bc;
    }

    /**
     * Reports illegal nesting for any positive sum of depth and document status; a sum of zero
     * passes.
     */
    public static void checkDocumentDepth(int depth, QueryRuntime runtime) throws TLException
    {
        if (depth > 0)
        {
            runtime.error(DynamicException.illegalDocumentNesting());
        }
    }
}
