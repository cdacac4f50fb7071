package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.dynamic.Nodes;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.language.XQueryExpression;

/**
 * The physical implementation of the fn:lang() function.
 */
public class Lang extends AbstractProvider {

	private final Refinable m_parent;
	
	private final Provider m_lang;
	
	private final MetaReferenceSet m_reverseIncluded;
	
	private final MetaReferenceSet m_xmlLangIncluded;
	
	private VarReference m_reverse;
	
	private VarReference m_xmlLang;
	
	private VarReference m_resultVar;
	
	public Lang(XQueryExpression expression, Refinable parent, Provider lang, MetaReferenceSet reverseIncluded, MetaReferenceSet xmlLangIncluded) {
		super(expression);
		m_parent = parent;
		m_lang = lang;
		m_reverseIncluded = reverseIncluded;
		m_xmlLangIncluded = xmlLangIncluded;
		m_setsEntryPoint = true;
	}

	public void render(QNameTable table, OutputSequence builder, int depth) throws TLException {
		builder.storeElement(-1, Physical.NAMESPACE_PREFIX, table.get("http://www.xquery-vendor.example/xquery/physical-plan", "lang"), depth, null, true);
	}
	
	public short getStackUsage() {
		return 4;
	}

	public short getStackNetUsage() {
		return -2;
	}
	
	@Override
	public void setup(CompilerCache cache) {
		super.setup(cache);
		m_reverse = VarReference.create(InputSequence.CLASS, cache);
		m_xmlLang = VarReference.create(InputSequence.CLASS, cache);
		m_resultVar = VarReference.create(12, cache);
	}
	
	public ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream stream) {
		// Define the reverse axis input sequence.
		m_parent.reference(stream, cache);
		// The parent reference is consumed by the first define; dup keeps the reverse-axis
		// sequence on the stack so the xml:lang sequence is defined over it.
		define(stream, 1, m_reverseIncluded, 4);
		stream.dup();
		stream.store(m_reverse);

		// Define the xml:lang axis input sequence.
		define(stream, 2, m_xmlLangIncluded, 1);
		stream.store(m_xmlLang);	
		
		// Initialize the result val to false.
		stream.getStatic(XMLTypes.FALSE);
		stream.store(m_resultVar);
		return super.preamble(cache, stream);
	}
	
	public ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream stream) {
		// Add this reference to the list of initializers.
		cache.addInitializer(this);
		
		// Drop the value below the top of the stack; the parent's flag on top ends the call when
		// the parent has no (more) node.
		stream.swap();
		stream.pop();
		int noNode = stream.ifEqualToZero();
		
		// Get the next Node from the reverse axis. If there is none then we've looked all the way back to the root and still haven't
		// found a match and can return false.
		int loop = stream.size();
		stream.load(m_reverse);
		stream.invoke(InputSequence.NEXT);
		// If the reverse axis runs out, the root has been passed with no xml:lang found, and the
		// result stays false.
		int noParent = stream.ifEqualToZero();
		
		// Get the next Node from the xml:lang axis; a node without one hands on to the next
		// (outer) node of the reverse axis.
		stream.load(m_xmlLang);
		stream.invoke(InputSequence.NEXT);
		int found = stream.ifNotEqualToZero();
		stream.write(ByteCode.GOTO);
		stream.appendShort(loop - stream.size() + 1);
		stream.land(found);
		
		// Compare the xml:lang property value and keep the result.
		stream.dup();
		stream.load(m_xmlLang);
		stream.invoke(XMLTypes.GET_TYPED_VALUE);
		stream.invoke(Nodes.LANG_EQUALS);
		stream.store(m_resultVar);
		stream.takeControl(m_parent);
		// Both exits share one tail: pop the parent, load the result, then reset the sequences and
		// the lang and parent operands.
		stream.land(noParent);
		stream.land(noNode);
		// Pop off parent & get current value.
		stream.pop();
		stream.load(m_resultVar);
		
		// Reset the result register.
		stream.getStatic(XMLTypes.FALSE);
		stream.store(m_resultVar);
		
		// Reset the sequences
		resetSequences(stream);	
		
		// Reset all parents.
		m_lang.reset(cache, stream);
		m_parent.reset(cache, stream);
		
		// Set the entry point.
		setEntryPoint(stream, cache);
		return stream;	
	}
	
	public void cleanUp(CompilerCache cache, ByteCodeOutputStream stream) {
		super.cleanUp(cache, stream);
	}
	
	/**
	 * The result is set back to false here because render only stores into it when an xml:lang
	 * value is compared.
	 */
	public void resetProvider(CompilerCache cache, ByteCodeOutputStream stream) {
		// Reset the sequences
		resetSequences(stream);
		
		// Reset the result register.
		stream.getStatic(XMLTypes.FALSE);
		stream.store(m_resultVar);		
	}

	public int getType() {
		return 12;
	}

	public boolean isSingleton() {
		return true;
	}

	public void push(CompilerCache cache, ByteCodeOutputStream stream) {
		stream.load(m_resultVar);
	}
	
	private void define(ByteCodeOutputStream stream, int axis, MetaReferenceSet namePool, int policy) {
		// The empty string, axis, policy and two flags are passed to InputSequence.LOAD in
		// this order; the name set is then applied to the loaded sequence.
		stream.push("");	// Logical Context
		stream.push(axis);	// Axis
		stream.push(policy);// Policy
		stream.push(true);
		// The reverse axis answers nearest first, so the first xml:lang found is the nearest.
		stream.push(axis != 1);
		stream.invoke(InputSequence.LOAD);
		includeMetaNodes(stream, namePool);
	}	
	
	private void resetSequences(ByteCodeOutputStream stream) {
		if (isResetRequired()) {
			// Reset the reverse axis input sequence.
			stream.load(m_reverse);
			stream.invoke(InputSequence.RESET);
			
			// Reset the xml:lang axis input sequence.
			stream.load(m_xmlLang);
			stream.invoke(InputSequence.RESET);
		}
	}
}
