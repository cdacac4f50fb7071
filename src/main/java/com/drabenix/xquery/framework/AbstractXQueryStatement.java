package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.util.CancellationRequest;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.ExecutionStack;
import com.drabenix.util.ExecutionUnit;
import com.drabenix.util.Stack;
import com.drabenix.util.exception.ChainableException;
import com.drabenix.util.log.Log;
import com.drabenix.util.scheduler.Scheduler;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.facets.simple.XSDBoolean;
import com.drabenix.validation.facets.simple.XSDInt;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.PrefixMapping;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.ExternalVariable;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryMetaData;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.XQueryStatement;
import com.drabenix.xquery.XQueryVersion;
import com.drabenix.xquery.codegen.CodeListing;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.FunctionDefinition;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.compile.prolog.PrologVariable;
import com.drabenix.xquery.compile.prolog.VariableDefinition;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.dynamic.ExternalVariables;
import com.drabenix.xquery.dynamic.QueryProgram;
import com.drabenix.xquery.framework.constraint.Constraint;
import com.drabenix.xquery.io.QueryTerminatedException;
import com.drabenix.xquery.io.TraceOutputSequence;
import com.drabenix.xquery.language.LanguageParser;
import com.drabenix.xquery.optimizer.OptimizationRecord;
import com.drabenix.xquery.optimizer.Optimizer;
import com.drabenix.xquery.optimizer.record.ClientOptimizationRecord;
import com.drabenix.xquery.optimizer.record.DefaultOptimizationRecord;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.UDFExecutionPlan;
import com.drabenix.xquery.plan.physical.EndTextNode;
import com.drabenix.xquery.xslt.TransformationSequence;

import java.util.Iterator;

public abstract class AbstractXQueryStatement implements XQueryStatement {
    private XQueryMetaData m_xqueryMetaData;

    /**
     * The query environment for this query.
     */
    protected QueryEnvironment m_queryEnvironment;

    /**
     * The unique id for this query.
     */
    protected CharArrayReference m_uniqueId;

    /**
     * The full XQuery to be executed.
     */
    protected CharArrayReference m_statement;

    /**
     * The state of the query.  This indicates if the query is initialized,
     * prepared or closed.
     * @see #INITIALIZED
     * @see #PREPARED
     * @see #CLOSED
     */
    protected int m_state;

    /**
     * The number of times execute has been called on this Statement
     */
    protected int m_executionCount;

    /**
     * Represent the different work this engine performs.
     * Level 2 - compile in-scope schemas and type the query (prepare)
     * Level 3 - build execution plans (prepare)
     * Level 4 - optimize the execution plans (prepare)
     * Level 5 - generate bytecode instance (prepare)
     * Level 6 - Perform actions on bytecode (execute)
     */
    protected int m_executionLevel;

    /**
     * The <code>QueryProgram</code> which represents a compiled, ready to run
     * query.
     */
    protected QueryProgram m_queryProgram;

    /**
     * The number of static errors encountered in the last call to prepare.
     */
    protected int m_staticErrors;

    /**
     * The number of dynamic errors encountered in the last call to execute.
     */
    protected int m_dynamicErrors;

    /**
     * The bytecode generated for this query.
     */
    protected byte[] m_byteCode;

    /**
     * The list of the external variables defined in the query. This list is derived from the
     * compiled query so it is only available after the statement has been prepared.
     */
    protected ExternalVariables m_externalVariables;

    /**
     * The list of external variable types. This is created at requests by calling
     * {@link #getExternalVariableTypes()}
     */
    protected SequenceType[] m_externalVariableTypes;

    /**
     * The return type of the statement.
     */
    protected SequenceType m_returnType;

    /**
     * The optimization record
     */
    protected OptimizationRecord m_optimizationRecord;

    /**
     * Determine whether timing execution is being reported.
     */
    protected boolean m_isTimed;

    /**
     * synchronization object used for recompile when executing.
     */
    protected final Object m_recompileSynchro;

    /**
     * This query is initialized.
     */
    protected static final short INITIALIZED = 0;

    /**
     * This query is has been prepared and may be executed.
     */
    protected static final short PREPARED = 1;

    /**
     * This query has been closed.
     */
    protected static final short CLOSED = 2;

    /**
     * Preparsing character array for extracting XQuery version information.
     * @see #VERSION
     */
    private static final char[] XQUERY = {'x', 'q', 'u', 'e', 'r', 'y'};

    /**
     * Preparsing character array for extracting XQuery version information.
     * @see #XQUERY
     */
    private static final char[] VERSION = {'v', 'e', 'r', 's', 'i', 'o', 'n'};

    private static final ExternalVariable[] NO_EXTERNALS = new ExternalVariable[0];

    /**
     * This is the only constructor.
     * @param xqueryEngine The {@link XQueryEngine} providing the runtime information for the query.
     * @param uniqueId The unique id for the query.
     * @param statement The full XQuery to be compiled.
     */
    public AbstractXQueryStatement(XQueryEngine xqueryEngine, CharArrayReference uniqueId, CharArrayReference statement) {
        assert xqueryEngine != null : "AbstractXQueryStatement(): xqueryEngine is null.";
        assert uniqueId != null : "AbstractXQueryStatement(): uniqueId is null.";
        m_queryEnvironment = new QueryEnvironment(XQueryVersion.DEFAULT, xqueryEngine, this, xqueryEngine.getExecutionContext(), new QNameTable(), new PrefixMapping(), BasicTypes.getInstance());
        m_uniqueId = uniqueId;
        m_statement = statement;
        m_recompileSynchro = new Object();
        m_state = INITIALIZED;
        m_executionCount = 0;
        // Level 6 runs every stage, from schema compilation through execution.
        m_executionLevel = 6;
        m_queryProgram = null;
        m_staticErrors = 0;
        m_dynamicErrors = 0;
        m_optimizationRecord = DefaultOptimizationRecord.getInstance();
    }

    public boolean is(CharArrayReference name, CharArrayReference uri)
    {
        return false;
    }

    /**
     * Returns the types expected for the external variables, where the order of the types is the same
     * order of the variable definitions in the query.
     * @return The list of external variable types.
     */
    public SequenceType[] getExternalVariableTypes() {
        // Types are cached on first request; a call made before prepare caches an empty array that
        // later prepares do not refresh.
        if (m_externalVariableTypes == null) {
            if (m_externalVariables != null) {
                m_externalVariableTypes = m_externalVariables.getTypes();
            } else {
                m_externalVariableTypes = new SequenceType[0];
            }
        }
        return m_externalVariableTypes;
    }

    /**
     * Describes the external variables, return type, in-scope schemas and name table of the query.
     */
    public synchronized XQueryMetaData getMetaData() {
        if (m_xqueryMetaData == null) {
            m_xqueryMetaData =
                new XQueryMetaData() {
                    public final SequenceType getReturnType() {
                        return m_returnType;
                    }

                    public final ValidationDocument getInScopeSchemas() {
                        return m_queryEnvironment.getInScopeSchemas();
                    }

                    public final ExternalVariable[] getExternalVariables() {
                        return (m_externalVariables != null) ? m_externalVariables.getExpected() : NO_EXTERNALS;
                    }

                    public CharArrayReference getXQuery() {
                    	return m_uniqueId;
                    }

                    public final QNameTable getNameTable() {
                    	return m_queryEnvironment.getQNameTable();
                    }
                };

        }
        return m_xqueryMetaData;
    }

    /**
     * Returns the unique identifier associated with this statement.
     * @return The unique identifier.
     */
    public CharArrayReference getUniqueId() {
        return m_uniqueId;
    }

    /**
     * @see #prepare(QueryContext, long)
     */
    public boolean prepare(QueryContext queryContext) throws TLException {
        return prepare(queryContext, 0L);
    }

    /**
     * Compile a query. Provides the same functionality as {@link #prepare(QueryContext)} but allows for the client
     * to configure the query prior to compilation.
     * @param context The QueryContext of the query which is going to be prepared and may be executed.
     * @param flags A flag for additional information used in the compilation. See {@link #maskFlags(long)}.
     * @return true if the query has compiled without static errors, false otherwise.
     */
    public boolean prepare(QueryContext context, long flags) throws TLException {
        assert m_queryEnvironment != null : "AbstractXQueryStatement::execute(): m_queryEnvironment is null.";
        assert m_queryEnvironment.getExecutionContext() != null : "AbstractXQueryStatement::execute(): execution context is null.";

        // Clearing first keeps schemas, prefixes and names from an earlier prepare out of this
        // compilation.
        m_queryEnvironment.clear();

        ExecutionContext fExecutionContext = m_queryEnvironment.getExecutionContext();
        assert fExecutionContext != null : "AbstractXQueryStatement::execute(): executionContext is null.";

        Log fLog = fExecutionContext.getLog();
        assert fLog != null : "AbstractXQueryStatement::execute(): log is null.";

        // The static context is installed per thread and must always be torn down in the finally
        // block, even when parsing or code generation throws.
        StaticContext.create(this, context, m_queryEnvironment);
        StaticContext staticContext = StaticContext.getInstance();
        ExecutionStack stack = context.getExecutionStack();
        // The compilation unit is pushed only when the caller supplies a stack, and it is popped
        // in the same finally block so the stack stays balanced on failure.
        if (stack != null) {
            stack.push(new XQueryCompilationUnit(staticContext, m_statement));
        }
        try {
            staticContext.setQueryClassName(m_uniqueId);

            // The version is read by a light pre-scan before parsing because it selects which
            // parser is built on the next lines.
            XQueryVersion version = XQueryVersion.getVersion(flags, preparseToExtractVersion(m_statement));
            m_queryEnvironment.setXQueryVersion(version);
            LanguageParser xqueryParser = version.newParser(staticContext);
            xqueryParser.initialize();
            Sequence fQuery = (Sequence) xqueryParser.parse(m_statement);
            xqueryParser.destroy();

            // Include in the currently known schemas.  These would be
            // schemas that are included up front for the query.
            if (m_executionLevel >= 2) {
                m_queryEnvironment.compileInScopeSchemas();
                m_queryEnvironment.compileExtensions();
            }

            // External variables are resolved before the static context's list is read just below,
            // so m_externalVariables reflects the bound globals.
            bindExternalVariables();

            // Optimization tracking takes precedence over index-usage tracking when both options
            // are set; with neither set, the previous record is kept.
            if (XSDBoolean.parse(staticContext.getOption(XQueryOptions.TRACK_OPTIMIZATION), false)) {
                m_optimizationRecord = new ClientOptimizationRecord(staticContext);
            } else if (XSDBoolean.parse(staticContext.getOption(XQueryOptions.TRACK_INDEX_USAGE), false)) {
                m_optimizationRecord = new ClientOptimizationRecord(staticContext, "index-usage");
            }
            staticContext.setOptimizationRecord(m_optimizationRecord);
            m_externalVariables = staticContext.getExternalVariables();
            int optimization = getOptimizationLevel(staticContext);

            if (m_executionLevel >= 2) {
                MetaReferenceSet rootSet;
                SchemaDefinition documentSchemaDefinition;

                // A context supplied by the query context wins over the execution context's
                // default; with neither, inlining runs without a root set or document schema.
                Queriable implicitContext = context.getImplicitContext(staticContext);
                if (implicitContext == null) {
                    implicitContext = fExecutionContext.getImplicitContext();
                }
                if (implicitContext != null) {
                    // Determine the document schema definition and meta reference set for typing
                    // decisions
                    documentSchemaDefinition = implicitContext.getSchemaDefinition();
                    rootSet = new MetaReferenceSet(staticContext.register(implicitContext.getURI(), implicitContext)).addRoot();
                } else {
                    documentSchemaDefinition = null;
                    rootSet = null;
                }

                // Decorate the variable bindings
                staticContext.decorateBindings();

                // Functions and global variables are compiled before inlining the main query,
                // because inlining can refer to them.
                prepareUserDefinedFunctions(staticContext);

                // Adjust the context type: a queriable loads documents or nodes
                if (implicitContext != null) {
                    staticContext.swapContextType(ImmutableSequenceType.NODE_STAR);
                } else {
                    staticContext.swapContextType(SequenceType.getEmpty(staticContext));
                }

                // Prepare for inlining by setting the base meta reference set
                fQuery.setBase(rootSet, true, documentSchemaDefinition, new Stack());

                // Actually inline the query
                Sequence inlinedQuery = fQuery.inline(rootSet).simplify();

                m_returnType = inlinedQuery.getSequenceType();

                // Start generating execution plans for the functions
                ExecutionPlan plan = new ExecutionPlan();

                // Plans are built only for an error-free query; with static errors, m_returnType
                // is still set but no program is generated.
                if (m_executionLevel >= 3 && staticContext.getErrorCount() == 0) {
                    UDFExecutionPlan[][] udfPlans =  createUDFExecutionPlans(staticContext, optimization);

                    inlinedQuery.compose(plan, null);
                    // Post processing
                    plan.add(new EndTextNode(true));

                    CharArrayReference generated = staticContext.getOption(XQueryOptions.REPORT_GENERATED);
                    m_isTimed = XSDBoolean.parse(staticContext.getOption(XQueryOptions.REPORT_TIMING), false);
                    if (m_executionLevel >= 4) {
                        if (generated != null) {
                            CodeListing.output(generated, plan, "unoptimized.xml");
                            CodeListing.writeSource(generated, "unoptimized", plan.physicalSteps());
                        }

                        plan = Optimizer.getOptimizer(optimization).optimize(staticContext, m_optimizationRecord, plan);
                    }

                    if (m_executionLevel >= 5) {
                        CharArrayReference className = m_uniqueId;
                        // On recompilation a fresh class name is taken, since the earlier
                        // generated class already uses m_uniqueId, and the old program is released
                        // before it is replaced.
                        if (m_queryProgram != null) {
                            className = m_queryEnvironment.getXQueryEngine().getUniqueId();
                            // Be sure the old QueryProgram is released
                            if (m_queryProgram != null) {
                                m_queryProgram.releaseQuery();
                                m_queryProgram = null;
                            }
                        }

                        XQueryClassInstance instance = codeGenerate(staticContext, className, plan, udfPlans, generated);
                        m_byteCode = instance.getByteCode();
                        m_queryProgram = instantiate(className);
                        m_queryProgram.register(m_queryEnvironment.getQueriables());
                        // If the FORCE_QUERY_RECOMPILE option is set..  then register the handler.
                        if (XQueryOptions.getBooleanOption(staticContext, XQueryOptions.FORCE_QUERY_RECOMPILE, false)) {
                            m_queryProgram.register(AlwaysRecompile.getInstance());
                        }
                    }
                }
            }
            m_staticErrors = staticContext.getErrorCount();
            // The state becomes PREPARED even with static errors; the error count, not the state,
            // is what the return value and execute check.
            m_state = PREPARED;

       
            // Save off the environment to use for future call to execution or preparation
            m_queryEnvironment.seed(StaticContext.getInstance());
        } finally {
            StaticContext.tearDown();
            if (stack != null) {
                stack.pop();
            }
        }
        return (m_staticErrors == 0);
    }

    /**
     * @see #execute(QueryContext, OutputSequence, long)
     */
    public final boolean execute(QueryContext queryContext, OutputSequence outputSequence) throws TLException {
        return execute(queryContext, outputSequence, 0L);
    }

    /**
     * Execute an XQuery with a user provided <code>OutputSequence</code>. If the statement has not been
     * prepared, or needs to be recompiled, it is prepared before execution.
     * @param context The QueryContext of the query which is going to be executed. This may implicitly result in
     * the compilation of a query prior to execution. 
     * @param outputSequence The {@link OutputSequence} destination for the result of the query.
     * @param flags A flag for additional information used in the compilation. See {@link #maskFlags(long)}.
     * @return <code>true</code> if no dynamic errors were recorded, otherwise <code>false</code>.
     */
    public boolean execute(QueryContext context, OutputSequence outputSequence, long flags) throws TLException {
        assert context != null : "AbstractXQueryStatement::execute(): queryContext is null.";
        assert outputSequence != null : "AbstractXQueryStatement::execute(): outputSequence is null.";

        assert m_queryEnvironment != null : "AbstractXQueryStatement::execute(): m_queryEnvironment is null.";
        assert m_queryEnvironment.getExecutionContext() != null : "AbstractXQueryStatement::execute(): execution context is null.";

        ExecutionContext fExecutionContext = m_queryEnvironment.getExecutionContext();
        assert fExecutionContext != null : "AbstractXQueryStatement::execute(): executionContext is null.";

        Log fLog = fExecutionContext.getLog();
        assert fLog != null : "AbstractXQueryStatement::execute(): log is null.";

        boolean dynamicContextCreated = false;
        ExternalVariables fExternalVariables;
        OptimizationRecord fOptimizationRecord;
        QueryProgram queryProgram = null;
        CharArrayReference queryId = null;
        TraceOutputSequence fTrace = null;
        try {
            m_queryEnvironment.populate(context);
            // Below level 6 nothing runs; the result reflects only the dynamic error count
            // recorded so far.
            if (m_executionLevel < 6) {
                return m_dynamicErrors == 0;
            }

            QueryEnvironment queryRuntimeToUse = m_queryEnvironment;
            boolean isTimed;
            int staticErrors;

            // Verification, recompilation and reading of the compiled fields happen under one
            // lock, so a concurrent execution sees a matching program, variables and error count.
            synchronized (m_recompileSynchro) {
                // Paths over the context item are compiled into its queriable's schema definition,
                // so a program compiled over another context queriable is rebuilt for this one.
                Queriable implicitContext = context.getImplicitContext(m_queryEnvironment);
                if ((m_queryProgram == null)  || !m_queryProgram.verify(m_queryEnvironment)
                        || (implicitContext != null && m_queryEnvironment.getQueriableReference(implicitContext.getURI()) == null)) {
                    resetState();
                }

                // When a program already exists, this run uses a copy of the environment, so a
                // running execution of the older program keeps its own environment while prepare
                // rebuilds the shared one.
                if (m_state != PREPARED) {
                    // A query that was compiled before is executed with a copy of the
                    // query environment.
                    if (m_queryProgram != null) {
                        queryRuntimeToUse = m_queryEnvironment.copy();
                    }
                    prepare(context, maskFlags(flags));
                }

                fExternalVariables = m_externalVariables;
                fOptimizationRecord = m_optimizationRecord;
                queryProgram = m_queryProgram;
                isTimed = m_isTimed;
                staticErrors = m_staticErrors;
                if (queryProgram != null) {
                    // The program is referenced while still under the lock, so a concurrent
                    // recompile cannot release it before this execution finishes; the finally
                    // block always dereferences it.
                    queryProgram.reference();
                }
            }
            // Static errors are checked outside the lock, on the values copied inside it.
            if (staticErrors != 0) {
                throw QueryException.executeStaticErrors();
            }

            try {
                DynamicContext dynamicContext = DynamicContext.create(m_statement, context, queryRuntimeToUse, fOptimizationRecord);
                dynamicContextCreated = true;

                dynamicContext.load(fExternalVariables);
                queryRuntimeToUse.verifyAccessRestrictions(dynamicContext);

                CharArrayReference transform = dynamicContext.getOption(XQueryOptions.OUTBOUND_TRANSFORMATION);
                if (transform != null) {
                    outputSequence = new TransformationSequence(dynamicContext, OutputSequenceWrapper.wrap(dynamicContext, outputSequence), transform);
                } else {
                    outputSequence = OutputSequenceWrapper.wrap(dynamicContext, outputSequence);
                }

                //The query error flag is being initially set to true
                dynamicContext.setError(true);

                long start = 0L;
                if (isTimed) {
                    start = System.currentTimeMillis();
                }

                ExecutionStack stack = context.getExecutionStack();
                // A session id is registered only when there is an execution stack; otherwise it
                // is cleared so the finally block does not deregister a session that was never
                // registered.
                queryId = dynamicContext.getOption(XQueryOptions.QUERY_SESSION_ID);
                if (stack != null) {
                    stack.push(getExecutionUnit(dynamicContext));
                    applyQueryTimeout(dynamicContext, stack);
                    if (queryId != null) {
                        QuerySessionManager.register(queryId, context);
                    }
                } else {
                    queryId = null;
                }

                // fTrace is assigned inline, so the finally block completes the trace only if
                // execution was actually reached.
                queryProgram.execute(dynamicContext, outputSequence, fTrace = new TraceOutputSequence(dynamicContext));

                if (stack != null) {
                    stack.pop();
                }

                if (isTimed) {
                    long end = System.currentTimeMillis() - start;
                    String msg = "Execution time: " + end + "ms.";
                    System.err.println();
                    System.err.println(msg);
                    System.err.println();
                    dynamicContext.debug(new ChainableException(" ", msg, null));
                }

                //Overwriting the error flag after the successful execution.
                dynamicContext.setError(false);
            } catch (AssertionError e) {
                fLog.error("Assertion error", e);
            }
        } catch (TLException tlexc) {
            if (fLog.isLoggingEnabledForError()) {
                fLog.error("XQuery [" + m_uniqueId + "] failed.", tlexc);
            }
            ExecutionStack stack = context.getExecutionStack();
            // The execution stack is attached only when the exception does not already carry one,
            // so the innermost stack is kept.
            if (stack != null && !tlexc.hasStackTrace()) {
                tlexc.setStackTrace(stack);
            }
            throw tlexc;
        } catch (QueryTerminatedException qte) {
            // do nothing, ushered out.
        } catch (CancellationRequest.AbortException ae) {
            if (fLog.isLoggingEnabledForInfo()) {
                fLog.info("XQuery [" + m_uniqueId + "] cancelled.");
            }
            throw ae;
        } catch (Constraint uc) {
            if (fLog.isLoggingEnabledForError()) {
                fLog.error("XQuery [" + m_uniqueId + "] failed.", uc.getError());
            }
            throw uc.getError();
        } catch (Throwable thrw) {
            if (fLog.isLoggingEnabledForError()) {
                fLog.error("UncheckedException", thrw);
            }
            throw new TLException(thrw);
        } finally {
            if (queryId != null) {
                QuerySessionManager.deregister(queryId, context);
            }
            if (queryProgram != null) {
                queryProgram.dereference();
            }
            // The output is completed on every path, including failures and the early return for
            // low execution levels.
            outputSequence.setComplete();
            if (dynamicContextCreated) {
                DynamicContext.tearDown();
            }
            if (fTrace != null) {
                fTrace.setComplete();
            }
            // The count grows on every call, including calls that fail or return early.
            m_executionCount++;
        }

        // If the query executed without error, return true.  Otherwise false.
        return (m_dynamicErrors == 0);
    }

    /**
     * Invalidates this statement and releases the compiled query program.
     */
    public void close() throws TLException {
        // The program is released without taking m_recompileSynchro; executions already running
        // hold their own reference to it.
        m_state = CLOSED;
        if (m_queryProgram != null) {
            m_queryProgram.releaseQuery();
            m_queryProgram = null;
        }
    }

    /**
     * Indicates whether the query was prepared successfully and can be
     * executed. 
     */
    public final boolean isPrepared() {
        return m_state == PREPARED;
    }

    /**
     * Indicates whether the query has been closed.
     */
    public final boolean isClosed() {
        return m_state == CLOSED;
    }

    /**
     * Used to indicate how many times execute has been called on this statement
     */
    public final int getExecutionCount() {
        return m_executionCount;
    }

    /**
     * Sets the level up to which preparation and execution of this statement proceed.
     */
    public final void setExecutionLevel(int executionLevel) {
        m_executionLevel = executionLevel;
    }

    /**
     * Returns the execution level of this statement.
     */
    public final int getExecutionLevel() {
        return m_executionLevel;
    }

    /**
     * Returns the payload of the statement.
     * @return The payload or {@code null}.
     */
    public final CharArrayReference getStatement() {
        return m_statement;
    }

    /**
     * This Object is equal to the other Object only if both are XQueryStatements with
     * the same uid.
     * @param o The object to compare.
     * @return <code>true</code>if the supplied object is equal to this object, otherwise <code>false</code>.
     */
    public boolean equals(Object o) {
        // Equality and hashing use only the unique id, so two statements with different text but
        // the same id are equal.
        return (o instanceof XQueryStatement ? m_uniqueId.equals(((XQueryStatement) o).getUniqueId()) : false);
    }

    /**
     * A hashcode for this object.
     * @return The hash code for this object.
     */
    public int hashCode() {
        return m_uniqueId.hashCode();
    }

    /**
     * A string value for this object.
     * @return The unique id of this object as a string
     */
    public String toString() {
        return m_uniqueId.toString();
    }

    /**
     * Forces this statement to be recompiled upon subsequent invocation.
     */
    public final void resetState()
    {
        // Only the state changes; the compiled program is kept so the next execution can recompile
        // with a copied environment.
        m_state = INITIALIZED;
    }

    /**
     * Replaces the optimization record used by this statement.
     * @param optimizationRecord The optimization record to use.
     */
    public final void overrideOptimizationRecord(OptimizationRecord optimizationRecord)
    {
        this.m_optimizationRecord = optimizationRecord;
    }

    private void applyQueryTimeout(DynamicContext dynamicContext, ExecutionStack stack) throws TLException {
        // A timeout of -1, which is also the default, means no timeout; any other value is added
        // to the current time to give the deadline.
        long queryTimeout = XQueryOptions.getLongOption(dynamicContext, XQueryOptions.QUERY_TIMEOUT, -1L);
        if (queryTimeout != -1L) {
            try {
                // An interrupt while registering is ignored, so the query then runs without a
                // timeout.
                Scheduler.getInstance().register(new QueryTimeoutAction(this, stack, System.currentTimeMillis() + queryTimeout));
            } catch (InterruptedException e) {
                // Ignore
            }
        }
    }

    /**
     * Masks the flags used during compilation. In situations where only some flags
     * have an impact on compilation, this method allows for those flags to remain,
     * while having the other flags set to <code>0</code>. The default implementation
     * returns the input flags.
     * @param flags The flags passed to execution.
     * @return The flags having had unused flags cleared.
     */
    protected long maskFlags(long flags) {
        return flags;
    }

    private static void bindExternalVariables() throws TLException {
    	Iterator externals = StaticContext.getInstance().getGlobals();
        while (externals.hasNext()) {
            PrologVariable external = (PrologVariable) externals.next();
            external.resolveAndBind();
        }
    }

    /**
     * Compiles the user defined functions, and the global variables on a per-query
     * basis.
     * @param staticContext The context for the query.
     */
    public static void prepareUserDefinedFunctions(StaticContext staticContext) throws TLException {
        Iterator i = staticContext.getFunctionDefinitions();
        while (i.hasNext()) {
            ((FunctionDefinition) i.next()).compile();
        }

        i = staticContext.getVariableDefinitions();
        while (i.hasNext()) {
            ((VariableDefinition) i.next()).compile();
        }
    }

    /**
     * Row count covers every function and variable definition; rows after the last one filled stay
     * null when fewer plans are produced.
     */
    private UDFExecutionPlan[][] createUDFExecutionPlans(StaticContext staticContext, int optimization) throws TLException{
        // Generate execution plans for all UDF's
        Iterator fi = staticContext.getFunctionDefinitions();
        Iterator vi = staticContext.getVariableDefinitions();
        UDFExecutionPlan[][] udfPlans = new UDFExecutionPlan[staticContext.getFunctionDefinitionCount() + staticContext.getVariableDefinitionCount()][];
        int l = 0;
        if (m_executionLevel >= 3) {
            while (fi.hasNext()) {
                FunctionDefinition fd = (FunctionDefinition) fi.next();
                UDFExecutionPlan[] plans = fd.getExecutionPlans(staticContext, m_uniqueId);
                if (m_executionLevel >= 4) {
                    for (int k = 0; k < plans.length; ++k) {
                        // Optimizing a UDF plan discards the returned plan, so it relies on
                        // optimize changing the plan in place, unlike the main plan, where the
                        // result is reassigned.
                        Optimizer.getOptimizer(optimization).optimize(staticContext, m_optimizationRecord, plans[k]);
                    }
                }
                udfPlans[l++] = plans;
            }

            while (vi.hasNext()) {
                // Variable definitions are cast to FunctionDefinition here, so each entry must
                // also be a FunctionDefinition or the cast fails.
                FunctionDefinition vd = (FunctionDefinition) vi.next();
                UDFExecutionPlan[] plans = vd.getExecutionPlans(staticContext, m_uniqueId);

                if (m_executionLevel >= 4) {
                    for (int k = 0; k < plans.length; ++k) {
                        Optimizer.getOptimizer(optimization).optimize(staticContext, m_optimizationRecord, plans[k]);
                    }
                }
                udfPlans[l++] = plans;
            }
        }
        return udfPlans;
    }

    protected static XQueryClassInstance codeGenerate(QueryRuntime queryRuntime, CharArrayReference className, ExecutionPlan plan, UDFExecutionPlan[][] udfPlans, CharArrayReference generatedOption) throws TLException
    {
        if (generatedOption != null) {
            CodeListing.output(generatedOption, plan, "unmapped.xml");
        }
        // Control flow is mapped before class generation, and listings are written on either side
        // of the mapping when the generated option is set.
        plan.mapControlFlow();

        if (generatedOption != null) {
            CodeListing.output(generatedOption, plan, "mapped.xml");
        }

        XQueryClassInstance instance = new XQueryClassInstance(className, queryRuntime.getOption(XQueryOptions.CODE_DEBUG), plan, udfPlans);
        instance.generate();
        if (generatedOption != null) {
            CodeListing.output(generatedOption, instance, instance.getByteCode());
        }
        return instance;
    }

    private static int getOptimizationLevel(QueryRuntime queryRuntime) {
        assert queryRuntime != null : "AbstractXQueryStatement::getOptimizationLevel(): queryRuntime is null.";
        // Without an OPTIMIZE option the level is -1, which is passed as-is to
        // Optimizer.getOptimizer.
        int optimization = -1;
        CharArrayReference ch = queryRuntime.getOption(XQueryOptions.OPTIMIZE);
        if (ch != null) {
            optimization = XSDInt.parseInt(ch);
        }
        return optimization;
    }

    /**
     * Extracts the XQuery version from the provided text.
     * @param text The character array containing potential queries.
     * @return The version of the text, or {@code null} if none is declared.
     * @throws TLException Invalid version number.
     */
    protected static XQueryVersion preparseToExtractVersion(CharArrayReference text) throws TLException {
        int i = 0;
        int l = text.length();
        if (l > 0) {
            // Skip leading whitespace and comment blocks
            scan:
            for (; i < l; i++) {
                char c = text.charAt(i);
                if (!CharacterClasses.isWhitespace(c)) {
                    // Only a "(:" opener starts a comment block; a lone '(' has already advanced i
                    // past itself, and the break below then starts the keyword match one character
                    // late, so such text never matches "xquery".
                    if (c == '(' && ++i < l && text.charAt(i) == ':') {
                        i++;
                        while (true) {
                            if (i >= l) {
                                // An unterminated comment consumes the rest of the text;
                                // continuing the outer loop with i at or past l ends the scan, and
                                // the keyword match then finds nothing and returns null.
                                continue scan;
                            }
                            // A ':' not followed by ')' has already advanced i, so the character
                            // after it is tested again on the next pass rather than skipped.
                            if (text.charAt(i) == ':' && ++i < l && text.charAt(i) == ')') {
                                // the loop increment moves past the closing ')'
                                continue scan;
                            }
                            i++;
                        }
                    }
                    break;
                }
            }
        } else {
            return null;
        }

        // The match is bounded by both the keyword and the remaining text, so text that ends
        // part-way through "xquery" falls through as a match; the later i >= l check then returns
        // null.
        for (int k = 0; k < XQUERY.length && i < l; k++, i++) {
            if (text.charAt(i) != XQUERY[k]) {
                return null;
            }
        }
        // Whitespace between the keywords is optional here, so "xqueryversion" is accepted as well
        // as "xquery version".
        while (i < l && CharacterClasses.isWhitespace(text.charAt(i))) {
            i++;
        }
        for (int k = 0; k < VERSION.length && i < l; k++, i++) {
            if (text.charAt(i) != VERSION[k]) {
                return null;
            }
        }
        while (i < l && CharacterClasses.isWhitespace(text.charAt(i))) {
            i++;
        }

        if (i >= l) {
            return null;
        }

        char ch = text.charAt(i++);
        // A quote that is the last character yields no version; an empty literal such as "" still
        // reaches getVersion with a zero-length subsequence.
        if ((ch == '"' || ch == '\'') && i < l) {
            int j = i;
            // Scanning stops at the matching quote, at the first character that is not a simple
            // string character, or at the end of the text, so an unterminated literal still yields
            // the characters read so far.
            while (i < l && CharacterClasses.isSimpleStringCharacter(text.charAt(i)) && text.charAt(i) != ch) {
                i++;
            }

            text = text.getSubSequence(j, i);
            XQueryVersion version = XQueryVersion.getVersion(text);
            // A declared but unrecognised version is a static error, unlike a missing declaration,
            // which returns null and leaves the choice to the caller's flags.
            if (version == null) {
                throw StaticException.invalidXqueryVersion(text.toString());
            }
            return version;
        }

        return null;
    }

    protected ClassLoader getClassLoader() {
        return XQueryClassLoader.getInstance();
    }

    protected QueryProgram instantiate(CharArrayReference className) throws TLException {
        return XQueryClassLoader.instantiate(className, m_byteCode);
    }

    protected ExecutionUnit getExecutionUnit(DynamicContext dynamicContext) {
        return new XQueryExecutionUnit(dynamicContext, m_statement);
    }
}
