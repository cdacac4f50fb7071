package com.drabenix.xquery.plan.physical.store;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.XMLIO;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.EndRedirect;
import com.drabenix.xquery.plan.physical.Physical;

/**
 * Ends a binary store.
 */
public class EndBinary
    extends
        EndRedirect
{

    /**
     * Creates a EndBinary.
     * @param expression  the maximal XQuery expression that contains the
     *                    tree of physical plan operators. This variable is
     *                    used to delegate error events.
     * @param binary  the StoreBinary that this EndBinary will terminate.
     */
    protected EndBinary(XQueryExpression expression, StoreBinary binary) {
        // The StoreBinary goes to EndRedirect, which pairs this operator with the redirect it
        // closes. StoreBinary builds its own EndBinary, so each pair is created together.
        super(expression, binary);
    }

    /**
     * Fixed disposition code for this operator. StoreBinary uses a different one, so the opening
     * and closing operators of a binary store can be told apart.
     */
    public final char getDisposition() {
        return 'C';
    }

    /**
     * Renders the EndBinary into an OutputSequence.
     * @param nameTable  the nameTable to add QNames to.
     * @param outputSequence  the outputSequence to render into.
     * @param depth  the depth to render at.
     * @throws com.drabenix.error.TLException if an error occurs rendering the operator.
     */
    public void render(
        QNameTable nameTable,
        OutputSequence outputSequence,
        int depth)
        throws TLException
    {
        QName qName = nameTable.get(
            Physical.NAMESPACE_URI,
            LOCAL_NAME);
        // Writes a single empty element with no content. The plan dump records only that the
        // binary ended, not what it contained.
        outputSequence.storeElement(
            1,
            Physical.NAMESPACE_PREFIX,
            qName,
            depth,
            null,
            true);
    }

    /**
     * {@inheritDoc}
     */
    protected void end(
        CompilerCache compilerCache,
        ByteCodeOutputStream stream)
    {
        // The output index is loaded before marking completion so that SET_COMPLETE acts on the
        // sequence currently held in that slot.
        stream.load(XQueryClassInstance.OUTPUT_INDEX);
        stream.invoke(XMLIO.SET_COMPLETE);
    }

    /**
     * {@inheritDoc}
     */
    protected short getRedirectStackUsage() {
        // Ending a binary needs no extra operand stack beyond what the end code itself pushes and
        // consumes.
        return 0;
    }

    /**
     * Shared name for the operator's element when the plan is rendered. Being static, every
     * EndBinary renders the same "end-binary" element.
     */
    private static final CharArrayReference LOCAL_NAME =
        new CharString("end-binary");
}
