/*
 * Keeps the atomic value of a singleton provider in a local variable so that later code can reload
 * it. setup creates the variable and preamble sets it to null. render registers the step as an
 * initializer and stores the value on top of the stack into the variable, and push loads it back.
 * Type, varying status and reset all come from the wrapped provider.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;

/**
 * SaveAtomic saves the atomic value of a singleton provider to be retrieved on demand.
 * 
 */
public class SaveAtomic extends AbstractPhysicalStep {
	
	private final Provider m_provider;
	
	private VarReference m_localVar;

	public SaveAtomic(Provider provider) {
		assert (provider != null) : "SaveAtomic(): provider is null.";
		// Preconditions: provider is non-null and reports isSingleton.
		assert (provider.isSingleton()) : "SaveAtomic(): provider is not single.";

		m_provider = provider;
	}

	public final void render(QNameTable nameTable, OutputSequence outputSequence, int depth)
			throws TLException {
		// Nothing to render
	}
	
	public void setup(CompilerCache compilerCache){
		super.setup(compilerCache);
		// Must run before preamble, which asserts that this variable exists.
		m_localVar = VarReference.create(XMLTypes.TYPED_VALUE, compilerCache);
	}

	public final short getStackUsage() {
		return 0;
	}

	public final short getStackNetUsage() {
		// Net usage is -1 because render consumes the value on top of the stack.
		return -1;
	}

	public final ByteCodeOutputStream preamble(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		assert (m_localVar != null) : "SaveAtomic::preamble(): m_localVar is not initialized.";

		byteCodeOutputStream.push(null);
		byteCodeOutputStream.store(m_localVar); // m_localVar <- null

		return byteCodeOutputStream;
	}

	public final ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
		// The step is registered with the compiler cache before the store is emitted.
		compilerCache.addInitializer(this);
		byteCodeOutputStream.store(m_localVar);

		return byteCodeOutputStream;
	}

	public final void push(ByteCodeOutputStream byteCodeOutputStream) {
		byteCodeOutputStream.load(m_localVar);
	}
	
	public final int getType() {
		return m_provider.getType();
	}
	
	public final boolean isVarying() {
		return m_provider.isVarying();
	}

	public void reset(CompilerCache cache, ByteCodeOutputStream bco) {
		m_provider.reset(cache, bco);
	}
}
