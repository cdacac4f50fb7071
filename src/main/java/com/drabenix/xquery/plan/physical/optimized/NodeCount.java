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
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.framework.CollectionStatistics;
import com.drabenix.xquery.internal.BaseContext;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.Physical;

import java.util.Iterator;

/**
 * Singleton provider that sums collection statistic node counts for each meta reference into a
 * cached long result.
 */
public class NodeCount extends AbstractProvider {
   
   private final int m_queriableIndex;
   
   /** Nodes whose counts are summed. */
   private final MetaReferenceSet m_metaReferenceSet;
   
   /** Collection stats. */
   private VarReference m_collectionStatisticsVar;
   
   /** Variable holding the result. */
   private VarReference m_resultVar;
   
   public NodeCount(XQueryExpression source, int queriableIndex, MetaReferenceSet metaReferenceSet) {
      super(source);
      m_queriableIndex = queriableIndex;
      m_metaReferenceSet = metaReferenceSet;
      m_setsEntryPoint = true;
   }
   
   /**
    * {@inheritDoc}
    */
   public final void render(QNameTable qnames, OutputSequence output, int depth)
                                    throws TLException {
      output.storeElement(1, Physical.NAMESPACE_PREFIX,
         qnames.get("http://www.xquery-engine.example/xquery/physical-plan", "node-count"),
         depth, null, true);

      output.storeAttribute(2,
         null /* no prefix */, 
         qnames.get(null, "nodes"), 
         m_metaReferenceSet.toString(null),
         depth + 1, 
         null, 
         null, 
         true);
   }

   public final short getStackUsage() {
      /**
       * Operations:
       *    load 'this' or queriable array
       *    push m_queriableIndex constant
       *    load 'queriables' array or invoke
       *    push (hardcoded) key of feature
       *    invoke
       *    invoke
       * stack use is 3 in preamble; render holds a long (2 slots) plus
       * statistics, dynamic context and handle, so stack use is 5
       * net 1 too.
       */
      return 5;
   }
   
   public final short getStackNetUsage() {
      return 1;
   }

   public void setup(CompilerCache cc) {
      super.setup(cc);
      // The statistics are held in a variable so they are discovered once in preamble() and not
      // again for each reference.
      m_collectionStatisticsVar = VarReference.create(CollectionStatistics.CLASS, cc);
      m_resultVar = VarReference.create(33, cc);
   }
   
   public final ByteCodeOutputStream preamble (CompilerCache cc,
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
      bcos.store (m_collectionStatisticsVar);
      
      return bcos;
   }
   
   protected final ByteCodeOutputStream render (CompilerCache cc,
      ByteCodeOutputStream bcos) {

      // Registers this node so that preamble() runs as an initializer and stores the statistics
      // before render's code uses them.
      cc.addInitializer(this);
      
      /**
       * Initialize the long.
       */
      bcos.push (0L);
      
      /**
       * Compile unrolled collection statistic discovery & accumulation
       * for all declared entities.
       */
      final Iterator iterator = m_metaReferenceSet.iterator();
      
      // The loop is unrolled at compile time, so one fetch-and-add sequence is emitted for each
      // reference in the set. For example, 3 references give 3 LADDs.
      while (iterator.hasNext()) {
         /**
          * Load the collection statistics.
          */
         bcos.load (m_collectionStatisticsVar);
         
         /**
          * Iterate and retrieve node counts of every Node expressed
          * in the MetaReferenceSet
          */
         bcos.load (XQueryClassInstance.DYNAMIC_INDEX);
         // The handle of each meta reference selects whose node count is fetched.
         bcos.push (((MetaReference) iterator.next()).getHandle());
         bcos.invoke (CollectionStatistics.GET_NODE_COUNT);
         
         /**
          * Increment the long.
          */
         bcos.write (ByteCode.LADD);
      }
      
      /**
       * Result is a Long value.
       */
      bcos.load (m_resultVar); 
      // The result reference is moved under the two-slot long, so ATTACH_LONG gets the reference
      // and then the long.
      bcos.write (ByteCode.DUP_X2);          // DUP_X2: copy the result reference below the long
      bcos.write (ByteCode.POP);
      bcos.invoke (XMLTypes.ATTACH_LONG);
      
      // Set after the total is stored, so re-entry reuses the cached result.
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
