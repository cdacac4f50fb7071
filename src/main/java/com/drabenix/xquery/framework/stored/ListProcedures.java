/*
 * Streams stored procedure metadata through a state-driven parser and writes, per procedure, a
 * function element with name and support attributes, an arguments element carrying the return
 * type, one argument element per external, and a description holding the query text. The provider
 * calls target once to choose the output and resolve names, then feeds in each procedure and calls
 * setComplete. When an access control context can be created, output is buffered in a proxy, and
 * setComplete copies it out only if the procedure had no access-control-context element or
 * verification passed.
 */
package com.drabenix.xquery.framework.stored;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.ParserContext;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.parser.semtex.NullOutputSequence;
import com.drabenix.xml.parser.semtex.SemtexParser;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.AccessControlContext;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.io.ProxiedIOSequence;

import java.io.InputStream;
import java.io.Reader;

/**
 * Parser that lists the stored procedures -- called from ListProceduresProvider.
 * 
 */
public class ListProcedures extends SemtexParser {
	private CharArraySequence m_sequence;
	private final UnsyncStringBuffer $$buffer$$ = new UnsyncStringBuffer();
	private QName QNAME_NAME;
	private QName QNAME_TYPE;
	private QName QNAME_RETURNS;

	private ExecutionContext m_executionContext;
	private QueryRuntime m_queryRuntime;
	private AccessControlContext m_accessControlContext;
	private OutputSequence m_outputSequence;
	/**
	 * Set only when target could create an access control context; while it is null, flush writes
	 * nothing and only resets state.
	 */
	private ProxiedIOSequence m_proxy;
	private OutputSequence m_render;
	private String m_procedureName;
	/**
	 * True once an access-control-context element is seen for the current procedure; reset when
	 * the next procedure element starts.
	 */
	private boolean m_isSecurityAssociated;
	private final CharArraySequence m_string = new CharArraySequence(null, 0, 0);
	private QName m_function;
	private QName m_name;
	private QName m_support;
	private QName m_description;
	private QName m_arguments;
	private QName m_argument;
	private QName m_type;
	private QName m_returns;
	/**
	 * Tracks whether the arguments element is written for the current procedure, so exactly one is
	 * produced whether the procedure has externals or not.
	 */
	private boolean m_isArgumentOutput;
	/**
	 * Copied at the procedure start tag because it is written later, at the first external or at
	 * the procedure end.
	 */
	private CharArrayReference m_returnType;
	/**
	 * Sequence returned by the access control context's load; parser output is retargeted to it,
	 * and setComplete completes it and retargets back to null.
	 */
	private OutputSequence m_reTargettedOutputSequence = null;
	/**
	 * Set when verification passes; together with m_isSecurityAssociated it decides in setComplete
	 * whether buffered output is stored.
	 */
	private boolean m_isAccessControlRendered;
	/**
	 * COLON joins the namespace prefix and the procedure name, which are stored as three pieces of
	 * the same name attribute.
	 */
	private static final CharArrayReference COLON = new CharString(":");
	private static final CharArrayReference FULL_SUPPORT = new CharString("full");
	private static final CharArrayReference DEFAULT_RETURN_TYPE = new CharString("item()*");
	//
	// Start state:
	//
	private static final int[] START_STATE = { 2, 0 };
	public static final int[][] STATE_MACHINE = {
		/*  0 */    {  -1,        -1,       -1,         -1,            -1,         -1,         -1,        -1,                         -1 },
		/*  1 */    {  -1,        -1,       -1,         -1,            -1,         -1,         -1,        -1,                         -1 },
		/*  2 */    {  -1,        -1,       -1,          1,             4,          4,          4,         2,                          3 },
		/*  3 */    {  -1,        -1,       -1,         -1,            -1,         -1,         -1,        -1,                         -1 },
		/*  4 */    {   4,         4,        4,          4,             4,          4,          4,         4,                          4 },
		/*  5 */    {   4,         4,        4,          4,             4,          4,          4,         4,                          4 },
		/*  6 */    {   4,         4,        4,          4,             4,          4,          4,         4,                          4 },
		/*  7 */    {  -1,        -1,       -1,         -1,            -1,         -1,         -1,        -1,                         -1 },
		/*  8 */    {   4,         4,        4,          4,             4,          4,          4,         4,                          4 }
	};

	public ListProcedures() {
		super();
		this.init();
	}

	public ListProcedures(ParserContext queryContext) {
		super(queryContext);
		this.init();
	}

	public ListProcedures(InputStream inputStream) {
		super(inputStream);
		this.init();
	}

	public ListProcedures(InputStream inputStream, ParserContext queryContext) {
		super(inputStream, queryContext);
		this.init();
	}

	public ListProcedures(Reader reader) {
		super(reader);
		this.init();
	}

	public ListProcedures(Reader reader, ParserContext queryContext) {
		super(reader, queryContext);
		this.init();
	}

	private void init() {
		m_sequence = new CharArraySequence();
	}

	protected int[] getStartStates() {
		return START_STATE;
	}

	protected int[][] getStateMachine() {
		return STATE_MACHINE;
	}

	/**
	 * Dispatches on the state the parser reached for the start tag; every branch leaves the return
	 * value null.
	 */
	protected Object startElementAction(QName tag, CharArrayReference prefix, Attributes att, boolean empty, int state, Object attachment) throws Exception {
		Object returnValue = null;

		switch (state) {
		case 0: { // procedure
			// The name attribute must be present, since toString is called on it unchecked.
			CharArrayReference name = att.getValue(QNAME_NAME);
			CharArrayReference returns = att.getValue(QNAME_RETURNS);
			
			int k = 0;
			
			m_procedureName = name.toString();
			m_render.storeElement(++k, null, m_function, 1, null, false);
			// The name attribute is stored in three pieces, prefix, colon and procedure name, and
			// only the last piece passes true.
			m_render.storeAttribute(++k, null, m_name, Namespaces.TLSP_PREFIX, 2, null, null, false); // namespace
			m_render.storeAttribute(++k, null, m_name, COLON, 2, null, null, false); // colon
			m_render.storeAttribute(++k, null, m_name, name, 2, null, null, true); // procedure name
			m_render.storeAttribute(++k, null, m_support, FULL_SUPPORT, 2, null, null, true); // support = "full"
			// The parser is reused for every procedure, so per-procedure flags and the return type
			// are reset here.
			m_isArgumentOutput = false;
			m_returnType = (returns != null) ? returns.copy(true) : DEFAULT_RETURN_TYPE;
			m_isSecurityAssociated = false;
		}
			break;

		case 1: { // query
			// Opens the description element that textAction fills with the query text.
			m_render.storeElement(1, null, m_description, 2, null, false); // description
		}
			break;

		case 2: { // external
			CharArrayReference name = att.getValue(QNAME_NAME);
			CharArrayReference type = att.getValue(QNAME_TYPE);

			int k = 0;

			// Only the first external writes the arguments element with its returns attribute; two
			// externals give one arguments element holding two argument elements.
			if (!m_isArgumentOutput) {
				m_render.storeElement(++k, null, m_arguments, 2, null, false); // arguments
				m_render.storeAttribute(++k, null, m_returns, m_returnType, 3, null, null, true); // returns
				m_isArgumentOutput = true;
			}
			m_render.storeElement(++k, null, m_argument, 3, null, true); // argument
			m_render.storeAttribute(++k, null, m_name, name, 4, null, null, true); // name
			m_render.storeAttribute(++k, null, m_type, type, 4, null, null, true); // type
		}
			break;
		case 3: { // access-control-context
			// If the access-control-context element is empty, the output is flushed without restriction.
			// Otherwise the access control context is loaded and later used to verify whether the
			// procedure may be listed.
			m_isSecurityAssociated = true;
			if (empty) {
				flush(true);
			} else {
				// A new context is created per access-control-context element; from here on the
				// parser's output goes to the sequence its load returns.
				m_accessControlContext = m_executionContext.newAccessControlContext(null);
				if (m_accessControlContext != null) {
					m_reTargettedOutputSequence = m_accessControlContext.load(m_queryRuntime);
					retarget(m_reTargettedOutputSequence);
				} else {
					// With no context, the rest goes to NullOutputSequence, verification is
					// skipped at the end tag and m_isAccessControlRendered stays false, so
					// setComplete does not store any buffered output.
					retarget(NullOutputSequence.getInstance());
				}
			}
		}
			break;
		case 4: { // other elements
			// Ignore
		}
			break;

		default: {
			throw new RuntimeException();
		}
		}

		return returnValue;
	}

	protected void endElementAction(CharArrayReference prefix, QName tag, int state, Object attachment, Object returnValue) throws Exception {
		switch (state) {
		case 0: { // procedure
			// A procedure with no externals still gets an arguments element carrying the return
			// type, written here at its end.
			if (!m_isArgumentOutput) {
				m_render.storeElement(1, null, m_arguments, 2, null, false); // arguments
				m_render.storeAttribute(2, null, m_returns, m_returnType, 3, null, null, true); // returns
			}
		}
			break;
		case 1: { // query
			// ignore
		}
			break;
		case 2: { // external
			// ignore
		}
			break;
		case 3: { // access-control-context
			if (m_accessControlContext != null) {
				try {
					// verify reports denial by throwing TLException; only a normal return marks
					// the procedure for storing.
					m_accessControlContext.verify(m_queryRuntime, "List_Procedure", m_procedureName);
					m_isAccessControlRendered = true;
				} catch (TLException e) {
					// ignore - access denied, the procedure is not rendered.
				}
			}
		}
			break;
		case 4: { // other elements
			// Ignore
		}
			break;

		default: {
			throw new RuntimeException();
		}
		}
	}

	protected void textAction(char[] theCharacters, int offset, int length, boolean isWhiteSpace, int state, Object attachment, Object returnValue) throws Exception {
		switch (state) {
		case 0: { // procedure
			// Ignore
		}
			break;

		case 1: { // query
			// The view is pointed at the parser's buffer and the slice for this event before it is
			// stored as the query text.
			m_string.retarget(theCharacters);
			m_string.reposition(offset, length);
			m_render.storeText(2, m_string, 3, isWhiteSpace); // query
		}
			break;
		case 2: { // external
			// Ignore
		}
			break;
		case 3: { // access-control-context
			// Ignore
		}
			break;
		case 4: { // other elements
			// Ignore
		}
			break;

		default: {
			throw new RuntimeException();
		}
		}
	}

	protected void setup() {
		// Registers the element names the parser works with; only the three attribute QNames are
		// kept, for attribute lookups in startElementAction.
		getQName(null, new CharString("*"));
		getQName(null, new CharString("procedure"));
		getQName(null, new CharString("query"));
		getQName(null, new CharString("compiled"));
		getQName(null, new CharString("environment"));
		getQName(null, new CharString("queriable"));
		getQName(null, new CharString("external"));
		getQName(null, new CharString("access-control-context"));
		QNAME_NAME = getQName(null, new CharString("name"));
		QNAME_TYPE = getQName(null, new CharString("type"));
		QNAME_RETURNS = getQName(null, new CharString("returns"));
	}

	/**
	 * Constructor used by ListProceduresProvider.
	 * 
	 * @param queryRuntime
	 *            internal input only:
	 * @param executionContext
	 *            external input only:
	 */
	public ListProcedures(QueryRuntime queryRuntime, ExecutionContext executionContext) {
		super();

		m_queryRuntime = queryRuntime;
		m_executionContext = executionContext;
	}

	/**
	 * Tell parser completed (used by ListProceduresProvider).
	 * 
	 * @throws TLException
	 */
	public final void setComplete() throws TLException {
		if (m_reTargettedOutputSequence != null) {
			m_reTargettedOutputSequence.setComplete();
			retarget(null);
		}
		super.setComplete();
		// For example, an access-control-context element whose verify threw leaves this false, so
		// the buffered function element is cleared without being written.
		boolean wasStored = m_isAccessControlRendered || !m_isSecurityAssociated;
		flush(wasStored);
	}

	/**
	 * Add new output (used by ListProceduresProvider).
	 * 
	 * @param outputSequence
	 *            internal output only:
	 * @throws TLException
	 */
	public final void target(OutputSequence outputSequence) throws TLException {
		assert outputSequence != null : "ListProcedures::target(): outputSequence is null.";
		// Buffering is chosen only when an access control context can be created; otherwise output
		// goes straight to the given sequence and cannot be withheld.
		AccessControlContext accessControlContext = m_executionContext.newAccessControlContext(null);
		if (accessControlContext != null) {
			m_proxy = new ProxiedIOSequence(m_queryRuntime);
			InputUtility.setupForRead(m_proxy);
			m_render = m_proxy;
		} else {
			m_render = outputSequence;
		}
		m_outputSequence = outputSequence;
		// Element names come from the runtime's table and must be resolved before any procedure is
		// parsed, because the start actions write them.
		loadNames(m_queryRuntime.getNameTable());
	}

	/**
	 * Load QNames used.
	 * 
	 * @param qnameTable
	 *            external input only:
	 */
	private void loadNames(QNameTable qnameTable) {
		m_function = qnameTable.get(null, "function");
		m_name = qnameTable.get(null, "name");
		m_support = qnameTable.get(null, "support");
		m_description = qnameTable.get(null, "description");
		m_arguments = qnameTable.get(null, "arguments");
		m_argument = qnameTable.get(null, "argument");
		m_type = qnameTable.get(null, "type");
		m_returns = qnameTable.get(null, "returns");
	}

	/**
	 * Flush output, maybe storing meta (used by setComplete).
	 * 
	 * @param isStore
	 * @throws TLException
	 */
	private void flush(boolean isStore) throws TLException {
		if (m_proxy != null) {
			if (isStore) {
				// Copies the buffered function element into the real output and then saves the
				// access control context after it.
				if (m_proxy.next()) {
					m_proxy.storeAll(m_outputSequence, 1);
					if (m_accessControlContext != null) {
						m_accessControlContext.save(m_queryRuntime, m_outputSequence, 2);
					}
				}
			}
			// The buffer is cleared whether or not it was stored, so the next procedure starts
			// empty.
			m_proxy.clear();
		}

		m_isAccessControlRendered = false;
		m_accessControlContext = null;
	}

}
