package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.binding.DynamicQueriable;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.common.QueriableReference;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.framework.ExternalVariableFactory;
import com.drabenix.xquery.framework.Versioned;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.io.TraceOutputSequence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * QueryProgram is the root abstract class for the implementation of an XQuery.
 * QueryProgram encapsulates all query context from an external predicate,
 * while DynamicContext represents all context state internal to a query
 * execution.
 */
public abstract class QueryProgram implements XQueryGenerated {
    
    /**
     * Null until the first register call, so verify and deregister must cope with no list having
     * been created.
     */
    private List<Versioned> m_versioned;
    /**
     * Count of threads currently inside this program; it is read and written only under the
     * instance lock.
     */
    private int m_executing;
    /**
     * Set when releaseQuery arrives while executions are still running, so that the last
     * dereference performs the release.
     */
    private boolean m_isEndOfLife;

    /**
     * Verifies all registered Versioned managed by this QueryProgram.
     * 
     * @return true if the verification is successful; otherwise, false.
     * @throws TLException
     *             if a failure occurs while attempting to verify the registered
     *             Versioned.
     */
    public final boolean verify(QueryEnvironment queryEnviron)
        throws TLException {
        // With nothing registered, verification succeeds.
        boolean verified = true;

        if (m_versioned != null) {
            Iterator iterator = m_versioned.iterator();

            // Stops at the first Versioned that fails, so later entries are not verified once one
            // is stale.
            while (verified && iterator.hasNext()) {
                verified = ((Versioned) iterator.next()).verify(queryEnviron);
            }
        }

        return verified;
    }

    /**
     * Registers a Versioned object owned by this QueryProgram to be revalidated
     * at execution time.
     * 
     * @param versioned
     *            The Versioned object to register.
     */
    public final void register(Versioned versioned) {
        // The list is created lazily, so a program with no Versioned objects never allocates one.
        if (m_versioned == null) {
            m_versioned = new ArrayList<Versioned>();
        }

        m_versioned.add(versioned);
    }

    /**
     * Registers all Versioned items of an iterator to be used for re-
     * validation by this QueryProgram.
     * 
     * @param iterator
     *            An Iterator over Versioned used by this QueryProgram.
     */
    public final void register(Iterator<? extends Versioned> iterator) {
        if (m_versioned == null) {
            m_versioned = new ArrayList<Versioned>();
        }

        // The iterator is drained completely; duplicates are kept, so one object may be verified
        // twice.
        while (iterator.hasNext()) {
            m_versioned.add(iterator.next());
        }
    }

    /**
     * Deregisters a Versioned from this QueryProgram.
     * 
     * @param versioned
     *            The Versioned to deregister.
     */
    public final void deregister(Versioned versioned) {
        assert versioned != null;

        // Removes only the first equal entry. Assumes register was called at least once, because
        // the list is otherwise null.
        m_versioned.remove(versioned);
    }

    /**
     * Increments the number of threads executing on this QueryProgram.
     */
    public synchronized void reference() {
        m_executing++;
    }

    /**
     * Decrements the number of threads executing on this QueryProgram. If this
     * is the last execution and the program has previously received a
     * signal to be released, then the resources allocated to
     * this QueryProgram will be released.
     */
    public synchronized void dereference() {
        // The release happens only when the count reaches exactly zero after releaseQuery has been
        // called. An unmatched dereference drives the count negative and the release never
        // happens.
        if (--m_executing == 0 && m_isEndOfLife) {
            release();
        }
    }

    /**
     * Executes the XQuery program.
     * 
     * @param context
     *            The DynamicContext for this execution of this XQuery program.
     * @param outSequence
     *            The output sequence to which this program is to store its
     *            results.
     * @param traceOutSequence
     *            The output sequence to which this program is to trace the
     *            execution of the query. May be null.
     * @throws TLException
     *             if a failure occurred while attempting to execute the
     *             program.
     */
    public abstract void execute (DynamicContext context,
        OutputSequence outSequence, TraceOutputSequence traceOutSequence)
        throws TLException;

    /**
     * Releases this QueryProgram.
     */
    public final void releaseQuery() {
        // Checking the count and setting the flag under the same lock as dereference ensures that
        // exactly one of the two paths calls release.
        synchronized (this) {
            if (m_executing > 0) {
                m_isEndOfLife = true;
            } else {
                release();
            }
        }
    }
    
    public abstract void release();

    /**
     * Fetches the compile-time known QName corresponding to the specified qName
     * index in the current dynamic context.
     * 
     * @param qNameIndex
     *            The index of the compile-time known QName.
     */
    public QName getQName (int qNameIndex) {
        // Every lookup below goes through the thread's current DynamicContext, so these methods
        // are valid only during an execution on that thread.
        return DynamicContext.getInstance().getQName(qNameIndex);
    }

    public QueriableReference getQueriableReference (int queriableRefIndex) {
        return DynamicContext.getInstance().getQueriableReference(
            queriableRefIndex);
    }
    
    public DynamicQueriable getDynamicQueriable (int dynamicRefIndex) {
        return DynamicContext.getInstance().getDynamicQueriable(dynamicRefIndex);
    }

    public ExternalVariableFactory.ExternalVariableImpl getDynamicBinding (
        int dynamicBindingReference)
            throws TLException {
        return DynamicContext.getInstance().getDynamicBinding(
            dynamicBindingReference);
    }

    /**
     * Subclasses may substitute their own runtime; the base version hands back its argument
     * unchanged.
     */
    public QueryRuntime getProgramQueryRuntime(QueryRuntime queryRuntime) {

        // Default implementation is a no-op, and returns the parameter.
        return queryRuntime;
    }

    /**
     * Fetches the compile-time known Queriable corresponding to the specified
     * queriableIndex.
     * 
     * @param queriableIndex
     *            The index of the compile-time known Queriable.
     */
    public Queriable getQueriable (int queriableIndex) {
        return DynamicContext.getInstance().getQueriable(queriableIndex);
    }

    /**
     * Fetches the <code>QueryEnvironment</code> of the current execution context.
     */
    public QueryEnvironment getQueryEnvironment() {
        return DynamicContext.getInstance().getQueryEnvironment();
    }

    /**
     * Creates a <code>ProxiedIOSequence</code> for the specified <code>
     * QueryRuntime</code>.
     * 
     * @param queryRuntime
     * @return ProxiedIOSequence
     */
    public ProxiedIOSequence getProxy(QueryRuntime queryRuntime) {
        return ProxiedIOSequence.create(queryRuntime);
    }

    /**
     * Reports an error at the current dynamic context.
     * This delegates the error handling to the dynamic context and
     * returns the error.
     */
    public static TLException error(TLException tle, DynamicContext context)
        throws TLException {
        // fatal may throw. The return value lets generated code write "throw error(...)" so the
        // compiler treats the path as terminating.
        context.fatal(tle);
        return tle;
    }

    /**
     * These descriptors let generated code call the methods below by name. Renaming a method or
     * changing its signature must be mirrored here.
     */
    public static final ClassInfo CLASS =
        new ClassInfo(QueryProgram.class);
    public static final MethodInfo EXECUTE = new MethodInfo(
        CLASS, "execute", new Class[] { DynamicContext.class,
        OutputSequence.class, TraceOutputSequence.class }, void.class);
    public static final MethodInfo RELEASE = new MethodInfo(
        CLASS, "release", void.class);
    public static final MethodInfo REGISTER = new MethodInfo(
        CLASS, "register", Versioned.class, void.class);
    public static final MethodInfo DEREGISTER = new MethodInfo(
        CLASS, "deregister", Versioned.class, void.class);
    /**
     * Unlike the others this is a package-private instance field, not a static constant.
     */
    MethodInfo ERROR = new MethodInfo(
        CLASS, "error", new Class[] { TLException.class,
        DynamicContext.class }, TLException.class);
}
