/*
 * Generates bytecode that writes the provider's value as text through XMLIO.STORE_TEXT, sharing
 * the node counter, depth and text status with the compiler cache. store emits a single write for
 * a singleton, or a per-item write inside the provider's loop. afterEmpty may write a complete
 * empty text item, and isEmpty emits the branch that tests for empty input.
 */
package com.drabenix.xquery.plan.physical.store;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.XMLIO;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Store;

public class StoreText extends Store {
	private final 		SequenceType m_sequenceType;	// to know if input type is a node or Atomic
	protected	boolean	m_isNormalized;

	public StoreText(XQueryExpression compilerService, SequenceType sequenceType, Provider provider, boolean isComplete) {
		super(compilerService, provider, isComplete);
		m_sequenceType = sequenceType;
		m_isNormalized = false;
		// The multi-item path of store fetches each item's typed value, so the provider must
		// supply it.
		provider.require(Provider.GET_TYPED_VALUE);
	}

    public void render(QNameTable qnameTable, OutputSequence outputSequence, int level) throws TLException {
		outputSequence.storeElement(1, Physical.NAMESPACE_PREFIX, qnameTable.get("http://www.rainingdata.com/xquery/physical-plan", "store-text"), level, null, true);
		outputSequence.storeAttribute(2, null, qnameTable.get(null, "is-complete"), XSBoolean.getBoolean(isComplete()), level+1, null, null, true);
		outputSequence.storeAttribute(3, null, qnameTable.get(null, "is-heterogeneous"), XSBoolean.getBoolean(isHeterogeneous()), level+1, null, null, true);
	} 

	public final short getStackUsage() {
		return 64;
	}

	public final short getStackNetUsage() {
		return 0;
	}

    public ByteCodeOutputStream store(CompilerCache compilerCache, ByteCodeOutputStream output) {
		// if the sequence is a singleton, it can have a simple implementation
		if (m_provider.isSingleton()) {
			// If the provider cannot prove the value is non-empty, the value is DUPed and tested
			// with IS_EMPTY, and an empty value jumps to the POP at the end, which drops it.
			boolean isNonEmpty	= m_provider.isNonEmpty();
			int     leap		= -1;

			if (!isNonEmpty) {
				output.write(ByteCode.DUP);
				output.invoke(XMLTypes.IS_EMPTY);
				output.write(ByteCode.IFNE);
				leap = output.leap();
			}
			output.invoke(XMLTypes.CANONICALIZE);
			// Stack shuffle that gives STORE_TEXT the output, node counter, canonical value, depth
			// and complete flag, in that order.
			output.load(XQueryClassInstance.OUTPUT_INDEX);
			output.write(ByteCode.SWAP);
			compilerCache.pushNodeCounter(output);
			output.write(ByteCode.SWAP);
			compilerCache.pushDepth(output);
			output.push(isComplete());
			output.invoke(XMLIO.STORE_TEXT);
			// Text status becomes 0 for complete text and 2 for incomplete text.
			output.push(isComplete() ? 0 : 2);
			compilerCache.saveTextStatus(output);
			
			if (!isNonEmpty) {
				output.write(ByteCode.GOTO);
				int	end = output.leap();
				output.land(leap);
				output.write(ByteCode.POP);
				output.land(end);
			}
		} else {
			// Each item is typed, canonicalized and stored as incomplete text, then GOTO returns
			// into the provider's loop through takeControl.
			output.invoke(XMLTypes.GET_TYPED_VALUE);
			output.invoke(XMLTypes.CANONICALIZE);
			output.load(XQueryClassInstance.OUTPUT_INDEX);
			output.write(ByteCode.SWAP);
			compilerCache.pushNodeCounter(output);
			output.write(ByteCode.SWAP);
			compilerCache.pushDepth(output);
			output.push(false);
			output.invoke(XMLIO.STORE_TEXT);
			output.write(ByteCode.GOTO);
			m_provider.takeControl(output);
		}
		return output;
	}

	protected void afterEmpty(CompilerCache compilerCache, ByteCodeOutputStream output) {
		m_provider.reset(compilerCache, output);
		
		// For a complete multi-item store with a non-zero text status, an empty text item marked
		// complete is written and the status is reset to 0; a status of 0 jumps past this.
		if (isComplete() && !m_provider.isSingleton()) {
			compilerCache.pushTextStatus(output);
			output.write(ByteCode.IFEQ);

			output.leap();

			output.load(XQueryClassInstance.OUTPUT_INDEX);
			compilerCache.pushNodeCounter(output);
			output.getStatic(DynamicUtility.EMPTY_FIELD);
			compilerCache.pushDepth(output);
			output.push(true);		// text is labeled as complete
			output.invoke(XMLIO.STORE_TEXT);
			output.push(0);
			compilerCache.saveTextStatus(output);
			
			output.land();
		}
	}

	/**
	 * Returns 3 when the sequence type is a node and 16 otherwise; isConstructedText tests for 16.
	 */
	protected final int getNodeType() {
		return 	(m_sequenceType.isNode()) 
			? 	3 
			: 	16; 
	}

	/**
	 * For a singleton, the value stays on the stack because it is DUPed for IS_EMPTY, and the
	 * branch is taken when it is empty. Otherwise an int already on the stack branches when it is
	 * zero. The caller lands the returned leap.
	 */
	protected int isEmpty(CompilerCache compilerCache, ByteCodeOutputStream output) {
		if (m_provider.isSingleton()) {
			output.write(ByteCode.DUP);
			output.invoke(XMLTypes.IS_EMPTY);
			output.write(ByteCode.IFNE);
    	} else {
			output.write(ByteCode.IFEQ);
		}
		return output.leap();
	}

	protected boolean isConstructedText() {
		return getNodeType() == 16;
	}
}
