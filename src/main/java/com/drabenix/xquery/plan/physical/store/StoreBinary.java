package com.drabenix.xquery.plan.physical.store;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.io.RawOutputSequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Redirect;

/**
 * Stores binary data by redirecting the output into a raw output
 * sequence with a content type.
 */
public class StoreBinary
    extends
        Redirect
{

    /**
     * Creates a StoreBinary.
     * @param expression  the maximal XQuery expression that contains the
     *                    tree of physical plan operators. This variable is
     *                    used to delegate error events.
     * @param contentType  the content type of the binary data.
     */
    public StoreBinary(XQueryExpression expression, CharSequence contentType) {
        // The matching EndBinary is created with this StoreBinary, so getEnd() never returns null.
        super(expression);
        m_contentType = contentType;
        m_endBinary = new EndBinary(expression, this);
    }

    /**
     * @return the disposition of this operator.
     */
    public final char getDisposition() {
        // Fixed disposition code distinct from EndBinary's.
        return 'b';
    }

    /** {@inheritDoc} */
    public void render(
        QNameTable nameTable,
        OutputSequence outputSequence,
        int depth)
        throws TLException
    {
        assert nameTable != null;
        assert outputSequence != null;

        QName qName =
            nameTable.get(Physical.NAMESPACE_URI, LOCAL_NAME);
        outputSequence.storeElement(
            1,
            Physical.NAMESPACE_PREFIX,
            qName,
            depth,
            null,
            true);
    }

    /** {@inheritDoc} */
    protected void redirect(
        CompilerCache compilerCache,
        ByteCodeOutputStream stream)
    {
        // A new raw output sequence is set up from the dynamic context, the current output, and
        // the node counter and depth saved before redirection. The object left on the stack
        // becomes the redirect target.
        stream.newObject(RawOutputSequence.CLASS);
        // Stack:  rawOutputSequence
        stream.write(ByteCode.DUP);
        // Stack: rawOutputSequence rawOutputSequence
        stream.invoke(RawOutputSequence.CONSTRUCTOR);
        // Stack: rawOutputSequence
        stream.load(XQueryClassInstance.DYNAMIC_INDEX);
        // Stack: rawOutputSequence dynamic
        stream.load(XQueryClassInstance.OUTPUT_INDEX);
        // Stack: rawOutputSequence dynamic outputSequence
        pushOriginalNodeCounter(stream);
        // Stack: rawOutputSequence dynamic outputSequence nodeCounter
        pushOriginalDepth(stream);
        // Stack: rawOutputSequence dynamic outputSequence nodeCounter
        //        depth
        stream.push(m_contentType);
        // Stack: rawOutputSequence dynamic outputSequence nodeCounter
        //        depth contentType
        compilerCache.addInitializer(this);
        stream.invoke(RawOutputSequence.SETUP);
        // Stack: rawOutputSequence
    }

    /** {@inheritDoc} */
    protected final short getRedirectStackUsage() {
        // Six slots cover the raw sequence and the five setup arguments pushed on top of it.
        return 6;
    }

    /**
     * @return the {@link EndBinary} that terminates the binary.
     */
    public final EndBinary getEnd() {
        return m_endBinary;
    }

    protected EndBinary m_endBinary;
    /**
     * Passed as is into the raw sequence setup. A null value is not checked here.
     */
    protected CharSequence m_contentType;
    private static final CharArrayReference LOCAL_NAME =
        new CharString("store-binary");
}
