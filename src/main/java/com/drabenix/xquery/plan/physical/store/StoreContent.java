/*
 * Generates the bytecode that copies each item of a provider's sequence into the current output,
 * either as node content or as binary. setup picks which output filters are needed from the
 * constructed sequence type and the flags, and preamble creates them. store wraps the output
 * sequence in those filters before handing each item to generateStoreAll or
 * InputSequence.STORE_AS_BINARY. The store code also sets the cache's text status for atomic
 * values and may strip a nested document node through checkForNestedDocument. It copies the node
 * counter back from the node index filter. afterEmpty flushes a complete text run and resets the
 * provider.
 */
package com.drabenix.xquery.plan.physical.store;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryVersion;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.Document;
import com.drabenix.xquery.compile.types.Element;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.StripDocumentSequence;
import com.drabenix.xquery.io.filter.IncompleteTextFilter;
import com.drabenix.xquery.io.verify.CopyNamespacesFilter;
import com.drabenix.xquery.io.verify.NodeIndexFilter;
import com.drabenix.xquery.io.verify.OutputSequenceFilter;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Store;

public class StoreContent extends Store
{
    /**
     * m_inConstructor selects the node index filter. m_asBinary switches storage to binary and
     * turns off the text filter, the node index filter and the nested-document check.
     */
    protected boolean m_inConstructor;
    protected boolean m_asBinary;
    /**
     * True when the content may include document nodes that checkForNestedDocument must inspect.
     */
    protected final boolean m_mayContainDocumentNodes;
    protected final SequenceType m_sequenceType;
    /**
     * These filter variables stay null unless setup found a need for them, and store tests each
     * one for null before wrapping the output.
     */
    protected VarReference m_incompleteTextFilterVar;
    protected VarReference m_nodeIndexFilterVar;
    private VarReference m_copyNamespacesFilterVar;

    public static final ClassInfo CLASS = new ClassInfo(StoreContent.class);

    /**
     * Signature of the static checkForNestedDocument, which the generated code calls to get the
     * output sequence to use for the current item.
     */
    public static final MethodInfo CHECK_FOR_NESTED_DOCUMENT = new MethodInfo(CLASS, "checkForNestedDocument",
            new Class[] { OutputSequence.class, InputSequence.class, QueryRuntime.class, Boolean.TYPE, Integer.TYPE },
            OutputSequence.class);
    
    public StoreContent(XQueryExpression expr, Provider provider, boolean isConstructor, boolean asBinary,
            SequenceType constructedType, boolean mustCheckForNestedDocument, boolean complete)
    {
        super(expr, provider, complete);
        m_inConstructor = isConstructor;
        m_asBinary = asBinary;
        m_sequenceType = constructedType;
        m_mayContainDocumentNodes = mustCheckForNestedDocument;
        // Asks the provider for STORE_ALL in every case, and also for STORE_AS_BINARY in binary
        // mode.
        m_provider.require(Provider.STORE_ALL);
        if (asBinary)
            m_provider.require(Provider.STORE_AS_BINARY);
    }

    public void render(QNameTable qnames, OutputSequence out, int depth) throws TLException
    {
        // Each stored element and attribute takes the next id, so the element gets 1 and the three
        // attributes get 2 to 4.
        int id = 0;
        out.storeElement(++id, Physical.NAMESPACE_PREFIX,
                qnames.get("http://www.rainingdata.com/xquery/physical-plan", "store-content"), depth, null, true);
        out.storeAttribute(++id, null, qnames.get(null, "as-binary"), XSBoolean.getBoolean(m_asBinary), depth + 1,
                null, null, true);
        out.storeAttribute(++id, null, qnames.get(null, "uses-text-filter"), XSBoolean
                .getBoolean(useIncompleteTextFilter()), depth + 1, null, null, true);
        out.storeAttribute(++id, null, qnames.get(null, "is-complete"), XSBoolean.getBoolean(isComplete()),
                depth + 1, null, null, true);
    }

    public void setup(CompilerCache cache)
    {
        super.setup(cache);
        if (useIncompleteTextFilter())
        {
            m_incompleteTextFilterVar = VarReference.create(IncompleteTextFilter.CLASS, cache);
        }
        if (useCopyNamespacesFilter())
        {
            m_copyNamespacesFilterVar = VarReference.create(CopyNamespacesFilter.CLASS, cache);
        }
        if (useNodeIdFilter())
        {
            m_nodeIndexFilterVar = VarReference.create(NodeIndexFilter.CLASS, cache);
        }
    }

    public ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream bc)
    {
        if (m_incompleteTextFilterVar != null)
        {
            bc.invoke(IncompleteTextFilter.NEW_INSTANCE);
            bc.store(m_incompleteTextFilterVar);
        }
        if (m_copyNamespacesFilterVar != null)
        {
            // The copy-namespaces settings are read from the static context at compile time and
            // pushed as constants, together with the lexical form of the expression.
            StaticContext sc = StaticContext.getInstance();
            bc.load(XQueryClassInstance.DYNAMIC_INDEX);
            bc.push(getLexicalForm());
            bc.push(sc.isCopyNamespacesPreserve());
            bc.push(sc.isCopyNamespacesInherit());
            bc.invoke(CopyNamespacesFilter.NEW_INSTANCE);
            bc.store(m_copyNamespacesFilterVar);
        }
        if (m_nodeIndexFilterVar != null)
        {
            bc.invoke(NodeIndexFilter.NEW_INSTANCE);
            bc.store(m_nodeIndexFilterVar);
        }
        return bc;
    }

    public final short getStackUsage()
    {
        return 64;
    }

    public final short getStackNetUsage()
    {
        return 0;
    }

    protected boolean isHeterogeneous()
    {
        return m_sequenceType.isAbstract();
    }

    public ByteCodeOutputStream store(CompilerCache cache, ByteCodeOutputStream bc)
    {
        // For an abstract type, the kind of each item is known only at run time. At depth zero, or
        // when the item is a node, the block is skipped. Otherwise PRE_TEXT runs with the current
        // text status, and the status then becomes 2.
        if (isHeterogeneous())
        {
            cache.pushDepth(bc);
            bc.write(ByteCodeOutputStream.IFEQ);
            final int postThenLeap = bc.leap();
            bc.write(ByteCodeOutputStream.DUP);
            bc.invoke(InputSequence.GET_ITEM_TYPE);
            bc.invoke(ItemType.IS_NODE);
            bc.write(ByteCode.IFNE);
            final int postElseLeap = bc.leap();
            // atomic value: prepare the text output
            bc.load(XQueryClassInstance.OUTPUT_INDEX);
            cache.pushNodeCounter(bc);
            bc.push(getNodeType());
            cache.pushTextStatus(bc);
            cache.pushDepth(bc);
            bc.invoke(PRE_TEXT);
            bc.push(2);
            cache.saveTextStatus(bc);
            bc.land(postElseLeap);
            bc.land(postThenLeap);
        }
        else if (!m_sequenceType.isNode())
        {
            bc.push(0);
            cache.pushDepth(bc);
            bc.write(ByteCodeOutputStream.IFEQ);
            final int postNullBranchLeap = bc.leap(); // branch only happens at depth zero
            bc.push(2);
            bc.write(ByteCode.IADD);
            bc.land(postNullBranchLeap);
            cache.saveTextStatus(bc);
        }
        bc.load(XQueryClassInstance.OUTPUT_INDEX);
        // The filters sit between the stored content and the real output. The copy-namespaces
        // filter wraps it first, the incomplete-text filter wraps that, and the node index filter
        // wraps the result. Each SET_OUTPUT_SEQUENCE call leaves the output that later calls use
        // on the stack.
        if (m_incompleteTextFilterVar != null || m_copyNamespacesFilterVar != null || m_nodeIndexFilterVar != null)
        {
            cache.addInitializer(this);
            
            // The sum of depth and document status is zero at top level outside any document, for
            // example depth 0 with status 0, and there the first two filters are left out. At
            // depth 1 they are applied.
            cache.pushDepth(bc);
            cache.pushDocumentStatus(bc);
            bc.write(ByteCode.IADD);
            bc.write(ByteCodeOutputStream.IFEQ);
            final int postNullLeap = bc.leap(); // branch only happens when depth and document status are both zero
            if (m_copyNamespacesFilterVar != null)
            {
                bc.load(m_copyNamespacesFilterVar);
                bc.write(ByteCodeOutputStream.SWAP);
                bc.invoke(OutputSequenceFilter.SET_OUTPUT_SEQUENCE);
            }
            if (m_incompleteTextFilterVar != null)
            {
                bc.load(m_incompleteTextFilterVar);
                bc.write(ByteCodeOutputStream.SWAP);
                cache.pushDepth(bc);
                bc.invoke(IncompleteTextFilter.SET_OUTPUT_SEQUENCE);
            }
            bc.land(postNullLeap);
            if (m_nodeIndexFilterVar != null)
            {
                bc.load(m_nodeIndexFilterVar);
                bc.write(ByteCodeOutputStream.SWAP);
                cache.pushNodeCounter(bc);
                bc.invoke(NodeIndexFilter.SET_OUTPUT_SEQUENCE);
            }
        }
        if (!m_asBinary && m_mayContainDocumentNodes)
        {
            // DUP2 followed by POP copies the input beneath the output, giving [input, output,
            // input]. The document status fills the boolean parameter and the depth fills the int,
            // so a document item is stripped when a document is open or the depth is above zero.
            bc.write(ByteCode.DUP2);
            bc.write(ByteCodeOutputStream.POP);
            bc.load(XQueryClassInstance.DYNAMIC_INDEX);
            cache.pushDocumentStatus(bc);
            cache.pushDepth(bc);
            bc.invoke(CHECK_FOR_NESTED_DOCUMENT);
        }
        if (!m_asBinary)
        {
            cache.pushDepth(bc);
            generateStoreAll(cache, bc, false);
        }
        else
            bc.invoke(InputSequence.STORE_AS_BINARY);

        // The node index filter counted the nodes written through it, so its counter becomes the
        // cache's node counter for the steps that follow.
        if (m_nodeIndexFilterVar != null)
        {
            bc.load(m_nodeIndexFilterVar);
            bc.invoke(NodeIndexFilter.GET_COUNTER);
            cache.saveNodeCounter(bc);
        }
        // A provider that is not exactly-one loops back for the next item; for exactly one item,
        // control falls through.
        if (!m_provider.isExactlyOne())
        {
            bc.write(ByteCodeOutputStream.GOTO);
            m_provider.takeControl(bc);
        }
        return bc;
    }

    protected int isEmpty(CompilerCache cache, ByteCodeOutputStream bc)
    {
        // Branches when the value on the stack is zero. The leap is returned so the caller can
        // land it on its empty-sequence code.
        bc.write(ByteCodeOutputStream.IFEQ);
        return bc.leap();
    }

    protected void afterEmpty(CompilerCache cache, ByteCodeOutputStream bc)
    {
        // While UNFILTER runs, the text status is (status times depth, plus 1) shifted right by
        // one. For example, status 2 at depth 3 gives 7 >> 1 = 3, status 2 at depth 1 gives 1, and
        // status 0 gives 0. The status is then cleared to 0.
        if (isComplete() && m_incompleteTextFilterVar != null)
        {
            cache.pushTextStatus(bc);
            cache.pushDepth(bc);
            bc.write(ByteCodeOutputStream.IMUL);
            bc.push(1);
            bc.write(ByteCode.IADD);
            bc.push(1);
            bc.write(ByteCode.ISHR);
            cache.saveTextStatus(bc);
            bc.load(m_incompleteTextFilterVar);
            bc.invoke(OutputSequenceFilter.UNFILTER);
            bc.write(ByteCodeOutputStream.POP);
            bc.push(0);
            cache.saveTextStatus(bc);
        }
        // The provider is reset whether or not the text filter was unfiltered.
        m_provider.reset(cache, bc);
    }
    
    protected final int getNodeType()
    {
        return m_sequenceType.getNodeType();
    }

    /**
     * Returns the output to use for this item. If the item is a document node and either flag
     * holds, it returns a StripDocumentSequence around out; otherwise it returns out itself. Under
     * the Nov2003 specification, the nesting is reported as an error before the wrapping.
     */
    public static OutputSequence checkForNestedDocument(OutputSequence out, InputSequence in, QueryRuntime runtime,
            boolean onFreshElementStack, int currentDocumentStatus) throws TLException
    {
        final OutputSequence output;
        if ((onFreshElementStack || currentDocumentStatus > 0)
                && in.getItemType().matches(Document.DOCUMENT_NODE, false))
        {
            if (XQueryVersion.isSpecification(runtime, "Nov2003"))
            {
                runtime.error(DynamicException.illegalDocumentNesting());
            }
            output = new StripDocumentSequence(out);
        }
        else
            output = out;
        return output;
    }

    private boolean useIncompleteTextFilter()
    {
        // Text filtering applies when items may be text, because the type is abstract or matches
        // text, and never in binary mode.
        return (isHeterogeneous() || m_sequenceType.matchesItemType(SimpleNode.TEXT, true)) && !m_asBinary;
    }

    private boolean useCopyNamespacesFilter()
    {
        StaticContext staticContext = StaticContext.getInstance();
        // Namespace copying is filtered only for element content, and only when preserve or
        // inherit is switched off. With both switched on, no filter is made.
        return (m_sequenceType.isNode() && m_sequenceType.matchesItemType(Element.ELEMENT, true) && 
            (!staticContext.isCopyNamespacesPreserve() || !staticContext.isCopyNamespacesInherit()));
    }

    private boolean useNodeIdFilter()
    {
        return (!m_asBinary && m_inConstructor);
    }
}
