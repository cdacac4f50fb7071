/*
 * Emits bytecode that writes an element start whose name is fixed at compile time as a prefix
 * constant and a QName index, so no name provider is passed to Store. preamble turns the prefix
 * into a CharString, fetches the QName from the generated query class and builds the optional
 * attribute check filter, all into slots allocated by setup. store then passes these to
 * storeElement with a null type annotation, raises the depth and may route the output through the
 * filter.
 */
package com.drabenix.xquery.plan.physical.store;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.Utility;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.dynamic.XQueryGenerated;
import com.drabenix.xquery.io.verify.AttributeCheckFilter;
import com.drabenix.xquery.io.verify.OutputSequenceFilter;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Store;

public class StoreElementStatic extends Store
{
   /**
    * May be null, in which case no prefix slot is allocated and store passes null as the prefix.
    */
   protected CharArrayReference m_prefix;
   /**
    * Index handed to GET_QNAME on the generated query instance to obtain the QName.
    */
   protected int m_name;
   protected boolean m_isNil;
   private final boolean m_isDynamicAttributeUniqueCheckRequired;
   private VarReference m_nameVar;
   private VarReference m_prefixVar;
   private VarReference m_filterVar;
   
   /**
    * Constructor.
    */
   public StoreElementStatic(
     XQueryExpression expression, CharArrayReference prefix,
     int name, boolean isNil,
     boolean isDynamicAttributeUniqueCheckRequired)
   {
      super(expression, null, true);
      
      m_prefix = prefix;
      m_name = name;
      m_isNil = isNil;
      m_isDynamicAttributeUniqueCheckRequired =
        isDynamicAttributeUniqueCheckRequired;
   }

   @Override
   public void render(QNameTable dict, OutputSequence output, int level)
     throws TLException
   {
      output.storeElement(1,
        Physical.NAMESPACE_PREFIX,
        dict.get(null, "store-element-static"),
        level,
        null,
        true);

      output.storeAttribute(
        2,
        null,
        dict.get(null, "is-nil"),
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
      
      if ( m_prefix != null ) {
         m_prefixVar = VarReference.create(
           Utility.CHAR_ARRAY_REFERENCE, cache);
      }
      m_nameVar = VarReference.create(Utility.QNAME, cache);
      if ( m_isDynamicAttributeUniqueCheckRequired ) {
         m_filterVar = VarReference.create(
           AttributeCheckFilter.CLASS, cache);         
      }
   }
   
   public final short getStackUsage()
   {
      return 64;
   }

   public final short getStackNetUsage()
   {
      return 0;
   }

   @Override
   public ByteCodeOutputStream preamble(
     CompilerCache cache, ByteCodeOutputStream b)
   {
      // A null slot means setup has not run before preamble.
      assert m_nameVar != null :
        "StoreElementStatic::preamble(): name index is negative.";

      // The QName is fetched through the XQueryGenerated instance.

      if ( m_prefix != null ) {
         // The new, DUP and constructor-call sequence: the constructor consumes the duplicate and
         // the constant, leaving one initialised CharString to store.
         b.newObject(Utility.CHAR_STRING);
         b.write(ByteCode.DUP);
         b.push(m_prefix);
         b.invoke(Utility.CHAR_STRING_CONSTRUCTOR);
         b.store(m_prefixVar);
      }
      
      b.load(XQueryClassInstance.THIS);
      // THIS is cast to XQueryGenerated so GET_QNAME can be invoked on it with m_name.
      b.checkCast(getLexicalForm(), XQueryGenerated.CLASS);
      b.push(m_name);
      b.invoke(XQueryGenerated.GET_QNAME);
      b.store(m_nameVar);

      if ( m_isDynamicAttributeUniqueCheckRequired ) {
         b.load(XQueryClassInstance.DYNAMIC_INDEX);
         b.push(getLexicalForm());
         b.invoke(AttributeCheckFilter.NEW_INSTANCE);
         b.store(m_filterVar);
      }
      
      return b;
   }

   @Override
   public ByteCodeOutputStream store(
     CompilerCache cache, ByteCodeOutputStream b)
   {
      cache.addInitializer(this);
      
      // Arguments for storeElement in order: output, node counter, prefix or null, QName, depth,
      // type annotation, nil flag.
      b.load(XQueryClassInstance.OUTPUT_INDEX);
      cache.pushNodeCounter(b);

      if (m_prefix != null) {
         b.load(m_prefixVar);
      } else {
         b.push(null);
      }
      
      b.load(m_nameVar);

      cache.pushDepth(b);
      
      // Type annotation position: a static element carries none here.
      b.push(null);

      b.push(m_isNil);
      storeElement(cache, b);
      
      // increase the depth
      cache.pushDepth(b);
      // Children stored later are written one level deeper than this element.
      b.push(1);
      b.write(ByteCode.IADD);
      cache.saveDepth(b);
      
      // From here on the output slot holds whatever SET_OUTPUT_SEQUENCE returned for the filter
      // and the current output, so later writes pass through the attribute check.
      if ( m_isDynamicAttributeUniqueCheckRequired ) {
         b.load(m_filterVar);
         b.load(XQueryClassInstance.OUTPUT_INDEX);
         b.invoke(OutputSequenceFilter.SET_OUTPUT_SEQUENCE);
         b.store(XQueryClassInstance.OUTPUT_INDEX);
      }
      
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
