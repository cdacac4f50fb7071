/*
 * Generates bytecode that replays output content marshalled ahead of time, instead of building
 * that content node by node. setup allocates the locals and a static field; the field's
 * initializer fills an array from m_marshalled. render places the unmarshal call between preRender
 * and postRender, which keep the shared depth, node counter and text status consistent around it.
 * Steps form a series through m_last: the first step allocates the depth local and the optional
 * node index filter, and later steps reuse them. setup must therefore run on the earlier step
 * first.
 */
package com.drabenix.xquery.plan.physical.store;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.FieldReference;
import com.drabenix.xquery.codegen.Utility;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.dynamic.QueryProgram;
import com.drabenix.xquery.dynamic.output.OutputUnmarshaller;
import com.drabenix.xquery.io.verify.NodeIndexFilter;
import com.drabenix.xquery.io.verify.OutputSequenceFilter;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Store;

public class StoreStaticContent extends AbstractPhysicalStep {
	/**
	 * Preceding step in the same series, or null for the first step; setup copies this step's
	 * depth and filter locals from it.
	 */
	private final StoreStaticContent	m_last;
	private final CharArrayReference[]  m_marshalled;
	/**
	 * Number of m_marshalled entries copied into the static array. The initializer reads
	 * m_marshalled[0] through m_marshalled[m_count-1], so m_count must not exceed
	 * m_marshalled.length.
	 */
	private final int					m_count;
	/**
	 * When true, the first step in a series allocates a NodeIndexFilter that wraps the output
	 * sequence during unmarshalling.
	 */
	private	boolean						m_inConstructor;
	/**
	 * Depth offset added to the depth saved at the start of the series when this step ends
	 * mid-content; for example, a start depth of 3 and m_depth 2 leave the depth at 5.
	 */
	private	final int					m_depth;
	private	final int					m_lastNodeType;
	private final boolean				m_isComplete;
	private final int					m_firstNodeType;
	private	VarReference				m_unmarshallerVar;
	private VarReference				m_nodeIndexFilterVar;
	/**
	 * Holds the depth captured when the series starts; only the first step stores into it, and
	 * each step reads it.
	 */
	private	VarReference				m_depthVar;
	/**
	 * Static field holding the built array. Its name is derived from hashCode(), so each step gets
	 * its own field.
	 */
	private	FieldReference				m_contentVar;
	private static final ClassInfo CHAR_ARRAY_REFERENCE_ARRAY = new ClassInfo(CharArrayReference[].class);

	public StoreStaticContent(StoreStaticContent last, CharArrayReference[] marshalledContent, int count, boolean inConstructor, int depth, int firstNodeType, int lastNodeType, boolean isComplete) {
		m_last				= last;
		m_marshalled		= marshalledContent;
		m_count				= count;
		m_inConstructor		= inConstructor;
		m_depth				= depth;
		m_firstNodeType		= firstNodeType;
		m_lastNodeType		= lastNodeType;
		m_isComplete		= isComplete;
	}

    /**
     * Writes the step into the plan dump. The id is hashCode(), the same number embedded in the
     * static field name, and node kinds below 1 are shown as 1.
     */
    public final void render(QNameTable qnameTable, OutputSequence outputSequence, int level) throws TLException {
		int index = 0;
		outputSequence.storeElement(++index, Physical.NAMESPACE_PREFIX, qnameTable.get("http://www.rainingdata.com/xquery/physical-plan", "store-static-content"), level, null, true);
		outputSequence.storeAttribute(++index, null, qnameTable.get(null, "id"), new XSInteger(hashCode()), level+1, null, null, true);
		outputSequence.storeAttribute(++index, null, qnameTable.get(null, "first-node-type"), NodeKind.getLiteralForm(Math.max(m_firstNodeType, 1)), level+1, null, null, true);
		outputSequence.storeAttribute(++index, null, qnameTable.get(null, "last-node-type"), NodeKind.getLiteralForm(Math.max(m_lastNodeType, 1)), level+1, null, null, true);
		outputSequence.storeAttribute(++index, null, qnameTable.get(null, "is-complete"), XSBoolean.getBoolean(m_isComplete), level+1, null, null, true);
		outputSequence.storeAttribute(++index, null, qnameTable.get(null, "is-first-in-series"), XSBoolean.getBoolean(m_last == null), level+1, null, null, true);
    }

	public void setup(CompilerCache compilerCache) {
		super.setup(compilerCache);
		// The unmarshaller local and the content field exist only for non-empty content; render
		// tests the same condition before using them.
		if (!isContentEmpty()) {
			m_unmarshallerVar	= VarReference.create(OutputUnmarshaller.CLASS, compilerCache);
			FieldReference.Initializer	initializer = new FieldReference.Initializer() {
				/**
				 * @see com.drabenix.xquery.codegen.FieldReference.Initializer#getStackUsage()
				 */
				public int getStackUsage() {
					return 5;
				}
				/**
				 * @see com.drabenix.xquery.codegen.FieldReference.Initializer#initialize(com.drabenix.xquery.codegen.FieldReference, com.drabenix.xquery.codegen.CompilerCache, com.drabenix.xquery.codegen.ByteCodeOutputStream)
				 */
				public void initialize(FieldReference f, CompilerCache compilerCache, ByteCodeOutputStream output) {
					// Builds the array on the stack. For each index it duplicates the array,
					// constructs a CHAR_STRING from the marshalled entry, then pushes the index
					// and SWAPs, so AASTORE receives array, index and value in that order.
					output.newArray(Utility.CHAR_ARRAY_REFERENCE, m_count);
					for (int i=0;i < m_count;i++) {
						output.write(ByteCode.DUP);
						output.newObject(Utility.CHAR_STRING);
						output.write(ByteCode.DUP);
						output.push(m_marshalled[i]);
						output.invoke(Utility.CHAR_STRING_CONSTRUCTOR);
						output.push(i);
						output.write(ByteCode.SWAP);
						output.write(ByteCode.AASTORE);
					}
					output.store(f);
				}
				/**
				 * @see com.drabenix.xquery.codegen.FieldReference.Initializer#destroy(com.drabenix.xquery.codegen.FieldReference, com.drabenix.xquery.codegen.CompilerCache, com.drabenix.xquery.codegen.ByteCodeOutputStream)
				 */
				public void destroy(FieldReference f, CompilerCache compilerCache, ByteCodeOutputStream output) {
					// Stores null into the field so it no longer references the array.
					output.push(null);
					output.store(f);
				}
			};
			// public static final field
			m_contentVar = compilerCache.getField(25, "content" + hashCode(), CHAR_ARRAY_REFERENCE_ARRAY, initializer);
		}
		// The first step owns the depth local and, inside a constructor, the filter local. Later
		// steps share these same locals, so the depth restored at the end of the series is the one
		// saved at its start.
		if (m_last == null) {
			if (useNodeIdFilter()) {
				m_nodeIndexFilterVar = VarReference.create(NodeIndexFilter.CLASS, compilerCache);
			}
			m_depthVar = VarReference.create(ClassInfo.PRIMITIVE_INT, compilerCache);
		} else {
			m_nodeIndexFilterVar	= m_last.m_nodeIndexFilterVar;
			m_depthVar				= m_last.m_depthVar;
		}
	}

	public final short getStackUsage() {
		return 12;
	}

	public final short getStackNetUsage() {
		return 0;
	}

	final public ByteCodeOutputStream preamble(CompilerCache compilerCache, ByteCodeOutputStream output) {
		// Passes the static array to NEW_INSTANCE and keeps the result in the unmarshaller local
		// that render's code loads.
		output.load(m_contentVar);
		output.invoke(OutputUnmarshaller.NEW_INSTANCE);
		output.store(m_unmarshallerVar);

		if (m_nodeIndexFilterVar != null) {
			output.invoke(NodeIndexFilter.NEW_INSTANCE);
			output.store(m_nodeIndexFilterVar);
		}
		return output;
	}

	final public ByteCodeOutputStream render(CompilerCache compilerCache, ByteCodeOutputStream output) {
		preRender(compilerCache, output);
		if (!isContentEmpty()) {
			// Registration happens only on the non-empty path, which is the only path where setup
			// created the fields that preamble uses.
			compilerCache.addInitializer(this);
			output.load(m_unmarshallerVar);
			// Builds the UNMARSHAL arguments: the unmarshaller, the runtime obtained from the
			// program via this instance and the dynamic index, the output sequence, and then the
			// depth.
			output.load(XQueryClassInstance.THIS);
			output.load(XQueryClassInstance.DYNAMIC_INDEX);
			output.invoke(QueryProgram.GET_PROGRAM_QUERY_RUNTIME);
			output.load(XQueryClassInstance.OUTPUT_INDEX);
			if (m_nodeIndexFilterVar != null) {
				// Loads the filter and swaps it under the output, then pushes the node counter.
				// Whatever SET_OUTPUT_SEQUENCE leaves on the stack takes the output's place as an
				// UNMARSHAL argument.
				output.load(m_nodeIndexFilterVar);
				output.write(ByteCode.SWAP);
				compilerCache.pushNodeCounter(output);
				output.invoke(NodeIndexFilter.SET_OUTPUT_SEQUENCE);
			}
			output.load(m_depthVar);
			output.invoke(OutputUnmarshaller.UNMARSHAL);
			if (m_nodeIndexFilterVar != null) {
				// Copies the filter's counter into the shared node counter after unmarshalling.
				output.load(m_nodeIndexFilterVar);
				output.invoke(NodeIndexFilter.GET_COUNTER);
				compilerCache.saveNodeCounter(output);
			}
			// Incomplete content whose last node type is 3 saves text status 1. This happens
			// before the IFEQ below consumes UNMARSHAL's result.
			if (!m_isComplete && m_lastNodeType == 3) {
				output.push(1);
				compilerCache.saveTextStatus(output);
			}
			// When UNMARSHAL's result is non-zero, text status is reset to 0, overriding any 1
			// saved above; a zero result leaves the status as it is.
			output.write(ByteCode.IFEQ);
			int	leap = output.leap();
			output.push(0);
			compilerCache.saveTextStatus(output);
			output.land(leap);
		}
		postRender(compilerCache, output);
		return output;
	}

	private boolean useNodeIdFilter() {
		return m_inConstructor;
	}

	private boolean	isContentEmpty() {
		// Content counts as empty when the array is null or empty, or its first entry is null or
		// zero-length; later entries are not examined.
		return m_marshalled == null || m_marshalled.length == 0 || m_marshalled[0] == null || m_marshalled[0].length() == 0;
	}

	private void preRender(CompilerCache compilerCache, ByteCodeOutputStream output) {
		// Unless the content starts with node type 3, PRE_NODE is called with the output, text
		// status, node counter and depth, and text status is then cleared.
		if (m_firstNodeType != 3) {
			output.load(XQueryClassInstance.OUTPUT_INDEX);
			compilerCache.pushTextStatus(output);
			compilerCache.pushNodeCounter(output);
			compilerCache.pushDepth(output);
			output.invoke(Store.PRE_NODE);
			output.push(0);
			compilerCache.saveTextStatus(output);
		}
		// Only the first step captures the current depth; later steps in the series use that saved
		// value.
		if (m_last == null) {
			compilerCache.pushDepth(output);
			output.store(m_depthVar);
		}
	}

	private void postRender(CompilerCache compilerCache, ByteCodeOutputStream output) {
		if (m_isComplete) {
			// For complete content, non-first steps call PRE_NODE again and the depth returns to
			// the value saved at the start of the series. A filtered output is then unwrapped with
			// UNFILTER and stored back into the output slot.
			if (m_last != null) {
				output.load(XQueryClassInstance.OUTPUT_INDEX);
				compilerCache.pushTextStatus(output);
				compilerCache.pushNodeCounter(output);
				compilerCache.pushDepth(output);
				output.invoke(Store.PRE_NODE);
				output.push(0);
				compilerCache.saveTextStatus(output);
			}
			if (m_depthVar != null) {
				output.load(m_depthVar);
				compilerCache.saveDepth(output);
			}
			if (m_nodeIndexFilterVar != null) {
				output.load(XQueryClassInstance.OUTPUT_INDEX);
				output.invoke(OutputSequenceFilter.UNFILTER);
				output.store(XQueryClassInstance.OUTPUT_INDEX);
			}
		} else {
			// For incomplete content, the depth becomes the start depth plus m_depth, for example
			// 3 + 2 = 5. Text status becomes 2 when the last node type is 16, otherwise 0.
			output.push(m_depth);
			output.load(m_depthVar);
			output.write(ByteCode.IADD);
			compilerCache.saveDepth(output);
			if (m_lastNodeType == 16) {
				output.push(2);
			} else {
				output.push(0);
			}
			compilerCache.saveTextStatus(output);
		}
	}
}
