/*
 * Emits bytecode that writes an element start to the query output, taking the element name from a
 * provider at run time. setup allocates local slots for the prefix, QName and type annotation,
 * plus a filter slot when attribute uniqueness must be checked dynamically. preamble fills the
 * type annotation and filter once. store emits the per-evaluation code that resolves the name,
 * calls storeElement, raises the depth and may route output through the filter. setup must run
 * before preamble and store, since both read and write the slots it creates.
 */
package com.drabenix.xquery.plan.physical.store;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.Utility;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLIO;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.types.ItemTypeFactory;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.io.verify.AttributeCheckFilter;
import com.drabenix.xquery.io.verify.OutputSequenceFilter;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Store;

public class StoreElement extends Store
{
   private final boolean m_isNil;
   /**
    * Gates the filter slot in setup, its construction in preamble and the output rerouting in
    * store; all three test this same flag, so the slot is never used unallocated.
    */
   private final boolean m_isDynamicAttributeUniqueCheckRequired;
   /**
    * Optional; when null the type annotation slot holds null.
    */
   private final SequenceType m_type;
   protected VarReference m_filterVar;
   protected VarReference m_prefixVar;
   protected VarReference m_nameVar;
   private VarReference m_typeVar;
   
   /**
    * Constructor.
    */
   public StoreElement(XQueryExpression expression, Provider name,
     boolean isNil, boolean isDynamicAttributeUniqueCheckRequired,
     SequenceType type)
   {
      super(expression, name, true);
      
      m_isNil = isNil;
      m_isDynamicAttributeUniqueCheckRequired =
        isDynamicAttributeUniqueCheckRequired;
      m_type = type;
   }

   public final short getStackUsage()
   {
      return 10;
   }

   public final short getStackNetUsage()
   {
      return 0;
   }

   @Override
   public void render(QNameTable dict, OutputSequence output, int level)
     throws TLException
   {
      output.storeElement(1,
        Physical.NAMESPACE_PREFIX,
        dict.get("http://www.physical-plan.example/xquery/physical-plan", "store-element"),
        level,
        null,
        true);

      output.storeAttribute(
        2,
        null,
        dict.get(null, "is-empty"),
        XSBoolean.getBoolean(isNil()),
        level + 1,
        null,
        null,
        true);
   }

   @Override
   public void setup(CompilerCache cache)
   {
      super.setup(cache);
      
      m_prefixVar = VarReference.create(
        Utility.CHAR_ARRAY_REFERENCE, cache);
      m_nameVar = VarReference.create(
        Utility.QNAME, cache);
      m_typeVar = VarReference.create(
        XMLIO.ELEMENT_ANNOTATION, cache);
      if ( m_isDynamicAttributeUniqueCheckRequired ) {
         m_filterVar = VarReference.create(
           AttributeCheckFilter.CLASS, cache);
      }
   }
   
   @Override
   public ByteCodeOutputStream preamble(
     CompilerCache cache, ByteCodeOutputStream b)
   {
      // The status slot comes from Store and may be absent; when present it starts false, the same
      // value store writes back after a non-singleton name loop.
      if ( m_statusIndex != null ) {
         b.push(false);
         b.store(m_statusIndex);
      }
      if ( m_isDynamicAttributeUniqueCheckRequired ) {
         b.load(XQueryClassInstance.DYNAMIC_INDEX);
         b.push(getLexicalForm());
         b.invoke(AttributeCheckFilter.NEW_INSTANCE);
         b.store(m_filterVar);
      }

      // The annotation is built at run time from the type component's unique id; either branch
      // leaves exactly one value, so the slot is always set before store loads it.
      if ( m_type != null) {
         b.load(XQueryClassInstance.DYNAMIC_INDEX);
         b.push(m_type.getTypeComponent().getUniqueId());
         b.invoke(ItemTypeFactory.CREATE_TYPE_ANNOTATION);
      } else {
         b.push(null);
      }
      b.store(m_typeVar);
      
      return b;
   }
   
   @Override
   public ByteCodeOutputStream store(
     CompilerCache cache, ByteCodeOutputStream b)
   {
      // setupQName leaves the prefix beneath the QName and returns a label that is landed below
      // when the provider is a sequence.
      int location = setupQName(cache, b, m_provider, true);
      
      b.store(m_nameVar);
      b.store(m_prefixVar);
      
      // Arguments for storeElement in order: node counter, prefix, QName, depth, type annotation,
      // nil flag.
      cache.pushNodeCounter(b);

      b.load(m_prefixVar);
      b.load(m_nameVar);

      cache.pushDepth(b);
      
      b.load(m_typeVar);
      
      b.push(m_isNil);
      storeElement(cache, b);
      
      // For a sequence provider the GOTO hands control back to the provider; the label from
      // setupQName lands here, where the leftover value is popped and the status reset to false.
      if ( !m_provider.isSingleton() ) {
         b.write(ByteCode.GOTO);
         m_provider.takeControl(b);
         b.land(location);
         b.write(ByteCode.POP);
         b.push(false);
         b.store(m_statusIndex);
      }

      // increase the depth
      cache.pushDepth(b);
      // Raised after the start is written, so content stored later sits one level deeper.
      b.push(1);
      b.write(ByteCode.IADD);
      cache.saveDepth(b);
      
      cache.addInitializer(this);

      // The value returned by SET_OUTPUT_SEQUENCE replaces the output slot, so output written
      // after this point passes through the attribute check filter.
      if ( m_isDynamicAttributeUniqueCheckRequired ) {
         b.load(m_filterVar);
         b.load(XQueryClassInstance.OUTPUT_INDEX);
         b.invoke(OutputSequenceFilter.SET_OUTPUT_SEQUENCE);
         b.store(XQueryClassInstance.OUTPUT_INDEX);
      }
      
      // Leave with provider reset.
      m_provider.reset(cache, b);

      return b;
   }

   @Override
   protected final int getNodeType() {return 1;}

   /**
    * @return the isNil
    */
   public final boolean isNil()
   {
      return m_isNil;
   }
}
