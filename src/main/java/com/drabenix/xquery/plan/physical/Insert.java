/*
 * Generates bytecode that sends a query's output into an insert or replace write on a URI. The
 * write mode is fixed when the node is built, or taken at run time from an overwrite argument.
 * preamble sets up the registers, and render saves the instance's output sequence before calling
 * redirect. redirect resolves the URI through the WriteState, wraps the result with
 * InsertOutputSequenceWrapper.WRAP, and leaves the wrapper on the stack. render then installs that
 * wrapper as the instance's output sequence, and the paired CommitInsert completes the write.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLIO;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.dynamic.WriteState;
import com.drabenix.xquery.framework.InsertOutputSequenceWrapper;
import com.drabenix.xquery.language.XQueryExpression;

public class Insert extends Redirect {

	/**
	 * Must be a singleton when code is generated, as redirect asserts.
	 */
	private Provider m_uri;
	
	private CharArrayReference m_document;
	
	private boolean m_isInsert;
	
	private CommitInsert m_afterInsert;
	
	/**
	 * TRUE means insert-or-replace and FALSE means pure insert. Null means the mode is taken from
	 * m_overwriteArg at run time; it also stays null for a replace.
	 */
	private Boolean m_isInsertOrReplace;
	
	private Provider m_overwriteArg;
	
	protected VarReference m_writeStateVar;
	
	protected VarReference m_outputSequenceIndex;
	
	protected VarReference m_uriIndex;
	
	protected VarReference m_setCompleteIndex;
	
	private VarReference m_wrapperVar;
	
	private VarReference m_writeTypeVar;
	
	public static final ClassInfo CLASS = new ClassInfo(Insert.class);
	
	public static final MethodInfo GET_WRITE_MODE = new MethodInfo(CLASS, "getWriteMode", XSBoolean.class, int.class);
	
	public Insert(XQueryExpression expression, Provider uri, CharArrayReference document, boolean isInsert) {
		super(expression);
		assert uri != null : "PhysicalInsert(): uri is null.";
		m_uri = uri;
		m_document = document;
		m_isInsert = isInsert;
		m_afterInsert = new CommitInsert(getLexicalForm(), this);
		// Every insert starts as a pure insert, and markAsInsertOrReplace or markAsDynamic can
		// change that after construction.
		if (m_isInsert) {
			markAsPureInsert();
		}
	}

	public final char getDisposition() {
		return m_isInsert ? 'I' : 'R';
	}
	
	public void render(QNameTable table, OutputSequence builder, int depth) throws TLException {
		// The element name comes from getWriteType, so a dynamic mode is shown as "insert".
		builder.storeElement(0, Physical.NAMESPACE_PREFIX, table.get("http://www.xquery-vendor.example/xquery/physical-plan", getWriteType()), depth, null, true);
	}
	
	public void setup(CompilerCache cache) {
		super.setup(cache);
		m_writeStateVar = VarReference.create(WriteState.CLASS, cache);
		m_outputSequenceIndex = VarReference.create(XMLIO.OUTPUT_SEQUENCE, cache);
		m_uriIndex = VarReference.create(48, cache);
		m_setCompleteIndex = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, cache);
		m_wrapperVar = VarReference.create(XMLIO.OUTPUT_SEQUENCE, cache);
		m_writeTypeVar = VarReference.create(ClassInfo.PRIMITIVE_INT, cache);
	}
	
	public ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream stream) {
		super.preamble(cache, stream);
		// Clears the saved output index, setComplete, the output sequence and the wrapper. It also
		// builds a WriteState from the dynamic context so that redirect has one to resolve
		// against.
		stream.push((String) null);
		stream.store(m_outputIndex);
		stream.push(false);
		stream.store(m_setCompleteIndex);
		stream.load(XQueryClassInstance.DYNAMIC_INDEX);
		stream.invoke(WriteState.CREATE);
		stream.store(m_writeStateVar);
		stream.push((String) null);
		stream.store(m_outputSequenceIndex);
		stream.push((String) null);
		stream.store(m_wrapperVar);
		stream.push(0);
		stream.store(m_writeTypeVar);
		return stream;
	}
	
	public ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream stream) {
		cache.addInitializer(this);
		
		// Save the previous instance's output sequence.
		stream.load(XQueryClassInstance.OUTPUT_INDEX);
		stream.store(m_outputIndex);
		
		// Save the state of the stack and all registers and redirect the output sequence.
		saveState(cache, stream);
		redirect(cache, stream);
		// The wrapper that redirect leaves on the stack replaces the instance's output sequence,
		// so later output goes through the insert.
		stream.store(XQueryClassInstance.OUTPUT_INDEX);
		return stream;
	}
	
	public short getStackUsage() {
		return 3;
	}
	
	protected void redirect(CompilerCache cache, ByteCodeOutputStream stream) {
		assert m_afterInsert != null;
		assert m_uri != null;
		assert m_uri.isSingleton();
		assert m_overwriteArg == null || m_overwriteArg.isSingleton();
		
		// Reset setComplete to false.
		stream.push(false);
		// setComplete only turns true after WriteState.RESOLVE has returned.
		stream.store(m_setCompleteIndex);
		
		// Determine the write mode (insert, replace or insert-or-replace).
		renderWriteMode(stream);
		// One copy of the mode is kept for WRAP and the other stays on the stack under the resolve
		// operands.
		stream.dup();
		stream.store(m_writeTypeVar);
		
		// Resolve the URI against the write state.
		stream.load(m_writeStateVar);
		stream.load(m_uriIndex);
		// Treating each entry as one slot, dup2X2 followed by pop2 moves the write state and URI
		// under the two entries beneath them.
		stream.dup2X2();
		stream.pop2();
		stream.invoke(WriteState.RESOLVE);
		m_uri.reset(cache, stream);
		
		// If overwrite is dynamic then reset its operand as well.
		if (m_overwriteArg != null) {
			m_overwriteArg.reset(cache, stream);
		}
		
		// Set setComplete to true.  We are actually going to perform the write (i.e. redirect)
		stream.push(true);		
		stream.store(m_setCompleteIndex);
		
		// Keep the output sequence and wrap it for the insert.
		stream.write(ByteCode.DUP);
		stream.store(m_outputSequenceIndex);
		stream.load(m_wrapperVar);
		stream.swap();
		stream.load(XQueryClassInstance.DYNAMIC_INDEX);
		stream.swap();
		stream.push(getLexicalForm());
		stream.push(m_document);	
		stream.load(m_writeTypeVar);
		stream.invoke(InsertOutputSequenceWrapper.WRAP);
		// The new wrapper is saved for the next pass and also left on the stack for render to
		// install.
		stream.dup();
		stream.store(m_wrapperVar);		
	}
	
	protected short getRedirectStackUsage() {
		return 1;
	}
	
	public final CommitInsert getCommit() {
		return m_afterInsert;
	}
	
	/**
	 * Asserted only for inserts, since a replace has no insert-or-replace choice.
	 */
	public final void markAsInsertOrReplace() {
		assert m_isInsert;
		m_isInsertOrReplace = Boolean.TRUE;
	}
	
	public final void markAsPureInsert() {
		assert m_isInsert;
		m_isInsertOrReplace = Boolean.FALSE;
	}
	
	/**
	 * A null mode makes renderWriteMode emit a GET_WRITE_MODE call, and redirect resets this
	 * argument after each resolve.
	 */
	public final void markAsDynamic(Provider overwriteArg) {
		assert m_isInsert;
		m_isInsertOrReplace = null;
		m_overwriteArg = overwriteArg;
	}
	
	/**
	 * True means insert-or-replace (2) and false means pure insert (0), the same as the
	 * constants pushed for a fixed mode in renderWriteMode.
	 */
	public static int getWriteMode(XSBoolean overwriteArg) {
		return overwriteArg.getBooleanValue() ? 2 : 0;
	}
	
	private String getWriteType() {
		String type;
		if (m_isInsert) {
			if (m_isInsertOrReplace != null) {
				type = m_isInsertOrReplace ? "insert-or-replace" : "insert";
			} else {
				type = "insert";
			}
		} else {
			type = "replace";
		}
		return type;		
	}

	private void renderWriteMode(ByteCodeOutputStream stream) {
		// Codes are 0 for a pure insert, 1 for a replace and 2 for insert-or-replace. For example,
		// an insert marked insert-or-replace pushes 2, and a replace always pushes 1.
		if (m_isInsert) {
			if (m_isInsertOrReplace == null) {
				assert m_overwriteArg != null;
				stream.invoke(GET_WRITE_MODE);
			} else {
				stream.push(m_isInsertOrReplace ? 2 : 0);
			}
		} else {
			stream.push(1);
		}
	}
}
