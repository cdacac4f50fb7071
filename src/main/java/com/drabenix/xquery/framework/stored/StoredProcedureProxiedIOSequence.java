package com.drabenix.xquery.framework.stored;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.OutputSequenceProvider;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.test.XQueryTestOptions;

/**
 * Implements a proxied io sequence that supports talking with Stored Procedures.
 * 
 */
public class StoredProcedureProxiedIOSequence extends ProxiedIOSequence
{
	/**
	 * Controls if the output from this sequence should be sent joined to the the same thread where it has been started.
	 */
	private boolean m_isSynchronous = true;

	/**
	 * Class information for this class.
	 */
	public static final ClassInfo CLASS = new ClassInfo(StoredProcedureProxiedIOSequence.class);

	/**
	 * Method information for the <code>newInstance(QueryRuntime, boolean, int, QueryContext, GenericSchemaDefinition)</code> method.
	 */
	public static final MethodInfo NEW_INSTANCE = new MethodInfo(CLASS, "newInstance", new Class[] { QueryRuntime.class, boolean.class, int.class,
			QueryContext.class, GenericSchemaDefinition.class }, StoredProcedureProxiedIOSequence.class);

	/**
	 * Method information for the <code>newInstance(QueryRuntime, boolean, QueryContext, GenericSchemaDefinition)</code> method.
	 */
	public static final MethodInfo NEW_INSTANCE_DYNAMIC = new MethodInfo(CLASS, "newInstance", new Class[] { QueryRuntime.class, boolean.class,
			QueryContext.class, GenericSchemaDefinition.class }, StoredProcedureProxiedIOSequence.class);

	/**
	 * Method information for the <code>bind(String, InputSequence, boolean, boolean)</code> method.
	 */
	public static final MethodInfo BIND_SEQUENCE = new MethodInfo(CLASS, "bind", new Class[] { String.class, InputSequence.class, boolean.class,
			boolean.class }, void.class);

	/**
	 * Method information for the <code>bind(String, TypedValue, boolean)</code> method.
	 */
	public static final MethodInfo BIND_VALUE = new MethodInfo(CLASS, "bind", new Class[] { String.class, TypedValue.class, boolean.class }, void.class);

	/**
	 * Method information for the <code>associate(CharArrayReference)</code> method.
	 */
	public static final MethodInfo ASSOCIATE = new MethodInfo(CLASS, "associate", CharArrayReference.class, void.class);

	/**
	 * Method information for the <code>setSynchronizationMode(XSBoolean)</code> method.
	 */
	public static final MethodInfo SET_SYNCHRONIZATION_MODE = new MethodInfo(CLASS, "setSynchronizationMode", XSBoolean.class, void.class);

	/**
	 * Method information for the <code>useDynamicArgumentCheck()</code> method.
	 */
	public static final MethodInfo USE_DYNAMIC_ARGUMENT_CHECK = new MethodInfo(CLASS, "useDynamicArgumentCheck", void.class);

	/**
	 * Creates a new <code>ProxiedIOSequence</code>.
	 * 
	 * @param queryRuntime
	 *           the query runtime for which this proxied IO sequence instance is being created.
	 * @param outputSequenceProvider
	 *           the <code>OutputSequenceProvider</code> to be proxied.
	 * @param schemaDef
	 *           the GenericSchemaDefinition to use for typing the ProxiedIOSequence.
	 */
	public StoredProcedureProxiedIOSequence(QueryRuntime queryRuntime, OutputSequenceProvider outputSequenceProvider, GenericSchemaDefinition schemaDef)
	{
		super(queryRuntime, outputSequenceProvider, schemaDef);
	}

	// Overrides of ProxiedIOSequence

	/**
	 * Begins execution of the stored procedure; performs argument check if necessary.
	 */
	public final void start() throws TLException
	{
		// verify arguments before running
		((StoredProcedureProvider) m_outputSequenceProvider).verify();

		// Arguments are verified before the run starts, and the iterator is reset afterwards so
		// the same sequence can be invoked again without reallocation.
		super.start();

		// reset in order to allow additional invokes
		((StoredProcedureProvider) m_outputSequenceProvider).reset();
	}

	/**
	 * @see ProxiedIOSequence#startProxy()
	 */
	protected void startProxy()
	{
		// assure that the values of the assertion and the execution property
		// are the same...
		assert getSynchroAssertion() == null || XSBoolean.getBoolean(m_isSynchronous).equals(getSynchroAssertion());

		// Synchronous mode runs the proxy on the calling thread: any current proxy is terminated,
		// then the runnable is reused after clearing, or created on first use.
		if (m_isSynchronous)
		{
			terminateCurrentProxy();
			if (m_runnable == null)
			{
				m_runnable = new ProxyRunnable();
			}
			else
			{
				clear();
			}
			// This runs inline, so output is produced before startProxy returns.
			m_runnable.run();
		}
		else
			super.startProxy();
	}

	/**
	 * Sets the synchronization mode for execution with this proxied IO sequence.
	 * 
	 * @param synchro
	 *           <code>true</code> if the output should be sent joined to the current thread; <code>false</code> otherwise.
	 */
	public final void setSynchronizationMode(XSBoolean synchro)
	{
		// An empty boolean counts as synchronous, which is also the default.
		m_isSynchronous = synchro.isEmpty() || synchro.getBooleanValue();
	}

	// Methods to create StoredProcedureProxiedIOSequence instances & call associated procedures

	/**
	 * Creates and initializes a new <code>ProxiedIOSequence</code> instance for the given <code>QueryRuntime</code>, associated with the
	 * stored procedure of the given id. This method is used to initialize the sequence for use by internal compiled queries.
	 * 
	 * @param queryRuntime
	 *           the <code>QueryRuntime</code> associated with this sequence.
	 * @param procedureId
	 *           the id of the stored procedure with which to associate.
	 * @param schemaDef
	 *           the GenericSchemaDefinition to use for typing the ProxiedIOSequence.
	 * @return an instance of <code>ProxiedIOSequence</code> that wraps the given <code>OutputSequenceProvider</code>
	 * @throws TLException
	 */
	public static StoredProcedureProxiedIOSequence newInstance(QueryRuntime queryRuntime, boolean direct, int procedureId, QueryContext context,
			GenericSchemaDefinition schemaDef) throws TLException
	{
		// Used for a procedure whose id is known at compile time. The provider resolves and
		// verifies the procedure right away.
		return new StoredProcedureProxiedIOSequence(queryRuntime, new StoredProcedureProvider(queryRuntime, direct, procedureId, context), schemaDef);
	}

	/**
	 * Creates and initializes a new <code>ProxiedIOSequence</code> instance for the given <code>QueryRuntime</code> whose stored procedure
	 * is associated later at runtime. This method is used to initialize the sequence for use by internal compiled queries.
	 * 
	 * @param queryRuntime
	 *           the <code>QueryRuntime</code> associated with this sequence.
	 * @param schemaDef
	 *           the GenericSchemaDefinition to use for typing the ProxiedIOSequence.
	 * @return an instance of <code>ProxiedIOSequence</code> that wraps the given <code>OutputSequenceProvider</code>
	 */
	public static StoredProcedureProxiedIOSequence newInstance(QueryRuntime queryRuntime, boolean direct, QueryContext context,
			GenericSchemaDefinition schemaDef)
	{
		// Used for a procedure resolved later. The provider starts with a null name until
		// associate is called, and runs nothing if it never is.
		return new StoredProcedureProxiedIOSequence(queryRuntime, new StoredProcedureProvider(queryRuntime, direct, context), schemaDef);
	}

	/**
	 * Method to attach a stored procedure to this ProxiedIOSequence. This method is only for usage when the procedure was resolved at runtime.
	 * 
	 * @param procedureName
	 *           the procedureName to associate.
	 * @throws TLException
	 */
	public final void associate(CharArrayReference procedureName) throws TLException
	{
		((StoredProcedureProvider) m_outputSequenceProvider).associate(procedureName);
	}

	/**
	 * @see StoredProcedureProvider#bind(String, InputSequence, boolean, boolean)
	 */
	public void bind(String parameterName, InputSequence inputSequence, boolean promotable, boolean transfer) throws TLException
	{
		((StoredProcedureProvider) m_outputSequenceProvider).bind(parameterName, inputSequence, promotable, transfer);
	}

	/**
	 * @see StoredProcedureProvider#bind(String, TypedValue, boolean)
	 */
	public void bind(String parameterName, TypedValue typedValue, boolean promotable) throws TLException
	{
		((StoredProcedureProvider) m_outputSequenceProvider).bind(parameterName, typedValue, promotable);
	}

	/**
	 * @see StoredProcedureProvider#useDynamicArgumentCheck()
	 */
	public final void useDynamicArgumentCheck()
	{
		((StoredProcedureProvider) m_outputSequenceProvider).useDynamicArgumentCheck();
	}

	/**
	 * Returns the value of the synchronization assertion.
	 * 
	 * @return the synchronization assertion option, or <code>null</code> if not set.
	 */
	private CharArrayReference getSynchroAssertion()
	{
		// Returns a test option. When set, startProxy asserts that it agrees with the
		// synchronization mode.
		return m_queryRuntime.getOption(XQueryTestOptions.STORE_PROCEDURE_SYNC_ASSERT);
	}

}
