/*
 * Generates the physical plan step that closes the current document, both as an end-document
 * element when the plan is rendered and as bytecode in the compiled query. The bytecode render
 * clears the saved document status, calls END_DOCUMENT on the output sequence, then stores the
 * unfiltered sequence back into the output slot. The preamble adds a node counter reset after the
 * inherited preamble code.
 */
package com.drabenix.xquery.plan.physical.store;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.XMLIO;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.io.verify.OutputSequenceFilter;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;

/**
 * Terminates a document. The EndDocument operator ends the current
 * document and unfilters the output.
 */
public class EndDocument
    extends
        AbstractPhysicalStep
{

    /**
     * Creates an EndDocument operation.
     */
    public EndDocument() {
    }

    /** {@inheritDoc} */
    public void render(
        QNameTable nameTable,
        OutputSequence outputSequence,
        int depth)
        throws TLException
    {
        // The element name is taken from the physical-plan namespace and END_DOCUMENT, so the
        // rendered step appears as end-document.
        QName qName =
            nameTable.get("http://www.rainingdata.com/xquery/physical-plan", END_DOCUMENT);

        outputSequence.storeElement(
            1,
            Physical.NAMESPACE_PREFIX,
            qName,
            depth,
            null,
            true);
    }

    /** {@inheritDoc} */
    public final short getStackUsage() {
        // The peak is one slot: the pushed false and each loaded output sequence are consumed
        // before the next value is pushed.
        return 1;
    }

    /** {@inheritDoc} */
    public final short getStackNetUsage() {
        // Every pushed value is consumed by the status save, the END_DOCUMENT call or the store
        // back into the output slot, so the net change is zero.
        return 0;
    }

    /** {@inheritDoc} */
    protected final ByteCodeOutputStream render(
        CompilerCache compilerCache,
        ByteCodeOutputStream stream)
    {
        // Stack:
        stream.push(false);
        // Stack:  boolean
        compilerCache.saveDocumentStatus(stream);
        // Stack:
        stream.load(XQueryClassInstance.OUTPUT_INDEX);
        // Stack:  sequence
        stream.invoke(XMLIO.END_DOCUMENT);
        // Stack:
        stream.load(XQueryClassInstance.OUTPUT_INDEX);
        // Stack:  sequence
        stream.invoke(OutputSequenceFilter.UNFILTER);
        // Stack:  sequence
        stream.store(XQueryClassInstance.OUTPUT_INDEX);
        return stream;
    }

    /** {@inheritDoc} */
    public ByteCodeOutputStream preamble(
        CompilerCache cache,
        ByteCodeOutputStream stream)
    {
        super.preamble(cache, stream);
        // Emitted after the inherited preamble, so the reset follows whatever code the parent
        // adds.
        cache.resetNodeCounter(stream);
        return stream;
    }

    /**
     * Local name of the rendered plan element.
     */
    private static final String END_DOCUMENT = "end-document";
}
