/*
 * Generates bytecode that writes whitespace through XMLIO.STORE_WHITE_SPACE, taking the node
 * counter and depth from the compiler cache. The step is always constructed as complete, so a
 * singleton is written with the complete flag set. A multi-item input writes each item as
 * incomplete, then writes one complete empty item after the provider's loop.
 */
package com.drabenix.xquery.plan.physical.store;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.XMLIO;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Store;

public class StoreWhitespace extends Store {

	public StoreWhitespace(XQueryExpression compilerService, Provider provider) {
		super(compilerService, provider, true);
	}

    public void render(QNameTable qnameTable, OutputSequence outputSequence, int level) throws TLException {
		outputSequence.storeElement(1, Physical.NAMESPACE_PREFIX, qnameTable.get("http://www.rainingdata.com/xquery/physical-plan", "store-whitespace"), level,null,  false);
	}

	public final short getStackUsage() {
		return 64;
	}

	public final short getStackNetUsage() {
		return 0;
	}

    public ByteCodeOutputStream store(CompilerCache compilerCache, ByteCodeOutputStream output) {
		assert compilerCache != null:	"StoreComment::render(): compilerCache is null.";
		assert output != null:		    "StoreComment::render(): byteCodeOutputStream is null.";

		// A singleton value is written directly, with no typed-value conversion and no emptiness
		// test.
		if (m_provider.isSingleton()) {
			// node-counter & depth are taken from the global counters
			output.load(XQueryClassInstance.OUTPUT_INDEX);
			output.write(ByteCode.SWAP);
			compilerCache.pushNodeCounter(output);
			output.write(ByteCode.SWAP);
			compilerCache.pushDepth(output);
			output.push(isComplete());
			output.invoke(XMLIO.STORE_WHITE_SPACE);
		} else {
			// IFEQ tests an int already on the stack before the per-item code.
			output.write(ByteCode.IFEQ);
			output.leap();
			// For each item, the code takes the typed value, stores it as incomplete whitespace,
			// then jumps back into the provider's loop with GOTO.
			output.invoke(XMLTypes.GET_TYPED_VALUE);
			output.load(XQueryClassInstance.OUTPUT_INDEX);
			output.write(ByteCode.SWAP);
			compilerCache.pushNodeCounter(output);
			output.write(ByteCode.SWAP);
			compilerCache.pushDepth(output);
			output.push(false);
			output.invoke(XMLIO.STORE_WHITE_SPACE);
			output.write(ByteCode.GOTO);
			m_provider.takeControl(output);
			// After the loop, the remaining stack value is popped, and an empty whitespace item
			// flagged with isComplete() is written using the same argument order as above.
			output.write(ByteCode.POP);
			output.load(XQueryClassInstance.OUTPUT_INDEX);
			compilerCache.pushNodeCounter(output);
			output.getStatic(DynamicUtility.EMPTY_FIELD);
			compilerCache.pushDepth(output);
			output.push(isComplete());
			output.invoke(XMLIO.STORE_WHITE_SPACE);
		}

		return output;
	}

	protected final int getNodeType() {
		return 17;
	}
}
