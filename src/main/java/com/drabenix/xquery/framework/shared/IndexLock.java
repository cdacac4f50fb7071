package com.drabenix.xquery.framework.shared;

import com.drabenix.util.MutableBoolean;
import com.drabenix.util.log.Log;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;

/**
 * Guards the construction of an <code>IndexStructure</code>: one caller takes on the construction while other callers wait until it
 * has completed, using wait() and notifyAll() on a shared monitor.
 */
public abstract class IndexLock {

    //
    // Data members
    //

    /** The index structure. */
    private final IndexStructure m_indexStructure;

    /**
     * Are we constructing this index structure? XXX: used for synchronization between threads.
     */
    private final MutableBoolean m_isInConstruction;

    /** Is the index structure constructed? */
    private boolean m_isConstructed;

    /**
     * Used only by unlock(), to log the outcome of construction.
     */
    private Log m_systemLog;

    //
    // Constants
    //

    /** ClassInfo. */
    public static final ClassInfo CLASS = new ClassInfo(IndexLock.class);

    /** MethodInfo. */
    public static final MethodInfo GET_INDEX_STRUCTURE = new MethodInfo(CLASS, "getIndexStructure", IndexStructure.class); //$NON-NLS-1$

    /** MethodInfo. */
    public static final MethodInfo LOCK = new MethodInfo(CLASS, "lock", boolean.class);

    /** MethodInfo. */
    public static final MethodInfo UNLOCK = new MethodInfo(CLASS, "unlock", boolean.class, void.class);

    //
    // Constructors
    //

    /**
     * Constructor.
     *
     * @param systemLog
     *            The log for construction messages.
     * @param indexStructure
     *            The <code>IndexStructure</code> to represent.
     * @param isConstructed
     *            True if the index structure is already constructed.
     */
    IndexLock( Log systemLog, IndexStructure indexStructure, boolean isConstructed )
    {
        m_systemLog = systemLog;
        m_indexStructure = indexStructure;
        // Starting "in construction" equal to isConstructed means an already-built index is never
        // claimed for construction, and an unbuilt one is free to be claimed by the first lock().
        m_isInConstruction = new MutableBoolean( isConstructed );
        m_isConstructed = isConstructed;
    } // <init>(Log,IndexStructure,boolean)

    //
    // Low-level management methods
    //

    /**
     * Returns the identifier for this managed index.
     *
     * @return The identifier for this managed index.
     */
    public final String getIdentifier()
    {
        return m_indexStructure.getIdentity();
    } // getIdentifier():String

    //
    // IndexStructure methods
    //

    /**
     * Returns the managed structure.
     *
     * @return The managed structure.
     */
    public final IndexStructure getIndexStructure()
    {
        return m_indexStructure;
    } // getIndexStructure():structure.IndexStructure

    /**
     * Locks the index structure and returns true if caller must construct.
     *
     * @return True if the caller must construct the index structure.
     */
    public final boolean lock()
    {
        boolean mustConstruct = false;
        // The MutableBoolean itself is the monitor, so lock() and unlock() must both synchronize
        // on it for wait() and notifyAll() to pair.
        synchronized( m_isInConstruction )
        {
            // The loop ends either once the structure is constructed or once this caller claims
            // construction.
            while( ! m_isConstructed )
            {
                // The first caller to find no construction in progress becomes the builder; all
                // others wait.
                mustConstruct = ! m_isInConstruction.getBooleanValue();
                if( mustConstruct )
                {
                    m_isInConstruction.setBooleanValue( true );
                    break;
                } // if

                // An interrupt is swallowed and the condition is tested again, so lock() does not
                // return early while another thread is building.
                try
                {
                    m_isInConstruction.wait();
                } // try
                catch( InterruptedException ex )
                {
                    // we were interrupted; so at least check the expression
                    // again
                }
            } // while
        } // synchronized

        // True only for the single caller that must build and then call unlock(); false means the
        // structure was already built.
        return mustConstruct;
    } // lock():boolean

    /**
     * Unlocks the index structure given the success of the construction.
     *
     * @param success
     *            True if the construction succeeded.
     */
    public void unlock( boolean success )
    {
        // Must be called by the builder after lock() returned true, or waiters stay blocked
        // forever.
        synchronized( m_isInConstruction )
        {
            if( ! success )
            {
                m_systemLog.info( "Construction did not complete successfully for " + m_indexStructure.getIdentity() );
                // After a failure the structure stays unconstructed, so the next woken waiter
                // claims construction and retries.
                m_isConstructed = false;
            } // if
            else
            {
                m_systemLog.info( "Construction completed successfully for " + m_indexStructure.getIdentity() );
                m_isConstructed = true;
            } // else

            // The flag is cleared before notifyAll() so woken waiters can see that construction is
            // free to claim.
            m_isInConstruction.setBooleanValue( false );
            m_isInConstruction.notifyAll();
        } // synchronized
    } // unlock(boolean):void

    /**
     * Returns true if the index structure is currently under construction.
     *
     * @return True if the index structure is currently under construction.
     */
    public final boolean isUnderConstruction()
    {
        // Read without the monitor, so the answer may already be out of date when used.
        return m_isInConstruction.getBooleanValue();
    } // isUnderConstruction():boolean

} // IndexLock
