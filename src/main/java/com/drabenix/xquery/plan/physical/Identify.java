package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLIO;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.language.XQueryExpression;

/**
 * Creates an XML node identifier (metadata) for nodes arriving from a provider.
 *
 * If a provider is not given (e.g. when used as part of a constructor) then the
 * document id is built from "constructor:" followed by the hash code of this step.
 */
public class Identify extends AbstractPhysicalStep {
   protected Provider m_provider;
   private VarReference m_uriVar;
   private static final String HEADER = "constructor:";

	// CONSTRUCTOR
	public Identify(Provider provider) {
		// With no provider the step is built over an empty lexical form, so the rendered plan and
		// later steps cannot rely on a provider's text.
		super((provider != null) ? provider.getLexicalForm() : new XQueryExpression(""));
		m_provider = provider;
	}
   
   
	// GETTERS
	public final char getDisposition() {
		return 'I';
	}


   // LIFECYCLE

	public final void setup(CompilerCache cache) {
		super.setup(cache);

		// even if no given URI, we must use same
      // base of constructor:<ID> for all instances of this identify step.  After all,
      // if the document came out of the constructor, it's the same step.
      m_uriVar = (m_provider == null) ? VarReference.create(48, cache) : null;
	}

   
   // COMPILATION
   
	public final short getStackUsage() {
		return 1 * 64;
	}

	
	public final short getStackNetUsage() {
		return 0;
	}

	
	public ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream out) {
      if (m_provider == null) {
         out.load(m_uriVar);
         // The id is "constructor:" plus this step's identity hash, so every pass through the same
         // step gets the same document id for as long as this object lives.
         out.push(new UnsyncStringBuffer()
                    .append(HEADER).append(hashCode()));
         out.invoke(XMLTypes.ATTACH_STRING);
      }
      return out;
   }
   
   
	protected ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream out) {
		cache.addInitializer(this);
      
      // if we don't know where to get the document ID from, we'll
      // just use constructor
      if (m_provider == null) {
         cache.pushDepth(out);
         cache.pushDocumentStatus(out);
         // Depth and document status are summed so a single ifne branches past identification when
         // either is nonzero; identification runs only when both are zero.
         out.write(0x60);  // iadd
         out.write(ByteCode.IFNE);
         out.leap();
      
         out.load(XQueryClassInstance.OUTPUT_INDEX);
         out.load(m_uriVar);
         out.invoke(XMLIO.NULL_PROPERTY_ACCESSOR_GET_INSTANCE);
         out.invoke(XMLIO.IDENTIFY);
         out.land();
      }
      // if we are given a provider, use its data
      else if (m_provider.isRefinable()) {
         out.load(XQueryClassInstance.OUTPUT_INDEX);
         ((Refinable)m_provider).reference(out, cache);
         
         // dup the reference: one copy supplies the document id,
         // the other is consumed by the identify call
         out.dup();
         out.invoke(InputSequence.GET_UNIQUE_ID);
         out.invoke(XMLTypes.UNIQUE_ID_GET_DOCUMENT_ID);
         out.swap();
         out.invoke(XMLIO.IDENTIFY);
      }
      return out;
   }

   
	// XMLizable

	/**
	 * Render out an identify step, which is done like:
	 *
	 * <identify/>
	 * 
	 * @param qNameMap the qname table to render to
	 * @param contentHandler the handler to render to
	 * @param level the starting level, used to render the root
	 */
   public void render(QNameTable qNameMap, OutputSequence contentHandler, int level)
   throws TLException {
      contentHandler.storeElement(1, 
         Physical.NAMESPACE_PREFIX,
          qNameMap.get("http://www.query-engine.example/xquery/physical-plan", "identify"),
          level, null, 
          true);
   }
}
