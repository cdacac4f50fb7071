package com.drabenix.xquery.plan.physical.update;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.update.UpdateProcessor;

/**
 * Emits a lock call for a non-singleton provider's items and hands control to the provider's loop;
 * associateWith must be called before rendering.
 */
public class UpdateLock extends AbstractPhysicalStep
{
    private Update m_update;
    private final Provider m_provider;
    
    public UpdateLock(Provider provider)
    {
        super(provider.getLexicalForm());
        assert !provider.isSingleton();
        
        m_provider = provider;
    }

    public void render(QNameTable qNameTable, OutputSequence output, int depth) throws TLException
    {
        output.storeElement(0, Physical.NAMESPACE_PREFIX,
                qNameTable.get("http://www.rainingdata.com/xquery/physical-plan", "update-lock"), depth, null, true); 
    }

    public short getStackUsage()
    {
        return 3;
    }

    public short getStackNetUsage()
    {
        return -2;
    }

    public ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream output)
    {
        assert m_update != null;

        // A zero int on the stack skips the lock and goes straight to the pop.
        int jump = output.ifEqualToZero();

        m_update.pushUpdateProcessor(output);           // (...; int; up)
        output.swap();                  // (...; up; int)
        output.push(getLexicalForm());  // (...; up; int; uri)
        output.swap();                  // (...; up; uri; int)
        output.invoke(UpdateProcessor.LOCK);  // (...; bool)

        /* XXX actually, we should track reads across the update and be smart enough to simply return an empty context,
         * because regardless, the operation is going to fail with an exception
         */
        
        output.write(ByteCode.GOTO);              // goto; the target is supplied by the provider
        
        m_provider.takeControl(output);
        output.land(jump);

        // Drops the int left on the stack by the skipped path before resetting the provider.
        output.pop();
        
        m_provider.reset(cache, output);
        
        return output;
    }

    public final void associateWith(Update update)
    {
        m_update = update;
    }
}
