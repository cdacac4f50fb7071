package com.drabenix.xquery.framework.stored;

import com.drabenix.error.TLException;
import com.drabenix.error.tlx.DocumentIdDoesNotExistException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.ExecutionUnit;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSLong;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.ExternalVariable;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.XQueryVersion;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.common.AccessControlContext;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.dynamic.ExternalVariables;
import com.drabenix.xquery.dynamic.QNames;
import com.drabenix.xquery.dynamic.QueryProgram;
import com.drabenix.xquery.framework.AbstractXQueryStatement;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.framework.ExternalVariableFactory;
import com.drabenix.xquery.framework.OutputSequenceWrapper;
import com.drabenix.xquery.framework.PersistentClassLoader;
import com.drabenix.xquery.framework.ProcedureManager;
import com.drabenix.xquery.framework.Versioned;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.language.SequenceTypeParser;

import java.io.IOException;
import java.util.Iterator;

/**
 * <p>Represents a stored procedure.</p>
 *
 */
public class StoredProcedure extends AbstractXQueryStatement {

	/**
	 * Update procedure permission
	 */
	public static final String UPDATE_PROCEDURE_PERMISSION = "Update_Procedure";

	/**
	 * Execute procedure permission
	 */
	public static final String EXECUTE_PROCEDURE_PERMISSION = "Execute_Procedure";

	/**
	 * Delete procedure permission
	 */
	public static final String DROP_PROCEDURE_PERMISSION = "Delete_Procedure";

	/**
	 * List procedure permission
	 */
	public static final String LIST_PROCEDURE_PERMISSION = "List_Procedure";

	private long m_lastCompiled;

	private CharArrayReference m_name;

	private final CharArrayReference m_storageURI;

	private QueryRuntime m_loadContext;

	private XQueryVersion m_xqueryVersion;

	private AccessControlContext m_accessControlContext;

	private static final String URI_NOT_LOADED = QueryIOException.uriNotLoaded(null, null).getCode();

	/**
	 * <p>Constructs a StoredProcedure object</p>
	 * @param engine represents the query runtime object.
	 * @param procedureName represents the name of the procedure.
	 * @param authority represents the authority namespace URI.
	 * @param prefix represents the namespace prefix.
	 * @see QueryEnvironment
	 */
	public StoredProcedure(com.drabenix.xquery.XQueryEngine engine, CharArrayReference procedureName, CharArrayReference authority, CharArrayReference prefix) {
		super(engine, authority, prefix);
		m_name = procedureName;
		m_storageURI = (new UnsyncStringBuffer()).append("xquery://procedures/").append(procedureName);
		m_loadContext = new LoadContext();
	}

	/**
	 * <p>Constructs a StoredProcedure object</p>
	 * @param engine represents the query runtime object.
	 * @param authority represents the authority namespace URI.
	 * @param prefix namespace prefix.
	 * @see QueryEnvironment
	 */
	public StoredProcedure(com.drabenix.xquery.XQueryEngine engine, CharArrayReference authority, CharArrayReference prefix) {
		// The arguments follow the four-argument constructor's order
		// (engine, procedureName, authority, prefix). No procedure name is given here, so
		// NULL_REFERENCE lands in the procedureName slot.
		this(engine, CharArrayReference.NULL_REFERENCE, authority, prefix);
	}

	/**
	 * <p>Returns the true if this is the stored procedure whose <code>URI</code> and name match the specified parameters.</p>
	 * @param namespace URI.
	 * @param localName name.
	 * @return the true if this is the stored procedure whose <code>URI</code> and name match the specified parameters.
	 * @see StoredProcedure
	 */
	public boolean is(CharArrayReference namespace, CharArrayReference localName) {
		// Matches only in the TLSP namespace. A null namespace or local name yields false rather
		// than an exception.
		return (namespace != null) && namespace.equals(Namespaces.TLSP_URI) && (localName != null) && localName.equals(m_name);
	}

	/**
	 * Prepares the procedure; a prime return type containing a user defined item type
	 * is replaced by its atomic base type.
	 */
	public boolean prepare(QueryContext context, long flags) throws TLException {
		// The version is taken from the flags before super.prepare runs. A flag set with no
		// version bits falls back to DEFAULT, so getXQuerySpecVersion and maskFlags always have a
		// version to use.
		m_xqueryVersion = XQueryVersion.getVersion(flags);
		if (m_xqueryVersion == null) {
			m_xqueryVersion = XQueryVersion.DEFAULT;
		}
		// The compile time is recorded before compiling, so it is updated even if super.prepare
		// fails. Version checks compare against this value.
		m_lastCompiled = System.currentTimeMillis();
		boolean result = super.prepare(context, flags);
		// Only a non-empty prime return type is rewritten. If any one of its item types is user
		// defined, the whole type becomes an atomic sequence of the basic type.
		if (result && (m_returnType != null) && !m_returnType.isEmpty() && m_returnType.isPrime()) {
			boolean isUserDefined = false;
			Iterator i = m_returnType.getItemTypes();
			// Stops at the first user-defined item type, because one is enough to trigger the
			// rewrite.
			while (!isUserDefined && i.hasNext()) {
				isUserDefined = ((ItemType)i.next()).isUserDefined();
			}
			if (isUserDefined) {
				m_returnType = AnalysisTools.atomicSequenceType(m_returnType.getBasicType());
			}
		}
		return result;
	}

	public void close() throws TLException {
	}

	protected ExecutionUnit getExecutionUnit(DynamicContext dynamicContext) {
		return new ProcedureExecutionUnit(dynamicContext, m_name);
	}

	/**
	 * Replaces the XQuery version bits of the flags with those of this procedure.
	 */
	protected long maskFlags(long flags) {
		// Clears every XQuery version bit first, so the caller's version cannot combine with this
		// procedure's. The procedure's own version then decides.
		long result = flags & ~XQueryVersion.getAllMask();
		XQueryVersion xqueryVersion = m_xqueryVersion;
		// setXQuerySpecVersion can leave the version null when the literal is not recognised, so
		// DEFAULT is used here as well.
		if (xqueryVersion == null) {
			xqueryVersion = XQueryVersion.DEFAULT;
		}
		return result | xqueryVersion.getStatementMask();
	}

	/**
	 * Executes the procedure, in privileged mode when the access control context requires it.
	 */
	public boolean execute(QueryContext queryContext, OutputSequence outputSequence, long flags) throws TLException {
		boolean exitPrivileged = false;
		DefaultSystemContext sysContext = DefaultSystemContext.getInstance();
		// The execute permission is checked against the storage URI before any privilege is
		// entered. With no access control context, nothing is checked.
		verify(sysContext, StoredProcedure.EXECUTE_PROCEDURE_PERMISSION);
		if (m_accessControlContext != null && m_accessControlContext.isPrivileged(StoredProcedure.EXECUTE_PROCEDURE_PERMISSION)) {
			boolean result = false;
			try {
				m_accessControlContext.enterPrivileged(sysContext, StoredProcedure.EXECUTE_PROCEDURE_PERMISSION);
				// Set only after enterPrivileged returns, so that a failed enter is never paired
				// with an exitPrivileged call.
				exitPrivileged = true;
				result = super.execute(queryContext, outputSequence, flags);
			} finally {
				if (exitPrivileged) {
					m_accessControlContext.exitPrivileged(sysContext, StoredProcedure.EXECUTE_PROCEDURE_PERMISSION);
				}
			}
			return result;
		} else {
			return super.execute(queryContext, outputSequence, flags);
		}
	}

	/**
	 * <p>Returns the name of this procedure.</p>
	 * @return name of this procedure.
	 * @see StoredProcedure
	 */
	public final CharArrayReference getName() {
		return m_name;
	}

	/**
	 * <p>Returns a check whether the named procedure was not recompiled after the given time.</p>
	 * @param highLastCompiled high 32 bits of the compile time.
	 * @param lowLastCompiled low 32 bits of the compile time.
	 * @param procedureName name of the procedure.
	 */
	public static Versioned getVersionCheck(int highLastCompiled, int lowLastCompiled, String procedureName) {
		// Rebuilds the long from two ints. The low half is masked to 32 bits so that its sign bit
		// does not spread over the high half. For example, high 1 and low -1 give
		// 0x00000001FFFFFFFF, not -1.
		return getVersionCheck((((long)highLastCompiled) << 32) | ((long)lowLastCompiled) & 0x00000000FFFFFFFFL, procedureName);
	}

	/**
	 * <p>Returns a check whether the named procedure was not recompiled after the given time.</p>
	 * @param lastCompiled compile time.
	 * @param procedureName name of the procedure.
	 */
	public static Versioned getVersionCheck(long lastCompiled, String procedureName) {
		return new VersionCheck(lastCompiled, procedureName);
	}

	private static final class VersionCheck implements Versioned {

		private final long m_lastCompileTime;

		private final CharArrayReference m_procedure;

		VersionCheck(long lastCompileTime, String procedureName) {
			m_lastCompileTime = lastCompileTime;
			m_procedure = new CharString(procedureName);
		}

		public final boolean verify(QueryEnvironment queryEnvironment) {
			boolean result = true;
			XQueryEngine queryEngine = queryEnvironment.getXQueryEngine();
			try {
				StoredProcedure procedure = (StoredProcedure)queryEngine.retrieveStoredQuery(m_procedure);
				// A missing procedure counts as stale. The check also fails when the procedure was
				// compiled later than the recorded time. Only a retrieval error leaves the check
				// passing.
				result = ((procedure != null) && (procedure.getLastCompiled() <= m_lastCompileTime));
			} catch (TLException ex) {
				result = true;
			}
			return result;
		}

	}

	public final long getLastCompiled() {
		return m_lastCompiled;
	}

	final void setLastCompiled(long lastCompiled) {
		m_lastCompiled = lastCompiled;
	}

	public final void invalidate() throws TLException {
		// Invalidation is the superclass close; this class's own close is deliberately a no-op.
		super.close();
	}

	/**
	 * @param queryRuntime
	 * @param permission
	 * @throws TLException
	 */
	public final void verify(QueryRuntime queryRuntime, String permission) throws TLException {
		if (m_accessControlContext != null) {
			m_accessControlContext.verify(queryRuntime, permission, m_storageURI.toString());
		}
	}

	/**
	 * @return the accessControlContext
	 */
	public final AccessControlContext getAccessControlContext() {
		return m_accessControlContext;
	}

	/**
	 * @param accessControlContext the accessControlContext to set
	 */
	public final void setAccessControlContext(AccessControlContext accessControlContext) {
		m_accessControlContext = accessControlContext;
	}

	/**
	 * <p>Stores this stored procedure definition into the data representation factory implementaion.</p>
	 * @param outputSequence data sink object.
	 * @throws TLException
	 */
	public void store(OutputSequence outputSequence) throws TLException {
		assert m_queryEnvironment != null : "StoredProcedure::store(): m_queryEnvironment is null.";
		ExecutionContext executionContext = m_queryEnvironment.getExecutionContext();
		assert executionContext != null : "StoredProcedure::store(): executionContext is null.";
		OutputSequence os = outputSequence;
		if (os == null) {
			DefaultSystemContext systemContext = new DefaultSystemContext(executionContext);
			Writeable writeable = executionContext.getWriteable(systemContext, m_storageURI);
			assert writeable != null : "StoredProcedure::store(): writeable is null.";
			os = OutputSequenceWrapper.wrap(systemContext, writeable.getOutputSequence(systemContext, 0, new XSString()));
		}
		assert os != null : "StoredProcedure::store(): outputSequence is null.";
		// Element and attribute names are interned in the sink's name table when it has one,
		// otherwise in a private table.
		QNameTable nameTable = os.getNameTable();
		if (nameTable == null) {
			nameTable = new QNameTable();
		}
		UnsyncStringBuffer buffer = new UnsyncStringBuffer();
		QName procedure = nameTable.get(null, "procedure");
		QName name = nameTable.get(null, "name");
		QName returns = nameTable.get(null, "returns");
		QName query = nameTable.get(null, "query");
		QName external = nameTable.get(null, "external");
		QName type = nameTable.get(null, "type");
		QName compiled = nameTable.get(null, "compiled");
		QName method = nameTable.get(null, "method");
		QName xqueryVersion = nameTable.get(null, "xquery-version");
		QName accessControlContext = nameTable.get(null, "access-control-context");
		QName lastCompiled = nameTable.get(null, "last-compiled");
		QName prefix = nameTable.get(null, "prefix");
		try {
			buffer.clear();
			// The return type is written lexically before anything else is stored, so the buffer
			// holds it for the returns attribute. An empty type is written in its special empty
			// form.
			if (m_returnType.isEmpty()) {
				buffer.write(SequenceType.getEmpty(m_loadContext).toString());
			} else {
				m_returnType.lowestCommonAncestor().writeLexicalForm(m_loadContext, buffer, false);
				SequenceType.writeOccurrenceIndicator(buffer, m_returnType.getOccurrenceIndicator());
			}
		} catch (IOException ex) {
			assert false : "StoredProcedure::store(): ioException thrown.";
		}
		// Node ids are numbered in document order starting at 1 and rise by one for each stored
		// node. The third argument of each store call is the depth: 0 is the procedure element, 1
		// its children, 2 theirs.
		int id = 0;
		os.storeElement(++id, null, procedure, 0, null, false);
		os.storeAttribute(++id, null, name, m_name, 1, null, null, true);
		os.storeAttribute(++id, null, returns, buffer, 1, null, null, true);
		XSLong value = new XSLong();
		value.attach(m_lastCompiled);
		os.storeAttribute(++id, null, lastCompiled, value, 1, null, null, true);
		os.storeAttribute(++id, null, xqueryVersion, getXQuerySpecVersion(), 1, null, null, true);
		// The query environment writes its own nodes at depth 1 between the attributes and the
		// query element. It does not take part in this id count.
		m_queryEnvironment.render(os, 1);
		os.storeElement(++id, null, query, 1, null, false);
		os.storeText(++id, m_statement, 2, true);
		ExternalVariable[] externalVariables = getMetaData().getExternalVariables();
		for (int i = 0; i < externalVariables.length; ++i) {
			ExternalVariable externalVariable = externalVariables[i];
			SequenceType sequenceType = externalVariable.getType();
			CharArrayReference alias = sequenceType.getAlias();
			CharArrayReference pfx = null;
			if (alias != null) {
				// The prefix is the text before the first colon of the alias. A colon at position
				// 0 gives no prefix. For example, the alias "p:t" gives prefix "p".
				int index = alias.indexOf(':');
				if (index > 0) {
					pfx = alias.getSubSequence(0, index);
				}
			}
			os.storeElement(++id, null, external, 1, null, true);
			if (pfx != null) {
				try {
					os.storeAttribute(++id, null, prefix, pfx, 2, null, null, true);
				} finally {
					// The sub-sequence is released even if storing the attribute fails.
					pfx.release();
					pfx = null;
				}
			}
			os.storeAttribute(++id, null, name, externalVariable.getName().getClarkForm(), 2, null, null, true);
			try {
				// The buffer is reused for each variable's type, so it must be cleared first.
				buffer.clear();
				sequenceType.writeLexicalForm(m_loadContext, buffer, false);
			} catch (IOException ex) {
				assert false : "StoredProcedure::store(): ioException thrown.";
			}
			os.storeAttribute(++id, null, type, buffer, 2, null, null, true);
		}
		if (m_byteCode != null) {
			DynamicContext dynamicContext = DynamicContext.getInstance();
			// Outside an initialized dynamic context, Base64 is used as the binary encoding of the
			// compiled code.
			CharArrayReference encoding = DynamicContext.isInitialized() ? dynamicContext.getOption(XQueryOptions.BINARY_ENCODING) :
				XQueryOptions.BASE64_ENCODING;
			os.storeElement(++id, null, compiled, 1, null, false);
			os.storeAttribute(++id, null, name, getUniqueId(), 2, null, null, true);
			os.storeAttribute(++id, null, method, encoding, 2, null, null, true);
			os.storeBinary(++id, null, m_byteCode, 0, m_byteCode.length, 2, true);
		}
		// The element is stored as empty when there is no access control context. Otherwise the
		// context writes its content at depth 2.
		os.storeElement(++id, null, accessControlContext, 1, null, m_accessControlContext == null);
		if (m_accessControlContext != null) {
			m_accessControlContext.save(DefaultSystemContext.getInstance(), os, 2);
		}
	}

	/**
	 * <p>Returns guery descriptor.</p>
	 * @return guery descriptor.
	 * @throws TLException
	 */
	public ProcedureDescriptor getProcedureDescriptor() throws TLException {
		String uri = getStorageURI().toString();
		String name = uri.substring(uri.lastIndexOf('/') + 1, uri.length());
		QName qname = new QName(Namespaces.TLSP_URI, new XSString(name));
		return m_queryEnvironment.getProcedureDescriptor(qname);
	}

	/**
	 * <p>Rerieve query definition and instantiate the query handler.</p>
	 * @throws TLException
	 */
	public void retrieve() throws TLException {
		ExecutionContext executionContext = m_queryEnvironment.getExecutionContext();
		assert executionContext != null : "StoredProcedure::retrieve(): executionContext is null.";
		ProcedureManager procedureManager = executionContext.getProcedureManager();
		if (procedureManager == null) {
			throw QueryException.storedProceduresNotSupported();
		}
		try {
			InputSequence inputSequence = procedureManager.getStoredProcedure(new DefaultSystemContext(executionContext), m_name);
			assert inputSequence != null : "StoredProcedure::retrieve(): inputSequence is null.";
			// The stored types use the standard prefixes (xs, fn, ...), bound as StaticContext binds them.
			StaticContext.loadDefaultMappings(m_loadContext.getPrefixMapping());
			ProcedureLoader loader = new ProcedureLoader(m_loadContext, this);
			try {
				InputUtility.read(inputSequence, loader);
			} finally {
				// Marks the loader complete even when reading fails.
				loader.setComplete();
			}
			if (!loader.isInError()) {
				// State 1 is set only when the load finished without error. After a failed load
				// the state is left unchanged.
				m_state = 1;
			}
		} catch (DocumentIdDoesNotExistException ex) {
			throw QueryException.storedProcedureDoesNotExist(m_name.toString());
		} catch (TLException ex) {
			// A URI that was never loaded is reported in the same way as a missing document, as a
			// nonexistent procedure. Every other error is rethrown unchanged.
			if (ex.getCode().equals(URI_NOT_LOADED)) {
				throw QueryException.storedProcedureDoesNotExist(m_name.toString());
			}
			throw ex;
		}
	}

	protected final void setReturnType(SequenceType sequenceType) {
		assert sequenceType != null : "StoredProcedure::setReturnType(): returnType is null.";
		m_returnType = sequenceType;
	}

	/**
	 * @return the returnType
	 */
	public final SequenceType getReturnType() {
		return m_returnType;
	}

	/**
	 * <p>Adds external variable.</p>
	 * @param queryContext static query evaluation context.
	 * @param prefix external variable prefix.
	 * @param name external variable name.
	 * @param type external variabl type name.
	 * @throws TLException
	 */
	public void addExternalVariable(QueryRuntime queryContext, CharArrayReference prefix, CharArrayReference name, CharArrayReference type) throws TLException {
		addExternalVariable(prefix, name, SequenceTypeParser.parse(queryContext, type));
	}

	/**
	 * <p>Adds external variable.</p>
	 * @param prefix external variable prefix.
	 * @param name external variable name.
	 * @param sequenceType external variable type.
	 * @throws TLException
	 */
	public void addExternalVariable(CharArrayReference prefix, CharArrayReference name, SequenceType sequenceType) throws TLException {
		if (m_externalVariables == null) {
			m_externalVariables = new ExternalVariables();
		}
		// Resolves the QName before building the alias, using the load context.
		QName qname = QNames.resolve(m_loadContext, m_queryEnvironment, name);
		CharArrayReference alias = null;
		if (prefix == null) {
			int length = name.length();
			// A name in Clark form "{uri}local" drops the braces part from the alias. For example,
			// prefix "p" and name "{u}x" give the alias "p:x", while with no prefix the alias is
			// just "x".
			if ((length > 0) && (name.charAt(0) == '{')) {
				int index = name.indexOf('}') + 1;
				alias = (new UnsyncStringBuffer()).append(name, index, length - index);
			} else {
				alias = name.copy(true);
			}
		} else {
			int length = name.length();
			if ((length > 0) && (name.charAt(0) == '{')) {
				int index = name.indexOf('}') + 1;
				alias = (new UnsyncStringBuffer()).append(prefix).append(':').append(name, index, length - index);
			} else {
				alias = (new UnsyncStringBuffer()).append(prefix).append(':').append(name);
			}
		}
		sequenceType.setAlias(alias);
		m_externalVariables.add(ExternalVariableFactory.create(qname, sequenceType));
	}

	/**
	 * <p>Returns set the persistent class loader object.</p>
	 * @return set the persistent class loader object.
	 * @see StoredProcedure
	 */
	protected ClassLoader getClassLoader() {
		return PersistentClassLoader.getInstance();
	}

	/**
	 * <p>Instantiates the query handler.</p>
	 * @param className the compiled query stored in the URI.
	 */
	protected com.drabenix.xquery.dynamic.QueryProgram instantiate(CharArrayReference className) throws TLException {
		return PersistentClassLoader.instantiate(className, m_byteCode);
	}

	/**
	 * @param statement
	 */
	void setQuery(CharArrayReference statement) {
		assert statement != null : "StoredProcedure::setQuery(): statement is null.";
		m_statement = statement;
	}

	/**
	 * @param byteCode
	 */
	void setByteCode(byte[] byteCode) {
		assert byteCode != null : "StoredProcedure::setByteCode(): byteCode is null.";
		m_byteCode = byteCode;
	}

	/**
	 * Releases the current query program, if any, and registers the given one.
	 * @param queryProgram
	 */
	void setQueryProgram(QueryProgram queryProgram) {
		// The previous program is released before the new one replaces it. Passing null simply
		// clears the current program.
		if (m_queryProgram != null) {
			m_queryProgram.releaseQuery();
			m_queryProgram = null;
		}
		if (queryProgram != null) {
			m_queryProgram = queryProgram;
			// The new program is registered with the environment's queriables so the environment
			// can reach it.
			m_queryProgram.register(m_queryEnvironment.getQueriables());
		}
	}

	protected QueryEnvironment getQueryEnvironment() {
		return m_queryEnvironment;
	}

	CharArrayReference getXQuerySpecVersion() {
		// Throws if no version has been set by prepare or setXQuerySpecVersion, or if the last
		// setXQuerySpecVersion call left it null.
		return m_xqueryVersion.getLiteralForm();
	}

	/**
	 * @param xqueryVersion
	 */
	void setXQuerySpecVersion(CharArrayReference xqueryVersion) {
		m_xqueryVersion = XQueryVersion.getVersion(xqueryVersion);
	}

	CharArrayReference getStorageURI() {
		return m_storageURI;
	}

	/**
	 * <p>Returns the string representation of this object.</p>
	 * @return the string representation of this object.
	 * @see StoredProcedure
	 */
	public String toString() {
		return "Query: <" + m_statement + "> Return type: <" + m_returnType + "> Storage URI: <" + m_storageURI + ">";
	}

	/**
	 * System context used while loading the procedure; takes its in-scope schemas
	 * from the procedure's query environment.
	 */
	private final class LoadContext extends DefaultSystemContext {

		private LoadContext() {
			super(StoredProcedure.this.getQueryEnvironment());
		}

		public final ValidationDocument getInScopeSchemas() {
			// The schemas are looked up on every call, not captured at construction, so they
			// follow the procedure's current environment.
			return StoredProcedure.this.getQueryEnvironment().getInScopeSchemas();
		}

	}

	/**
	 * <p>{@link ClassInfo} object to represent this class.</p>
	 */
	public static final ClassInfo CLASS = new ClassInfo(StoredProcedure.class);

	/**
	 * <p>{@link MethodInfo} object to represent the
	 * {@link #verify(QueryRuntime, String) verify} method.</p>
	 */
	public static final MethodInfo VERIFY = new MethodInfo(CLASS, "verify", new Class[] { QueryRuntime.class, String.class }, Void.TYPE);

	/**
	 * <p>{@link MethodInfo} object to represent the
	 * {@link #getVersionCheck(int, int, String) getVersionCheck} method.</p>
	 */
	public static final MethodInfo GET_VERSION_CHECK = new MethodInfo(CLASS, "getVersionCheck", new Class[] { Integer.TYPE, Integer.TYPE, String.class }, Versioned.class);

}
