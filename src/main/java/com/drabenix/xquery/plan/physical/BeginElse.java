/*
 * Marks the start of an else branch. It emits an unconditional jump to the matching EndIf, so the
 * then branch skips the else code, and then sets an entry point where the else code begins. It
 * takes its lexical form from the BeginIf and writes a begin-else element into the physical plan.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;

public class BeginElse extends AbstractPhysicalStep
{
    private final EndIf m_endIf;

    BeginElse(BeginIf beginIf, EndIf endIf)
    {
        super(beginIf.getLexicalForm());
        m_endIf = endIf;
        // render sets an entry point just after the jump.
        m_setsEntryPoint = true;
    }

    public void render(QNameTable nameTable, OutputSequence outputSequence, int level) throws TLException
    {
        QName beginElse = nameTable.get("http://www.vendor.example/xquery/physical-plan", "begin-else");
        outputSequence.storeElement(0, Physical.NAMESPACE_PREFIX, beginElse, level, null, false);
    }

    public short getStackUsage()
    {
        return 0;
    }

    public short getStackNetUsage()
    {
        return 0;
    }

    public ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream)
    {
        byteCodeOutputStream.write(ByteCode.GOTO);
        m_endIf.localTakeControl(byteCodeOutputStream);
        setEntryPoint(byteCodeOutputStream, compilerCache);
        return byteCodeOutputStream;
    }
}
