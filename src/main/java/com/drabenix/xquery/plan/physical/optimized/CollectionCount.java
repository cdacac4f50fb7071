package com.drabenix.xquery.plan.physical.optimized;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.framework.CollectionStatistics;
import com.drabenix.xquery.internal.BaseContext;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.Physical;

/**
 * Singleton provider that yields the collection's document count as a long held in a cached result
 * variable of type 33.
 */
public class CollectionCount extends AbstractProvider {
   private final int m_queriableIndex;
   private VarReference m_resultVar;
   
   public CollectionCount(XQueryExpression source, int queriableIndex) {
      super(source);
      m_queriableIndex = queriableIndex;
      // Marks this provider as one that sets its own entry point during rendering.
      m_setsEntryPoint = true;
   }
   
   /**
    * {@inheritDoc}
    */
   public final void render(QNameTable qnames, OutputSequence output, int depth)
                                    throws TLException {
      output.storeElement(1, Physical.NAMESPACE_PREFIX,
         qnames.get("http://www.xquery-engine.example/xquery/physical-plan", "collection-count"),
         depth, null, true);
   }
   
   /**
    * The peak of 4 covers the long count, the result reference and its DUP_X2 copy; the net of 1 is
    * the single result reference left behind.
    */
   public final short getStackUsage() {
      /**
       * Operations:
       *    load 'this' or queriable array
       *    push m_queriableIndex constant
       *    load 'queriables' array or invoke
       *    push (hardcoded) key of feature
       *    invoke
       *    invoke
       * stack use is 4 (long, result reference and its DUP_X2 copy)
       * net 1.
       */
      return 4;
   }
   
   public final short getStackNetUsage() {
      return 1;
   }
   
   public void setup(CompilerCache cc) {
      super.setup(cc);
      m_resultVar = VarReference.create (33, cc);
   }
   
   protected final ByteCodeOutputStream render (CompilerCache cc,
      ByteCodeOutputStream bcos) {

      /**
       * Get the Queriable.
       */
      bcos.load (XQueryClassInstance.DYNAMIC_INDEX);
      bcos.push (m_queriableIndex);
      bcos.invoke (BaseContext.GET_QUERIABLE);
      
      /**
       * Discover collection statistics
       */
      bcos.push (XQueryFeatures.COLLECTION_STATISTICS.getUniqueId());
      bcos.invoke (XQueryFeatures.GET_FEATURE);
      bcos.invoke (Queriable.DISCOVER);
      bcos.checkCast (getLexicalForm(), CollectionStatistics.CLASS);
      
      /**
       * Fetch the document count.
       */
      bcos.load (XQueryClassInstance.DYNAMIC_INDEX);
      // Passes the constant 1 as the second argument of GET_DOCUMENT_COUNT.
      bcos.push (1);
      bcos.invoke (CollectionStatistics.GET_DOCUMENT_COUNT);
      
      /**
       * Result is a Long value.
       */
      bcos.load (m_resultVar);
      // The long occupies two stack slots, so DUP_X2 is needed to place the result reference
      // beneath both of them; after POP the order is reference then long, matching the arguments
      // ATTACH_LONG expects.
      bcos.write (ByteCode.DUP_X2);          // DUP_X2: copy the result reference below the long
      bcos.write (ByteCode.POP);
      bcos.invoke (XMLTypes.ATTACH_LONG);
      
      // The entry point is set after the result is filled, so re-entry only reloads the cached
      // result and does not query the statistics again.
      setEntryPoint(bcos, cc);
      
      /**
       * Result left on stack.
       */
      bcos.load (m_resultVar);
      return bcos;
   }

   /**
    * {@inheritDoc}
    */
   public final boolean isSingleton() {
      return true;
   }
   
   /**
    * {@inheritDoc}
    */
   public final void push (CompilerCache cc, ByteCodeOutputStream bcos) {
      // supply reference to the cached result
      bcos.load (m_resultVar);
   }

   /**
    * {@inheritDoc}
    */
   public final int getType() {
      return 33;
   }
}
