/*
 * Emits bytecode that writes a namespace node to the output, with the prefix from an optional
 * singleton provider and the URI from a second provider. A singleton URI is written once directly.
 * For a URI sequence, a boolean status slot cleared by preamble records that a URI has been
 * written. The first item is written and control returns to the URI provider; a second item or an
 * empty sequence reaches the xq-dynamic-00012 error call; the end of the sequence after one item
 * clears the status.
 */
package com.drabenix.xquery.plan.physical.store;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.Utility;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLIO;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Store;

public class StoreNamespace extends Store
{
   protected Provider m_namespaceURI;
   /**
    * Allocated only for a non-singleton URI; true once this pass has written a URI.
    */
   private VarReference m_statusVar;
   private VarReference m_namespaceVar;

   /**
    * Constructor.
    */
   public StoreNamespace(XQueryExpression expression, Provider name,
     Provider namespaceURI)
   {
      super(expression, name, true);
      
      m_namespaceURI = namespaceURI;
   }

   @Override
   public void render(QNameTable dict, OutputSequence output, int level)
     throws TLException
   {
      output.storeElement(1,
        Physical.NAMESPACE_PREFIX,
        dict.get("http://www.physical-plan.example/xquery/physical-plan", "store-namespace"),
        level,
        null,
        false);
   }

   @Override
   public void setup(CompilerCache cache)
   {
      super.setup(cache);
      
      m_namespaceVar = VarReference.create(Utility.CHAR_ARRAY_REFERENCE, cache);
      if ( !m_namespaceURI.isSingleton() ) {
         m_statusVar = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, cache);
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
      b.push(false);
      b.store(m_statusVar);
      return b;
   }

   @Override
   public ByteCodeOutputStream store(
     CompilerCache cache, ByteCodeOutputStream b)
   {
      assert m_provider == null || m_provider.isSingleton() :
        "StoreNamespace::store(): m_lastNodeId is not singleton.";

      boolean singleton = m_namespaceURI.isSingleton();

      if (m_provider == null) {
         b.push(null);
         b.write(ByteCode.SWAP);
      }

      // The stack holds the prefix under the URI; the URI is parked in a slot so the output and
      // node counter can be slid beneath the prefix, giving STORE_NAMESPACE the order output,
      // node, prefix, URI, depth, null, true.
      if (singleton) {
         b.store(m_namespaceVar);
         b.load(XQueryClassInstance.OUTPUT_INDEX);
         b.write(ByteCode.SWAP);

         cache.pushNodeCounter(b);
         b.write(ByteCode.SWAP);

         b.load(m_namespaceVar);

         cache.pushDepth(b);
         b.push(null);
         b.push(true);
         b.invoke(XMLIO.STORE_NAMESPACE);
      } else {
         cache.addInitializer(this);

         // Status true means a URI was already written: after the SWAP/POP pairs discard the
         // prefix and URI, the flag left on top picks normal end when zero or a second item when
         // non-zero.
         b.load(m_statusVar);
         b.write(ByteCode.IFEQ);
         int notDefined = b.leap();

         b.write(ByteCode.SWAP);
         b.write(ByteCode.POP);
         b.write(ByteCode.SWAP);
         b.write(ByteCode.POP);
         b.write(ByteCode.IFEQ);
         int allIsWell = b.leap();

         b.write(ByteCode.GOTO);
         int isError = b.leap();

         b.land(notDefined);
         // First arrival: a zero flag means the sequence was empty.
         b.write(ByteCode.IFEQ);
         int isNull = b.leap();

         b.store(m_namespaceVar);
         b.load(XQueryClassInstance.OUTPUT_INDEX);
         b.write(ByteCode.SWAP);
         cache.pushNodeCounter(b);
         b.write(ByteCode.SWAP);
         b.load(m_namespaceVar);
         // Unlike the singleton path, the URI item is turned into its typed value before storing.
         b.invoke(XMLTypes.GET_TYPED_VALUE);
         cache.pushDepth(b);
         b.push(null);
         b.push(true);
         b.invoke(XMLIO.STORE_NAMESPACE);

         b.push(true);
         b.store(m_statusVar);

         // The URI provider resumes with the prefix beneath it, as on its first pass.
         if (m_provider != null) m_provider.push(cache, b);
         b.write(ByteCode.GOTO);
         m_namespaceURI.takeControl(b);

         b.land(isNull);
         // Drops the prefix and URI so the empty case meets the same error call as a second item.
         b.write(ByteCode.POP2);

         b.land(isError);
         exception("xq-dynamic-00012", cache, b, getLexicalForm(), m_provider);
         
         // Reached only at the end of a one-item sequence; clearing the status lets the next
         // evaluation start fresh.
         b.land(allIsWell);
         b.push(false);
         b.store(m_statusVar);
      }
      
      return b;
   }

   @Override
   protected final int getNodeType() {return 13;}
}
