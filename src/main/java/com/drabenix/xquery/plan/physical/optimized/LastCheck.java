/*
 * Emits bytecode that passes an item on only when its input sequence has no further item, so only
 * the last position survives; for any other item both stack values are dropped and control jumps
 * back to the provider for the next one. The plan form is a single empty last-check element.
 */
package com.drabenix.xquery.plan.physical.optimized;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

public class LastCheck extends AbstractPhysicalStep {
   private final Provider m_provider;
   private static final CharArrayReference LOCAL_NAME = new CharString("last-check");

   public LastCheck(Provider provider) {
      assert provider != null : "LastCheck(): provider is null.";
      m_provider = provider;
   }

   public void render (QNameTable qnames, OutputSequence output, int depth)
    throws TLException {
      output.storeElement(1, Physical.NAMESPACE_PREFIX, qnames.get(Physical.NAMESPACE_URI, LOCAL_NAME), depth, null, true);
    }

    public final short getStackUsage() {return 0;}
    public final short getStackNetUsage() {return 0;}

   /**
    * Expects two values on entry, the lower one being the sequence that HAS_NEXT is called on;
    * SWAP brings it to the top and DUP keeps a copy, so the test consumes only the copy.
    */
   public ByteCodeOutputStream render(CompilerCache cc, ByteCodeOutputStream bcos) {
      bcos.write (ByteCode.SWAP);
      bcos.write (ByteCode.DUP);
      
      /**
       * Is the context node the last position?
       */
      bcos.invoke (InputSequence.HAS_NEXT);
      // IFEQ branches when HAS_NEXT returned false, meaning the current item is the last, and
      // skips the drop-and-retry path below.
      bcos.write (ByteCode.IFEQ);
      bcos.leap();
      
      /**
       * Not the last one: drop it and go on with the provider.
       */
      bcos.write (ByteCode.POP2);
      bcos.write (ByteCode.GOTO);
      m_provider.takeControl(bcos);
      
      bcos.land();
      // SWAP puts the two values back in their entry order, so the last item leaves this step as
      // it arrived.
      bcos.write (ByteCode.SWAP);

      return bcos;
   }
}
