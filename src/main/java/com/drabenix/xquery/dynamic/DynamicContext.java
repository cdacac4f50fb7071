package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CancellationRequest;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.ExecutionStack;
import com.drabenix.util.IntObjectMap;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.parser.PrefixMapping;
import com.drabenix.xml.types.Context;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSDate;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSDayTimeDuration;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSString;
import com.drabenix.xml.types.XSTime;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.binding.DynamicQueriable;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.common.QueriableReference;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.debugger.Breakpoints;
import com.drabenix.xquery.dynamic.output.OutputAnnotator;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.framework.ExternalVariableFactory;
import com.drabenix.xquery.framework.ProcedureManager;
import com.drabenix.xquery.framework.stored.ProcedureDescriptor;
import com.drabenix.xquery.framework.stored.StoredProcedure;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.internal.BaseContext;
import com.drabenix.xquery.internal.LocalBufferAllocator;
import com.drabenix.xquery.internal.XQueryBufferAllocator;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSource;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.optimizer.OptimizationRecord;
import com.drabenix.xquery.options.TimeZoneOption;
import com.drabenix.xquery.streaming.ParserProvider;
import com.drabenix.xquery.streaming.StreamDescriptor;
import com.drabenix.xquery.streaming.UserStreamDescriptor;
import com.drabenix.xquery.streaming.XMLInputSequence;

import java.io.IOException;
import java.io.InputStream;

public final class DynamicContext extends BaseContext {

    private XSDateTime m_currentDateTime;
    private long m_currentDateTimeInstant;
    private ExternalVariables m_externalVariables;
    private boolean m_forceExceptions;
    private OutputAnnotator m_outputAnnotator;
    private boolean m_isInCleanup;
    private boolean m_dynamicError = false;
    private PrefixMapping m_inScopeNamespaces;
    protected CharArrayReference m_statement;

    // For detecting infinite function recursion
    private Stack<String> m_functionCallStack = new Stack<String>();
    private int m_maxFunctionCallStackDepth = 0;  // uninitialized

    /**
     * The global variables pertaining to this DynamicContext.
     */
    private GlobalVariables m_globalVariables = new GlobalVariables();

    /**
     * The cancellation request that may have been issued when the compiled
     * program was running in another thread.
     */
    private CancellationRequest m_cancellationRequest;

    /**
     * If an error of a given priority level or lower is logged, then it is to
     * be thrown as an exception.  If the value is null, this has not yet been
     * initialized.
     */
    private Integer m_priorityAtWhichToThrow;

    /**
     * For maintaining information that the debugger needs.
     */
    private Breakpoints m_breakpoints;

    /**
     * This stack is to track the exceptions currently being processed.
     */
    private Stack<TLException> m_exceptionStack;

    /**
     * Cached user input sources, keyed by stream number.
     */
    private IntObjectMap<InputSource> m_userStreamSources;

    /**
     * This stack and the ThreadLocal that uses it allow for one DynamicContext
     * per thread.
     */
    private static InheritableThreadLocal<DynamicContextStack> threadLocal =
        new InheritableThreadLocal<DynamicContextStack>() {
    		// The stack is created per thread on first access and copied from the parent for
    		// threads started by a thread that already has one.
    		@Override
    		protected synchronized DynamicContextStack initialValue() {
    			return new DynamicContextStack();
    		}

			@Override
			protected DynamicContextStack childValue(DynamicContextStack parentValue) {
				return new DynamicContextStack(parentValue);
			}
        };

    /**
     * Returns the in-scope namespaces of this context.
     */
    @Override
    public PrefixMapping getPrefixMapping()
    {
    	return m_inScopeNamespaces;
    }



    /**
     * Provides access to the query-local and module-local BufferAllocator.
     */
    @Override
    public BufferAllocator getBufferAllocator() {
    	return m_localBufferAllocator;
    }


    /**
     * Each query gets its own partition of the buffer allocator.
     */
    protected LocalBufferAllocator m_localBufferAllocator;


    /* ============================================================
     *  Static getters and creation methods.
     * ============================================================
     */


    private DynamicContext(){}


    @Override
    public final Queriable getQueriable(CharArrayReference uri) throws TLException
    {
    	assert uri != null: "DynamicContext::getQueriable(): uri is null.";

        /*
         * If <uri> has no colon after its first character, it needs to be
         * resolved against the statically known base URI.
         *
         * If the static base URI is null or empty, we cannot resolve the URI
         * and an error must be reported.
         */
        CharArrayReference resolved = uri;

        int index = uri.indexOf(':');
        CharArrayReference baseURI = getBaseURI();
        // An index of 0 (leading colon) or -1 (no colon) both mean the URI has no scheme and must
        // be resolved; "a:b" with a colon at index 1 or later is taken as absolute.
        if (index <= 0)
        {
            if (baseURI != null)
            {
                if (baseURI.length() == 0)
                {
                    // error() may return instead of throwing, depending on the reporting level; in
                    // that case the unresolved uri is passed on below.
                    error(QueryException.relativeUriReference(uri.toString()));
                }
                else
                {
                    UnsyncStringBuffer ucsb = new UnsyncStringBuffer(uri.length() + baseURI.length());
                    ucsb.append(baseURI);
                    // A slash is inserted only when the base lacks a trailing one, e.g. base
                    // "db/x" and uri "y" give "db/x/y", and base "db/x/" gives the same.
                    if (baseURI.charAt(baseURI.length() - 1) != '/')
                    {
                        ucsb.append('/');
                    }
                    ucsb.append(uri);
                    resolved = ucsb;
                }
            }
            else
            {
               error(QueryException.relativeUriReference(uri.toString()));
            }
        }
        assert m_executionContext != null: "DynamicContext::getQueriable(): m_executionContext is null.";
        return m_executionContext.getQueriable(this, resolved);
    }


    public final Queriable getImplicitContext()
    {
    	return  m_queryContext.getImplicitContext(this);
    }

    public final CharArrayReference getOption(final int option)
    {
    	return getOption(XQueryOptions.OPTIONS_TABLE.get(option));
    }


    public final void setOption(final int option, final CharArrayReference value) throws TLException
    {
    	setOption(XQueryOptions.OPTIONS_TABLE.get(option), value);
    }

    /**
     * Every enterTry must be paired with exitTry or exitCatch; exitTry pops the exception stack,
     * so the matching catch path must keep the stack depth balanced.
     */
    public final void enterTry()
    {
        // Inside a try, errors are thrown rather than only logged.
        m_forceExceptions = true;
        // The stack is created lazily and then reused across nested tries; an empty entry is
        // pushed for this try and popped by exitTry.
        if (m_exceptionStack == null)
        {
        	m_exceptionStack = new Stack<TLException>();
        }
        m_exceptionStack.push(null);
    }

    public final void exitTry()
    {
    	m_exceptionStack.pop();
    	// Exceptions stay forced while any enclosing try is still open; leaving the outermost one
    	// restores logging-only behaviour.
    	m_forceExceptions = !m_exceptionStack.isEmpty();
    }

    /**
     * Replaces the top entry for the current try with the caught exception, so the getError*
     * accessors read the exception of the innermost catch.
     */
    public final void enterCatch(TLException exception)
    {
    	m_exceptionStack.pop();
    	m_exceptionStack.push(exception);
    }

    public final void exitCatch()
    {
    	exitTry();
    }

    public final XSString getErrorCode(XSString dest)
    {
        assert m_exceptionStack != null && !m_exceptionStack.isEmpty() && m_exceptionStack.peek() != null :
        	"Should only be called inside of an XQuery catch." ;
    	dest.attach(m_exceptionStack.peek().getExternalCode());
    	return dest;
    }

    public final XSString getErrorDescription(XSString dest)
    {
        assert m_exceptionStack != null && !m_exceptionStack.isEmpty() && m_exceptionStack.peek() != null :
        	"Should only be called inside of an XQuery catch." ;
    	dest.attach(m_exceptionStack.peek().getLocalizedMessage());
        return dest;
    }

    public final XSString getErrorValue(XSString dest)
    {
        assert m_exceptionStack != null && !m_exceptionStack.isEmpty() && m_exceptionStack.peek() != null :
        	"Should only be called inside of an XQuery catch." ;
    	dest.attach(m_exceptionStack.peek().getCode());
    	return dest;
    }

    public final QueriableReference getQueriableReference(final int index)
    {
    	return m_queryEnvironment.getQueriable(index);
    }

    public final QueryContext getQueryContext()
    {
    	return m_queryContext;
    }

    /**
     * Switches cleanup mode on or off. While in cleanup mode, logged messages
     * are passed to the query context but never reported as to be thrown.
     */
    public final void enableCleanupMode(final boolean isInCleanup)
    {
    	m_isInCleanup = isInCleanup;
    }

    public final OutputAnnotator getOutputAnnotator()
    {
        if (m_outputAnnotator == null) {
            m_outputAnnotator = new OutputAnnotator(this);
        }
        return m_outputAnnotator;
    }


    /**
     * Calls to stored procedures mimic user defined functions, except that
     * they are in the stored procedure namespace.  If <b>QNAME</b> is in that
     * namespace and a matching procedure is known, the procedure is returned;
     * otherwise the <b>QNAME</b> is resolved to a user-defined function or one
     * of the internal implementations of the W3C functions.
     * @param name  The <b>QNAME</b> of the function being called.
     * @param isInternal passed on to the function lookup.
     * @return The stored procedure or function found for <b>QNAME</b>.
     * @throws TLException
     */
    public final FunctionDescriptor getFunctionDescriptor(final QName name, final boolean isInternal)
    throws TLException
    {
    	ProcedureDescriptor pd  = null;
        if (name.getNamespaceURI().equals(Namespaces.TLSP_URI)) {
            pd = m_queryEnvironment.getProcedureDescriptor(name);
        }
        return (pd == null)
            ? m_queryEnvironment.getFunctionDescriptor(this, name, isInternal)
            : pd;
    }

    public final boolean forceExceptions(boolean forceExceptions)
    {
        final boolean previous = m_forceExceptions;
        m_forceExceptions = forceExceptions;
        return previous;
    }

    public final void beginFunction(String funcName) throws TLException {
        // Always keep track of the stack
        m_functionCallStack.push(funcName);

        // Do we have a valid depth?
        if (m_maxFunctionCallStackDepth == 0) {
            m_maxFunctionCallStackDepth =
                Integer.parseInt(getOption(XQueryOptions.MAX_FUNCTION_CALL_DEPTH).toString());
        }

        // The name is pushed before the check, so the call that exceeds the limit is still on the
        // stack and exitFunction must not be expected for it to be balanced; e.g. with a limit of
        // 100, the 101st nested call throws.
        if (m_functionCallStack.getSize() > m_maxFunctionCallStackDepth) {
            throw DynamicException.infiniteRecursiveFunctionCall(funcName);
        }
    }

    public final void exitFunction(String funcName) {
        assert !m_functionCallStack.isEmpty() :
            "Expected to have a value in the function call stack";
        // Calls must be strictly nested; the popped name is compared only under assertions.
        String topName = m_functionCallStack.pop();
        assert funcName.equals(topName) :
            "Unexpected function on top of function call stack";
    }

    /**
     * @return <code>true</code> iff the current thread has already had
     *         <code>create()</code> invoked on this DynamicContext but not
     *         <code>tearDown()</code> yet.
     */
    public static boolean isInitialized(){
    	return threadLocal.get().getSize() != 0;
    }

    /**
     * Instantiates a DynamicContext for the current thread and pushes it on
     * the thread's context stack.
     * @param statement
     * @param queryContext
     * @param queryEnvironment
     * @param optimizationRecord
     * @return The DynamicContext as initialized
     */
    public static DynamicContext create(CharArrayReference statement,
    									QueryContext queryContext,
    									QueryEnvironment queryEnvironment,
    									OptimizationRecord optimizationRecord)
    {
    	assert(queryEnvironment != null);

    	// Each thread keeps a stack of contexts; nested create() calls push a new context and
    	// tearDown() pops one, so calls must be paired.
    	final DynamicContextStack stack = threadLocal.get();
        final DynamicContext dynamicContext = new DynamicContext();
        // The context is made current before establish() runs, so code reached during setup sees
        // this context.
        Context.setContext(dynamicContext);
        dynamicContext.m_queryEnvironment = queryEnvironment;
        dynamicContext.establish(queryContext);
        dynamicContext.m_inScopeNamespaces = queryEnvironment.getInScopeNamespaces().copy();
        if (null != dynamicContext.m_currentDateTime)
        {
        	dynamicContext.m_currentDateTime.makeEmpty();
        }
        dynamicContext.m_statement = statement;
        dynamicContext.setOptimizationRecord(optimizationRecord);

        // Each query gets its own partition of the buffer allocator
        // only if it is a top level thread.
        dynamicContext.m_localBufferAllocator = stack.isEmpty() ?
        		new LocalBufferAllocator(queryEnvironment.getXQueryBufferAllocator()) : stack.peek().m_localBufferAllocator;

        stack.push(dynamicContext);

        return dynamicContext;
    }

    /**
     * Instantiates a DynamicContext for the current thread and pushes it on
     * the thread's context stack, using the given buffer allocator for a top
     * level context.
     * @param queryContext The QueryContext to use.
     * @param queryEnvironment The QueryEnvironment to use.
     * @param iterAllocator The allocator to partition for a top level context.
     */
    public static void create(final QueryContext queryContext,
    						  final QueryEnvironment queryEnvironment,
                              final XQueryBufferAllocator iterAllocator)
    {
    	assert(queryEnvironment != null): "DynamicContext::create(): queryEnvironment is null.";

    	final DynamicContextStack stack = threadLocal.get();
    	final DynamicContext dynamicContext = new DynamicContext();
    	dynamicContext.m_queryEnvironment = queryEnvironment;
    	dynamicContext.establish(queryContext);
        dynamicContext.m_inScopeNamespaces = queryEnvironment.getInScopeNamespaces().copy();
        if (null != dynamicContext.m_currentDateTime)
        {
        	dynamicContext.m_currentDateTime.makeEmpty();
        }
    	Context.setContext(dynamicContext);

        // Each query gets its own partition of the buffer allocator
        // only if it is a top level thread.
        dynamicContext.m_localBufferAllocator = stack.isEmpty() ?
        		new LocalBufferAllocator(iterAllocator) : stack.peek().m_localBufferAllocator;

        stack.push(dynamicContext);
    }


    /**
     * Call this method from a finally block to destroy all resources
     * associated with the current thread
     */
    public static void tearDown() {
    	// Calling tearDown without a matching create does nothing.
    	if (isInitialized()) {
    		final DynamicContextStack stack = threadLocal.get();
            final DynamicContext dynamicContext = stack.pop();
            final ExternalVariables externalVariables = dynamicContext.m_externalVariables;
            if (externalVariables != null) {
            	externalVariables.release();
            }

            // Cleanup of the shared allocator happens only when the popped context was the last on
            // the stack, passing whether a dynamic error occurred.
            if (stack.isEmpty()) {
               // We are back at the top level
               dynamicContext.m_localBufferAllocator.cleanUp(dynamicContext.isError());
            }

            // The current context becomes the outer context, or is cleared when none remains.
            Context.setContext(stack.isEmpty() ? null : stack.peek());
            dynamicContext.m_globalVariables.tearDown();
    	}
    }


    public void cancel(CancellationRequest request)
    {
        m_cancellationRequest = request;
    }


    /**
     * Delegates to the request, which decides whether to interrupt; with no request set this does
     * nothing.
     */
    public void checkCancelled()
    {
        if (m_cancellationRequest != null) {
            m_cancellationRequest.doCancelRequest();
        }
    }

    public final boolean isCancelled()
    {
        return (m_cancellationRequest != null);
    }

    /**
     * Passes the specified message to the query context's log. Messages that
     * are to be thrown, and errors, get the current execution stack attached
     * if they have none yet.
     *
     * @param level the priority of the message
     * @param exception an instance of TLException
     * @return <code>false</code> in cleanup mode; otherwise <code>true</code>
     *         if exceptions are forced and the level is to be thrown, else the
     *         result of logging the message
     */
     @Override
     public boolean addMessage(int level, TLMessageEnabled exception) {
        checkAndInitializeErrorPriorityLevel();

        // Levels are ordered so that a lower number is more severe; a message is to be thrown when
        // its level is at or below the configured threshold, e.g. with the default threshold 2,
        // levels 1 and 2 throw and 3 does not.
        boolean throwIt = (level <= m_priorityAtWhichToThrow.intValue());

        // Level 2 messages always get an execution stack attached, even when the threshold is 1
        // and they will not be thrown, so errors logged without halting still carry their
        // location.
        if (throwIt || (level == 2))
        {
            TLException tlexc = (TLException)exception;

            // Store a stack trace for debug purposes, if we don't have one
            // already
            ExecutionStack exeStack = getExecutionStack();
            if (exeStack != null && !tlexc.hasStackTrace())
            {
                tlexc.setStackTrace(exeStack);
            }
        }

        // In cleanup mode the message is still logged but the caller is never told to throw, so
        // cleanup code cannot be interrupted by its own messages.
        if (m_isInCleanup) {
        	m_queryContext.log(level, exception);
        	return false;
        } else {
            // Short-circuit matters: when exceptions are forced and the level is to be thrown, the
            // query context's log is never called and the caller is told to throw.
            return (m_forceExceptions && throwIt) || m_queryContext.log(level, exception);
        }
    }


    /**
     * Gets an instance of DynamicContext associated with this thread.
     * @return a DynamicContext or null if one doesn't exist for this
     *         thread.
     */
    public static DynamicContext getInstance(){
    	final DynamicContextStack stack = threadLocal.get();
    	// Returns null rather than failing when no context has been created on this thread.
    	return stack != null && stack.getSize() > 0
    			? stack.peek() : null;
    }


    /**
     * Logs the string.
     *
     * @param priority the priority of the message
     * @param message  the message to log
     * @exception      TLException  thrown when the query context does not
     *                              accept the message.
     */
    public final void log(final int priority, final String message) throws TLException
    {
    	if (!m_queryContext.log(priority, message))
    	{
    		throw StaticException.genericError(message);
    	}

    }


    /**
     * Logs the CharArrayReference.
     *
     * @param priority the priority of the message
     * @param message  the message to log
     * @exception      TLException  thrown when the query context does not
     *                              accept the message.
     */
    public final void log(final int priority, final CharArrayReference message) throws TLException
    {
    	if (!m_queryContext.log(priority, message))
    	{
    		throw StaticException.genericError(message.toString());
    	}

    }


    public final QName getQName(final int table_entry)
    {
    	assert m_queryEnvironment != null: "DynamicContext::getQName(): m_queryEnvironment is null.";
    	assert m_queryEnvironment.getQNameTable() != null: "DynamicContext::getQName(): m_queryEnvironment.getQNameTable() is null.";
    	return m_queryEnvironment.getQNameTable().get(table_entry);
    }


    public final QName getQName(final String namespaceURI, final String localName)
    {
    	assert m_queryEnvironment != null: "DynamicContext::getQName(): m_queryEnvironment is null.";
    	assert m_queryEnvironment.getQNameTable() != null: "DynamicContext::getQName(): m_queryEnvironment.getQNameTable() is null.";
    	return m_queryEnvironment.getQNameTable().get(namespaceURI, localName);
    }



    @Override
    public final XSDate getCurrentDate(final XSDate xsDate)
    {
    	ensureCurrentDateTimeLoaded();
    	try {
			xsDate.castFrom(m_currentDateTime);
		} catch (TLException e) {
			// The cast from a loaded date-time is not expected to fail; without assertions the
			// target is returned as it was.
			assert (false);
		}
		return xsDate;
    }

	@Override
	public final XSTime getCurrentTime(final XSTime xsTime) {
		ensureCurrentDateTimeLoaded();
		try {
			xsTime.castFrom(m_currentDateTime);
		} catch (TLException e) {
			assert (false);
		}
		return xsTime;
	}

	@Override
	public final XSDateTime getCurrentDateTime(final XSDateTime xsDateTime) {
		ensureCurrentDateTimeLoaded();
		try {
			xsDateTime.castFrom(m_currentDateTime);
		} catch (TLException e) {
			assert (false);
		}
		return xsDateTime;
	}

	@Override
	public final XSDayTimeDuration getCurrentTimezone(final XSDayTimeDuration offset) {
		try {
			TimeZoneOption.validateValueAndGet( this, offset,
					getOption(XQueryOptions.IMPLICIT_TIMEZONE));
		} catch (TLException e) {
			// A bad option is logged and the system default timezone is used instead.
			getSystemLog().error("Failed to fetch implicit-timezone option.", e);
		}

		// Only set a value if the option hasn't.
		if (offset.isEmpty()) {
			ensureCurrentDateTimeLoaded();
			offset.attachLong(java.util.TimeZone.getDefault()
					.getOffset(m_currentDateTimeInstant)/1000);
		}

		return offset;
	}


    @Override
    public final int getUserStreamCount() throws TLException {
        assert m_queryEnvironment != null;
        assert m_queryContext != null;
        try {
            return m_queryContext.getStreamCount();
        } catch (IOException ioe) {
            fatal(QueryException.queryContextError(ioe));
            return 0;
        }
    }


	@Override
	public final InputStream getUserStream(final int arg) throws IOException {
        assert m_queryEnvironment != null;
        assert m_queryContext != null;
		// Sources are cached by the one-based stream number passed in; the query context is asked
		// with the zero-based index arg - 1.
		if (m_userStreamSources == null) {
			m_userStreamSources = new IntObjectMap<InputSource>();
		}
        InputSource source = m_userStreamSources.get(arg);
        if (source == null) {
        	// Try getting the stream and caching it.
        	m_userStreamSources.put(
        			arg,
        			source = m_queryContext.getStream(arg - 1));
        }

        // Descriptor failures are rethrown as an IOException subtype to fit this method's
        // signature.
        if (source.isStreamDescriptor()) {
        	try {
				return source.asStreamDescriptor().getStream(this);
			} catch (TLException e) {
				throw new TLIOException(e);
			}
        }
		return source.asInputStream();
	}


    /*
     * The following methods must be public in order to be accessible from
     * codegen'd queries.
     */

    public final InputSequence getUserStream(XSInteger arg, XSString ct)
    throws TLException
    {
        assert m_queryEnvironment != null;
        assert m_queryContext != null;
        assert (arg != null);
        // The argument is one-based, like getUserStream(int); 1 asks for the query context's
        // stream 0.
        int argValue = arg.getIntegerValue();

        InputSequence value = EmptySequence.getInstance();
        try
        {
        	InputSource source = m_queryContext.getStream(argValue - 1);
        	if (source.isInputStream()) {
        		StreamDescriptor sd = getXQueryEngine()
						.getInternalContext()
						.getProtocolHandler(UserStreamDescriptor.PROTOCOL)
						.getStreamDescriptor(this, arg);
                // A null, empty or text/xml content type uses the default XML parser; any other
                // type selects a parser by content type.
                if ((ct != null) &&
                    !ct.isEmpty() &&
                    !ct.equals(ContentType.TEXT_XML))
                {

                    value = new XMLInputSequence(this, getVirtualDefinition(),
                        new ParserProvider(ct, sd, getParserFactory(ct)), sd, ct);
                } else {
                    value = new XMLInputSequence(this, getVirtualDefinition(), sd);
                }
        	} else if (source.isStreamDescriptor()) {
        		StreamDescriptor sd = source.asStreamDescriptor();
                if ((ct != null) &&
                    !ct.isEmpty() &&
                    !ct.equals(ContentType.TEXT_XML))
                {
                    value = new XMLInputSequence(this, getVirtualDefinition(),
                        new ParserProvider(ct, sd, getParserFactory(ct)), sd, ct);
                } else {
                    value = new XMLInputSequence(this, getVirtualDefinition(), sd);
                }
        	} else {
        		value = source.asInputSequence();
        	}
        } catch (IOException ioe) {
            // If error() returns instead of throwing, the empty sequence is returned.
            error(QueryIOException.streamError(ioe));
        }
        return value;
    }


    /** Looks in the dynamic variable table for the binding to the QName
     *  stored at the given QName table entry.
     *
     * @param table_entry An index into the QName table.
     * @return the bound external variable, or null after reporting a fatal
     *         error if the variable is not bound.
     */
    public final ExternalVariableFactory.ExternalVariableImpl getDynamicBinding(final int table_entry)
    throws TLException
    {
    	assert m_queryEnvironment != null: "DynamicContext::getDynamicBinding(): m_queryEnvironment is null.";
    	assert m_queryEnvironment.getQNameTable() != null: "DynamicContext::getDynamicBinding(): QNameTable is null.";

    	final QName qName = m_queryEnvironment.getQNameTable().get(table_entry);

    	if (m_externalVariables != null) {
    		final ExternalVariableFactory.ExternalVariableImpl value = (ExternalVariableFactory.ExternalVariableImpl)m_externalVariables.get(qName);
    		if (null != value) {
    			return value;
    		}
    	}

    	// Returns null only when fatal() does not throw; callers must not rely on a non-null
    	// result.
    	fatal(DynamicException.dynamicVariableNotBound(qName.toString()));
    	return null;
    }


    @Override
    public final CharArrayReference getOption(final QName qName)
    {
    	CharArrayReference opt = getQueryContext().getOption(qName);
    	// Query-context options take precedence over execution-context options.
    	if (opt == null) {
    		opt = m_queryEnvironment.getExecutionContext().getOption(qName);
    	}

    	return opt;
    }

    public boolean isError()
    {
    	return m_dynamicError;
    }

    public void setError(boolean isError)
    {
    	m_dynamicError = isError;
    }

    public final DynamicQueriable getDynamicQueriable(final int table_entry)
    {
    	return ((DynamicQueriable)m_queryEnvironment.getQueriable(table_entry).getQueriable()).newInstance(this);
    }

    public ProcedureDescriptor getProcedureDescriptor(final int table_entry)
    {
    	return m_queryEnvironment.getProcedureDescriptor(table_entry);
    }

    public ProcedureManager getProcedureManager() throws TLException
    {
    	return m_executionContext.getProcedureManager();
    }

    public StoredProcedure getStoredProcedure(CharArrayReference name)
    throws TLException
    {
    	return m_queryEnvironment.getStoredProcedure(name);
    }

    public final Queriable lookupQueriable(TypedValue uri) throws TLException
    {
    	assert uri != null: "DynamicContext::lookupQueriable(): uri is null.";
    	// An empty URI yields null rather than an error.
    	if (uri.isEmpty()) {
    		return null;
    	}
    	URI u = new URI(this, getBaseURI(), uri);
    	return m_executionContext.getQueriable(this, u.getURI());
    }

    public final GenericSchemaDefinition getVirtualDefinition()
    {
    	return (GenericSchemaDefinition) getVirtualQueriable().getSchemaDefinition();
    }

    public final void load(ExternalVariables externalVariables) throws TLException
    {
        // Perform the dynamic binding
        m_externalVariables = (externalVariables != null)
            ? externalVariables.load(this, getQueryContext())
            : null;
    }

    public final Breakpoints getBreakpoints(){
    	return m_breakpoints;
    }

    public final void setBreakpoints(Breakpoints breakpoints){
    	m_breakpoints = breakpoints;
    }

    @Override
    public CharArrayReference resolve(CharArrayReference prefix)
    throws TLException
    {
    	if (prefix == null) return null;
    	CharArrayReference resolved =
    		m_queryEnvironment.getInScopeNamespaces().get(prefix, Integer.MAX_VALUE);

    	if (resolved == null) {
    		error(DynamicException.noNamespaceFoundForPrefix(
    				prefix.toString()));
    	}

    	// May return null when error() does not throw for an unknown prefix.
    	return resolved;
    }



	public GlobalVariables getGlobalVariables() {
		return m_globalVariables;
	}

	private void ensureCurrentDateTimeLoaded() {
		// The date-time is captured once per context and reused, so current date, time and
		// date-time stay consistent for the whole query.
		if (m_currentDateTime == null) {
			m_currentDateTime = new XSDateTime();
			m_currentDateTime.makeEmpty();
		}

		if (m_currentDateTime.isEmpty()) {
			m_currentDateTimeInstant = System.currentTimeMillis();
			m_currentDateTime.attach(m_currentDateTimeInstant,
					java.util.TimeZone.getDefault().getRawOffset()/60000);
			m_currentDateTime.ensureParsed();
		}
	}


    private void checkAndInitializeErrorPriorityLevel()
    {
        if (m_priorityAtWhichToThrow == null)
        {
            // Default threshold is 2 when the option is absent or holds an unrecognised value; the
            // result is cached, so a later change to the option has no effect on this context.
            int priorityAtWhichToThrow = 2;

            CharArrayReference optionValue = getOption(XQueryOptions.ERROR_REPORTING_LEVEL);
            if (optionValue != null)
            {
                if (optionValue.equals(XQueryOptions.HALT_ON_FATAL_ONLY))
                {
                    priorityAtWhichToThrow = 1;
                }
                else if (optionValue.equals(XQueryOptions.HALT_ON_WARNINGS))
                {
                    priorityAtWhichToThrow = 4;
                }
                else if (optionValue.equals(XQueryOptions.DO_NOT_HALT))
                {
                    // Levels start at 1, so with 0 no level satisfies level <= threshold and no
                    // message counts as to be thrown.
                    priorityAtWhichToThrow = 0;
                }
            }
            m_priorityAtWhichToThrow = new Integer(priorityAtWhichToThrow);
        }
    }

    // For use by the Class Factory
    public final static ClassInfo CLASS = new ClassInfo(DynamicContext.class);

    public final static MethodInfo GET_USER_STREAM = new MethodInfo(CLASS,"getUserStream",
         new Class[] { XSInteger.class, XSString.class }, InputSequence.class);

    public final static MethodInfo GET_DYNAMIC_BINDING = new MethodInfo(CLASS,"getDynamicBinding",
        int.class, ExternalVariableFactory.ExternalVariableImpl.class);

    public final static MethodInfo LOOKUP_QUERIABLE = new MethodInfo(CLASS,"lookupQueriable",
        TypedValue.class, Queriable.class);

    public final static MethodInfo GET_DYNAMIC_QUERIABLE = new MethodInfo(CLASS,"getDynamicQueriable",
    	int.class, DynamicQueriable.class);

    public final static MethodInfo GET_QNAME = new MethodInfo(CLASS,"getQName", int.class, QName.class);

    public final static MethodInfo GET_QNAME_USING_STRINGS = new MethodInfo(CLASS,"getQName", new Class[]{String.class, String.class}, QName.class);

    public final static MethodInfo GET_VIRTUAL_DEFINITION = new MethodInfo(CLASS, "getVirtualDefinition", GenericSchemaDefinition.class);

    public final static MethodInfo ENABLE_CLEANUP_MODE = new MethodInfo(CLASS,"enableCleanupMode", boolean.class, void.class);

    public final static MethodInfo GET_QUERY_CONTEXT = new MethodInfo(CLASS,"getQueryContext", QueryContext.class);

    public final static MethodInfo GET_GLOBAL_VARIABLES = new MethodInfo(CLASS, "getGlobalVariables", GlobalVariables.class);

    public final static MethodInfo BEGIN_FUNCTION = new MethodInfo(CLASS, "beginFunction", String.class, void.class);

    public final static MethodInfo GET_OPTION = new MethodInfo(CLASS, "getOption", int.class, CharArrayReference.class);

    public final static MethodInfo SET_OPTION = new MethodInfo(CLASS, "setOption", new Class[] { int.class, CharArrayReference.class }, void.class);

    public final static MethodInfo EXIT_FUNCTION = new MethodInfo(CLASS, "exitFunction", String.class, void.class);

    public final static MethodInfo CHECK_CANCELLED = new MethodInfo(CLASS,"checkCancelled",void.class);

    public final static MethodInfo GET_IMPLICIT_CONTEXT = new MethodInfo(CLASS,"getImplicitContext", Queriable.class);
}
