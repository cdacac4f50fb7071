/*
 * Closes an Insert. end completes the output, clears the Insert's set-complete flag and leaves the
 * inserted document's URI on the stack at the entry point, and push reloads that URI. cleanUp
 * completes the output only if the flag is still set, then ends the write state. Every value it
 * reads or writes belongs to the Insert it ends.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.XMLIO;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.dynamic.WriteState;
import com.drabenix.xquery.language.XQueryExpression;

/**
 * Ends an Insert: completes the output, releases the write state during
 * clean up and provides the URI of the inserted document.
 */
public class CommitInsert extends EndRedirect implements Provider {
    protected CommitInsert(XQueryExpression lexicalForm,
            Insert insert) {
        super(lexicalForm, insert);

        m_setsEntryPoint = true;
    }

    /**
     * Render as 'commit-write'.
     */
    public void render(QNameTable nameTable, OutputSequence outputSequence,
            int depth) throws TLException {
        outputSequence.storeElement(0, Physical.NAMESPACE_PREFIX, nameTable.get(
                "http://www.rainingdata.com/xquery/physical-plan", "commit-write"),
                depth, null, true);
    }
    
    /**
     * If end has not cleared the flag, the output is still open: it is completed with the safe
     * variant and the flag cleared so completion does not repeat. The argument-less leap and land
     * pair the skip around this block.
     */
    public void cleanUp(CompilerCache compilerCache,
            ByteCodeOutputStream byteCodeOutputStream) {
        
        byteCodeOutputStream.load(((Insert)m_redirect).m_setCompleteIndex);
        byteCodeOutputStream.write(ByteCode.IFEQ); // ifeq - setComplete
        byteCodeOutputStream.leap();
        byteCodeOutputStream.load(XQueryClassInstance.OUTPUT_INDEX);
        byteCodeOutputStream.invoke(DynamicUtility.SAFE_SET_COMPLETE);
        byteCodeOutputStream.push(false);
        byteCodeOutputStream.store(((Insert)m_redirect).m_setCompleteIndex);
        byteCodeOutputStream.land();
        
        // The write state is ended on every clean up, whether or not output was completed here.
        doRelease(byteCodeOutputStream);
    }

    public final boolean isSingleton() {
        return (true);
    }

    public final void push(CompilerCache compilerCache,
            ByteCodeOutputStream byteCodeOutputStream) {
        byteCodeOutputStream.load(((Insert)m_redirect).m_uriIndex);
    }

    public final int getType() {
        return (48);
    }

    protected void end(CompilerCache compilerCache,
            ByteCodeOutputStream byteCodeOutputStream) {
        compilerCache.addInitializer(this);

        // output set complete
        byteCodeOutputStream.load(XQueryClassInstance.OUTPUT_INDEX);
        // Clearing the flag right after completion tells cleanUp that nothing remains to complete.
        byteCodeOutputStream.invoke(XMLIO.SET_COMPLETE);
        // reset flag
        byteCodeOutputStream.push(false);
        byteCodeOutputStream.store(((Insert)m_redirect).m_setCompleteIndex);

        /* end of insert: push the URI */
        byteCodeOutputStream.load(((Insert)m_redirect).m_uriIndex);
        // Cache the location of the entry point.
        setEntryPoint(byteCodeOutputStream, compilerCache);
    }

    protected short getRedirectStackUsage() {
        return (0);
    }

    private void doRelease(ByteCodeOutputStream byteCodeOutputStream) {
        byteCodeOutputStream.load(((Insert)m_redirect).m_writeStateVar);
        byteCodeOutputStream.invoke(WriteState.END);
    }
}
