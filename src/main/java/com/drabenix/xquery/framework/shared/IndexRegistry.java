package com.drabenix.xquery.framework.shared;

import com.drabenix.error.TLException;
import com.drabenix.util.ArrayIterator;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.SimpleIntParser;
import com.drabenix.util.log.Log;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSLong;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.framework.CollectionStatistics;
import com.drabenix.xquery.framework.DefaultSystemContext;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * The manager for in-memory index structures.
 */
public class IndexRegistry {
    //
    // Data members
    //

    private Log m_systemLog;
    /** Blocks of active managed index structures. */
    private ManagedIndex[] m_managed = new ManagedIndex[MANAGED_BLOCK_SIZE];

    /** The number of active managed index structures. */
    private int m_count;

    /** Blocks of dying managed index structures. */
    private ManagedIndex[] m_dead = new ManagedIndex[MANAGED_BLOCK_SIZE];

    /** The number of dying managed index structures. */
    private int m_deadCount;

    /**
     * The maximum amount of space (in bytes) that index structures can use.
     */
    private long m_maximumSpaceUsage;

    /**
     * The current amount of space (in bytes) used by index structures.
     */
    private long m_currentSpaceUsage;

    /** Index builder threads waiting for more space. */
    private final LinkedList<Long> m_waitQueue = new LinkedList<Long>();

    // index builder threads that are okay to proceed with index builds
    private Set<Long> m_readyForConstruction = new HashSet<Long>();

    //
    // Constants
    //

    /** Block size. */
    private static final int MANAGED_BLOCK_SIZE = 64;
    //
    // IndexRegistry methods
    //

    /**
     * Initialize the index manager
     *
     * @param context
     *            The execution context containing the options to use to initialize this manager.
     */
    public final void initialize( ExecutionContext context ) {
        // Must run before lookup() or other logging calls, which use this log without a null
        // check.
        m_systemLog = context.getLog();

        // Set maximum space for index usage
        long maxJVMMemory = Runtime.getRuntime().maxMemory();
        CharArrayReference maximumIndexMemorySize = context.getOption( XQueryOptions.MAX_INDEX_MEMORY );

        if( maximumIndexMemorySize != null ) {
            // The option is taken as a plain integer count of bytes.
            m_maximumSpaceUsage = SimpleIntParser.parseInt( maximumIndexMemorySize );
            // Values that are non-positive or not below the JVM heap limit are replaced by a third
            // of it; for example a 3 GB heap gives a 1 GB index budget.
            if( m_maximumSpaceUsage <= 0L || m_maximumSpaceUsage >= maxJVMMemory ) {
                // XXX: log config error ...
                m_maximumSpaceUsage = maxJVMMemory / 3L;
            } // if
        } // if
        else {
            // Without the option the budget is a third of the JVM heap limit.
            m_maximumSpaceUsage = maxJVMMemory / 3L;
        } // else
    } // initialize:(ExecutionContext):void

    /**
     * Returns an index structure object. Acquires a lock associated with the provided signature, either awaiting the construction of the
     * resulting expression or assuming the responsibility for same. In the latter, the lock must released by the caller on completion.
     * If the latter is true, the caller should <b>unlock()<b> the <code>IndexLock<code> as soon as possible to declare if the
     * construction completed successfully.
     *
     * @param statistics
     *            The item we want to create the index structure for.
     * @param indexName
     *            A signature for the index structure.
     * @param factory
     *            The factory capable of creating this index structure if it is not already in our cache.
     *
     * @return An index structure object, or null if none exists and none could be created.
     *
     * @throws TLException
     *             if an error occurs.
     */
    public final synchronized IndexLock lookup( CollectionStatistics statistics, String indexName,
            IndexStructureFactory factory ) throws TLException {
        assert statistics != null : "IndexRegistry::lookup(): collectionStatistics is null."; //$NON-NLS-1$
        assert indexName != null : "IndexRegistry::lookup(): identifier is null."; //$NON-NLS-1$

        // Check if the index has already been created.
        ManagedIndex indexStructure = null;
        // Kept outside the loop so the matching position can be passed to invalidate(i) below.
        int i;
        for( i = 0; i < m_count; ++i ) {
            ManagedIndex m = m_managed[ i ];
            if( indexName.equals( m.getIdentifier() ) ) {
                indexStructure = m;
                break;
            } // if
        } // for

        if( indexStructure != null ) {
            if( m_systemLog.isLoggingEnabledForInfo() ) {
                m_systemLog.info( "Pre-existing index discovered: " + indexStructure.getIdentifier() ); //$NON-NLS-1$
            } // if

            // An index built before the collection's last update is treated as stale and rebuilt.
            long lastUpdateTime = statistics.getLastUpdateTime( DefaultSystemContext.getInstance() );
            if( indexStructure.m_timestamp < lastUpdateTime ) {
                if( m_systemLog.isLoggingEnabledForInfo() ) {
                    m_systemLog.info( "Index is stale: " + indexStructure.m_timestamp //$NON-NLS-1$
                            + " < " + lastUpdateTime ); //$NON-NLS-1$
                } // if

                // index is stale, so invalidate it
                invalidate( i );
                // Cleared so a replacement is built below when a factory is given.
                indexStructure = null;
            } // if
        } // if
        else {
            if( m_systemLog.isLoggingEnabledForInfo() ) {
                m_systemLog.info( "No index discovered for: " + indexName ); //$NON-NLS-1$
            } // if
        } // else

        // if index doesn't exist or it's stale, build a new one
        if( indexStructure == null && factory != null ) {
            boolean bHaveEnoughSpaceForIndex = true;
            long nEstimatedIndexStructureSize = factory.estimateSizeInMemory( statistics, indexName );

            // XXX: check if there's space for index
            if( m_currentSpaceUsage > m_maximumSpaceUsage ) {
                // Waiting happens only when usage is already over the budget; it can block this
                // thread, and all other callers of this synchronized registry until wait()
                // releases the monitor.
                bHaveEnoughSpaceForIndex = waitForFreeSpace( nEstimatedIndexStructureSize );
            } // if

            // if okay to proceed, then
            // insert into list of managed index structures
            if( bHaveEnoughSpaceForIndex ) {
                // The new entry starts unconstructed, so the caller's lock() returns true and that
                // caller must build it and then unlock().
                indexStructure = insert( new ManagedIndex( factory.create(), System.currentTimeMillis(),
                        nEstimatedIndexStructureSize ) );
            } // if
        } // if

        // if there is an index, then increase user count
        if( indexStructure != null ) {
            // Every non-null result carries one reference, which the caller must give back through
            // release().
            indexStructure.reference();

            if( m_systemLog.isLoggingEnabledForInfo() ) {
                m_systemLog.info( "Lookup succeeded for " + indexName ); //$NON-NLS-1$
            } // if
        } // if

        // Null when no index exists and no factory was given, or when the wait for space was
        // interrupted.
        return indexStructure;

    } // lookup

    /**
     * Tells the manager that the specified index structure has become invalidated, possibly during construction, and is not to be used
     * further.
     *
     * @param indexStructure
     *            The managed structure to invalidate. Note that the structure may in fact be a ManagedIndex and will be closed if there
     *            are no other users.
     */
    public final synchronized void invalidate( IndexStructure indexStructure ) {
        assert indexStructure != null : "IndexRegistry::release(): indexStructure is null."; //$NON-NLS-1$

        int i;
        for( i = 0; i < m_count; ++i ) {
            // Matches either the managed wrapper or the structure it wraps, so callers may pass
            // either one.
            if( m_managed[ i ] == indexStructure || m_managed[ i ].getIndexStructure() == indexStructure ) {
                break;
            } // if
        } // for

        if( i < m_count ) {
            if( m_systemLog.isLoggingEnabledForInfo() ) {
                m_systemLog.info( "Dropping managed index " + m_managed[ i ].getIdentity() ); //$NON-NLS-1$
            } // if
              // XXX: manage dying managed indexes by scheduling them to
              // be invalidated when they are not in use
            ManagedIndex managed = m_managed[ i ];
            // Closed now if unused, otherwise moved to the dying list until its last user releases
            // it.
            kill( managed );

            // shrink the list as this index structure has now been invalidated
            System.arraycopy( m_managed, i + 1, m_managed, i, ( m_count - i - 1 ) );
            // Clears the vacated last slot so the removed entry is not kept reachable.
            m_managed[ --m_count ] = null;
        } // if
    } // invalidate(IndexStructure):void

    /**
     * Releases a lock on a particular <code>IndexStructure</code>. The provided <code>IndexStructure</code> might be stale, in which
     * case it is looked up among the dying index structures and closed once it has no users left. A structure that is not managed at
     * all is closed directly.
     *
     * @param indexStructure
     *            A structure representation for the <code>IndexStructure</code> to dereference.
     */
    public final synchronized void release( IndexStructure indexStructure ) {
        assert indexStructure != null : "IndexRegistry::release(): indexStructure is null."; //$NON-NLS-1$

        // Find index structure
        int i;

        ManagedIndex indexStructureFound = null;
        for( i = 0; i < m_count; ++i ) {
            // As with invalidate(), a caller may pass the wrapper or the wrapped structure.
            if( m_managed[ i ] == indexStructure
                    || m_managed[ i ].getIndexStructure().equals( indexStructure ) ) {
                indexStructureFound = m_managed[ i ];
                break;
            } // if
        } // for

        if( indexStructureFound != null ) {
            if( m_systemLog.isLoggingEnabledForInfo() ) {
                m_systemLog
                        .info( "Removing reference for managed index " + indexStructureFound.getIdentifier() ); //$NON-NLS-1$
            } // if
            // Active entries only lose a user here; they stay cached for later lookups.
            indexStructureFound.unreference();
        } // if
        else {
            // the index might be in a dying state, in which case we
            // need to decrement its count
            for( i = 0; i < m_deadCount; ++i ) {
                ManagedIndex indexStructureDead = m_dead[ i ];
                if( indexStructureDead == indexStructure
                        || indexStructureDead.getIndexStructure().equals( indexStructure ) ) {
                    indexStructureDead.unreference();

                    // killed index structure has lost all users; close() it
                    if( indexStructureDead.m_currentUserCount == 0 ) {
                        if( m_systemLog.isLoggingEnabledForInfo() ) {
                            m_systemLog.info( "Closing managed index " + indexStructureDead.getIdentifier() ); //$NON-NLS-1$
                        } // if
                        close( indexStructureDead );

                        // shrink the list
                        System.arraycopy( m_dead, i + 1, m_dead, i, ( m_deadCount - i - 1 ) );
                        // Clears the vacated last slot after the shift so the entry is not kept
                        // reachable.
                        m_dead[ m_deadCount - 1 ] = null;
                        --m_deadCount;
                    } // if
                    // A dying match is handled fully here, so the fallback close below is skipped.
                    return;
                } // if
            } // for

            // not managed by this registry: close it so that it does not leak
            indexStructure.close();
        } // else

    } // release(IndexStructure):void

    /**
     * Returns an iterator of managed IndexStructure objects.
     *
     * @return An iterator of managed IndexStructure objects.
     */
    public final Iterator<IndexStructure> managedIndexIterator() {
        // Bounded by m_count so the unused null slots at the tail are not returned; the array is
        // read without synchronization.
        return new ArrayIterator( m_managed, m_count );
    } // managedIndexIterator():Iterator

    /**
     * Describes a managed index.
     *
     * @param queryRuntime
     *            The <code>QueryRuntime</code> used to create a managed index description.
     * @param indexName
     *            The signature of the index.
     * @param output
     *            The sequence to fill with the managed index desription.
     * @throws TLException
     *             if the description cannot be written.
     */
    public final synchronized void describe( QueryRuntime queryRuntime, CharArrayReference indexName, OutputSequence output )
            throws TLException
    {
        ManagedIndex managedIndexUnderConstruction = null;
        for( int i = 0; i < m_count; i++ ) {
            // Only active entries are described; dying ones are not searched.
            if( indexName.equals( m_managed[ i ].getIdentifier() ) ) {
                managedIndexUnderConstruction = m_managed[ i ];
                break;
            } // if
        } // for

        if( managedIndexUnderConstruction != null ) {
            managedIndexUnderConstruction.describe( queryRuntime, indexName, output );
        } // if
    } // describe(QueryRuntime,CharArrayReference,OutputSequence):void

    //
    // Package methods
    //

    /**
     * (Test) returns whether a signature of a managed index structure is present.
     *
     * @param indexName
     *            The signature of the index.
     *
     * @return true if the specified signature is managed by this registry.
     */
    boolean isActive( String indexName )
    {
        // Only the active list is searched, so an index that is dying reads as inactive.
        boolean indexNameFound = false;
        for( int i = 0; i < m_count; i++ )
        {
            if( m_managed[ i ].getIdentifier().equals( indexName ) )
            {
                indexNameFound = true;
                break;
            } // if
        } // for

        return indexNameFound;
    } // isActive(String):boolean

    //
    // Private methods
    //

    /**
     * Culls the dying index structures.
     */
    private void cull() {
        boolean hasUsers = false;
        // Walks backward so entries still to be visited are not moved by the shifts.
        for( int i = m_deadCount - 1; i >= 0; --i ) {
            ManagedIndex indexStructure = m_dead[ i ];

            // killed index structure has lost all users; close() it
            if( indexStructure.m_currentUserCount == 0 ) {
                // Also gives back this entry's size and may wake a thread waiting for space.
                close( indexStructure );

                // shrink the list
                if( hasUsers ) {
                    // A shift is needed only when a kept entry lies above this slot; otherwise
                    // this is the current tail and clearing it is enough.
                    System.arraycopy( m_dead, i + 1, m_dead, i, ( m_deadCount - i - 1 ) );
                } // if
                else {
                    // free index structure
                    m_dead[ i ] = null;
                } // else

                --m_deadCount;
            } // if
            else {
                // save block by leaving it in the list;
                // remember that there were users
                hasUsers = true;
            } // else
        } // for

    } // cull():void

    /**
     * Inserts the specified index structure into the list of managed index structures, growing the list if needed.
     *
     * @param indexStructure
     *            The managed structure to insert into this manager.
     */
    private ManagedIndex insert( ManagedIndex indexStructure )
    {
        // grow the list of managed index structures if needed
        if( m_count == m_managed.length ) {
            // Grows by a fixed block of 64 slots, for example 64 entries become 128 slots.
            ManagedIndex[] larger = new ManagedIndex[ m_count + MANAGED_BLOCK_SIZE ];
            System.arraycopy( m_managed, 0, larger, 0,  m_count );
            m_managed = larger;
        }

        // add to the list of managed index structures
        m_managed[ m_count++ ] = indexStructure;

        return indexStructure;
    }

    /**
     * Invalidates the specified position in the data structures.
     *
     * @param i
     *            The position to invalidate.
     */
    private void invalidate( int i ) {
        assert i < m_count && i >= 0 : "IndexRegistry::invalidate(): index out of range."; //$NON-NLS-1$
        // Must run before the shift, which overwrites the slot holding this entry.
        kill( m_managed[ i ] );
        System.arraycopy( m_managed, i + 1, m_managed, i, m_count - i - 1 );
        // Clears the vacated last slot after the shift.
        m_managed[ --m_count ] = null;
    } // invalidate(int):void

    /**
     * Kills the specified managed index structure.
     *
     * @param indexStructure
     *            The index structure to kill.
     */
    private void kill( ManagedIndex indexStructure ) {
        // if no users left then close index structure now
        if( indexStructure.m_currentUserCount == 0 ) {
            close( indexStructure );
            if( m_systemLog.isLoggingEnabledForInfo() ) {
                m_systemLog.info( "Closing managed index " + indexStructure.getIdentifier() ); //$NON-NLS-1$
            } // if
        } // if
        else {
            // index structure will be closed when user count goes to zero

            // grow size of dying blocks array if needed
            if( m_deadCount == m_dead.length ) {
                // The dying list grows by the same fixed block as the active list.
                ManagedIndex[] larger = new ManagedIndex[ m_deadCount + MANAGED_BLOCK_SIZE ];
                System.arraycopy( m_dead, 0, larger, 0,  m_deadCount );
                m_dead = larger;
            } // if

            // add to list of dead blocks
            m_dead[ m_deadCount ] = indexStructure;
            ++m_deadCount;

            // Its space stays counted until the last user releases it and it is closed.
            if( m_systemLog.isLoggingEnabledForInfo() ) {
                m_systemLog.info( "Scheduling " + indexStructure.getIdentifier() + " to be removed." ); //$NON-NLS-1$ //$NON-NLS-2$
            } // if
        } // else
    } // kill(ManagedIndex):void

    /**
     * Frees space for an index structure of the given size, waiting for other index structures to be closed if needed.
     *
     * @return True unless interrupted while waiting.
     */
    private boolean waitForFreeSpace( long idxStructureSize )
    {
        boolean bHaveEnoughSpaceForIndex = true;

        // 0. Cull dying index structures
        cull();

        // 1. Invalidate index structures until there's space
        if( idxStructureSize < m_maximumSpaceUsage ) {
            boolean isInvalidationScheduled = true;
            while( isInvalidationScheduled ) {
                // Reset on each pass, so each pick is the lowest score among the remaining entries.
                int minimumScore = Integer.MAX_VALUE;
                ManagedIndex indexToInvalidate = null;
                isInvalidationScheduled = false;
                int invalidateIndex = -1;

                for( int indexCount = 0; indexCount < m_count; ++indexCount ) {
                    ManagedIndex indexStructure = m_managed[ indexCount ];

                    // Only entries with no current users are eligible for eviction.
                    if( indexStructure.m_currentUserCount == 0 ) {

                        int score = indexStructure.score();
                        if( score < minimumScore ) {
                            minimumScore = score;
                            indexToInvalidate = indexStructure;
                            invalidateIndex = indexCount;
                        } // if
                    } // if
                } // for

                if( indexToInvalidate != null ) {
                    // The still-needed amount shrinks by each evicted estimate; for example a
                    // 100-byte need after a 60-byte eviction leaves 40.
                    idxStructureSize -= indexToInvalidate.m_estimatedSize;

                    // With no users this closes the entry at once, which lowers current usage.
                    kill( indexToInvalidate );

                    assert (invalidateIndex >= 0) : "IndexRegistry::waitForFreeSpace(): according to the algorithm above the index should be valid."; //$NON-NLS-1$

                    // shrink list of index structures
                    System.arraycopy( m_managed, invalidateIndex + 1, m_managed, invalidateIndex, ( m_count - invalidateIndex - 1 ) );

                    --m_count;
                    m_managed[ m_count ] = null;

                    // Evicting continues only while some usage remains and more space is still
                    // needed.
                    if( m_currentSpaceUsage > 0 && idxStructureSize > 0 ) {
                        isInvalidationScheduled = true;
                    } // if
                } // if
            } // while

            // 2. If we still need more space, then wait in the queue until
            // close() marks this request as ready for construction
            if( m_currentSpaceUsage > 0 && idxStructureSize > 0 ) {

                // A new Long is used as this waiter's token; the set and queue match tokens by
                // value, so equal sizes are interchangeable.
                Long smallestIndexLongSize = new Long( idxStructureSize );
                m_waitQueue.add( smallestIndexLongSize );
                while( bHaveEnoughSpaceForIndex &&
                        !m_readyForConstruction.contains( smallestIndexLongSize ) ) {
                    try {
                        m_systemLog.info( "Waiting for free space..." ); //$NON-NLS-1$
                        // Releases the registry monitor while waiting; close() wakes waiters once
                        // it moves a token to the ready set.
                        wait();
                    } // try
                    catch( InterruptedException  ex ) {
                        // An interrupt withdraws this request and makes lookup() return null.
                        bHaveEnoughSpaceForIndex = false;
                        m_waitQueue.remove( smallestIndexLongSize );
                    }
                } // while
                // done waiting
                m_readyForConstruction.remove( smallestIndexLongSize );

            } // if
        } // if

        return bHaveEnoughSpaceForIndex;
    } // waitForFreeSpace(long):boolean

    /**
     * Closes the specified index structure.
     *
     * @param indexStructure
     *            The <code>IndexStructure</code> to close.
     */
    private void close( ManagedIndex indexStructure ) {
        assert indexStructure != null : "IndexRegistry::close(): indexStructure is null."; //$NON-NLS-1$

        // Closes the wrapped structure; its estimated size is then removed from the usage count.
        indexStructure.getIndexStructure().close();

        // adjust current space usage value
        m_currentSpaceUsage -= indexStructure.m_estimatedSize;

        // notify the first waiting index builder thread whose
        // request can now proceed
        if( !m_waitQueue.isEmpty() )
        {
            // Free space left in the budget, used to choose which waiter may go ahead.
            long availableSpace = m_maximumSpaceUsage - m_currentSpaceUsage;

            Iterator it = m_waitQueue.iterator( );
            while( it.hasNext( ) )
            {
                Long requiredSpace = (Long)it.next( );
                long lVal = requiredSpace.longValue( );
                // A request that fits in the free space, or one at least as large as the whole
                // budget, is released; only the first match in queue order proceeds.
                if( ( lVal < availableSpace ) ||                   // the thread needs
                                                                   // less than the available space
                        ( lVal >= m_maximumSpaceUsage ) ) {        // or
                                                                   // the thread needs
                                                                   // at least the max possible
                    it.remove( );
                    m_readyForConstruction.add( requiredSpace );
                    // Wakes all waiters, but only the one whose token is now in the ready set
                    // leaves its wait loop.
                    notifyAll( );
                    return;
                }
            }
        }

    } // close(ManagedIndex):void

    public final long getMaximumSpaceUsage() {
        return m_maximumSpaceUsage;
    }

    //
    // Inner Classes
    //

    /**
     * Manages a single index structure.
     */
    private final class ManagedIndex extends IndexLock implements IndexStructure
    {
        //
        // Data members
        //

        /** The time at which this managed structure was created. */
        private long m_timestamp;

        /** The current number of users. */
        private int m_currentUserCount;

        /** The maximum number of simultaneous users. */
        private int m_maximumUserCount;

        /** The total number of usages. */
        private int m_totalUsages;

        /** The last access time. */
        private long m_lastAccessTime;

        /** The cached score. */
        private int m_score;

        /** The estimated size of this index structure. */
        private long m_estimatedSize;

        //
        // Constructors
        //

        /**
         * Constructor.
         *
         * @param structure
         *            The <code>IndexStructure</code> to decorate.
         * @param timestamp
         *            The timestamp of the creation time.
         * @param nEstimatedSizeInBytes
         *            The estimated size of the index structure.
         */
        public ManagedIndex(IndexStructure structure, long timestamp, long nEstimatedSizeInBytes )
        {
            // call super constructor; the index has not been constructed yet
            super( IndexRegistry.this.m_systemLog, structure, false );

            m_timestamp = timestamp;
            // MIN_VALUE marks the score as not computed yet, so score() works it out on first use.
            m_score = Integer.MIN_VALUE;

            // The factory estimate counts until unlock() replaces it with the built structure's
            // own estimate.
            m_estimatedSize = nEstimatedSizeInBytes; // XXX: estimated size in bytes, can be improved, take memory
                                                     // usage into account.
        }

        //
        // Low-level management methods
        //

        /**
         * Returns the identifier for this managed index.
         *
         * @return The identifier for this managed index.
         */
        public final String getIdentity() {
            return getIndexStructure().getIdentity();
        } // getIdentity():String

        /**
         * Estimates the minimum size required by the index when loaded into memory.
         *
         * @return The size in bytes.
         */
        public final long estimateSizeInMemory() {
            return getIndexStructure().estimateSizeInMemory();
        } // estimateSizeInMemory():long

        /**
         * Closes the underlying index structure.
         */
        public final void close() {
            getIndexStructure().close();
        } // close():void

        //
        // ManagedIndex methods
        //

        /**
         * Returns the last access time for this managed index structure.
         *
         * @return The last access time for this managed index structure.
         */
        public final long getLastAccessTime() {
            return m_lastAccessTime;
        } // getLastAccessTime():long


        public final void describe(QueryRuntime queryRuntime, CharArrayReference identifier, OutputSequence output)
            throws TLException
        {
            // Running position counter; every element and attribute written takes the next number.
            int p = 0;

            QNameTable table = queryRuntime.getNameTable();
            XSLong number = new XSLong();
            XSDateTime dateTime = new XSDateTime();
            XSString indexName = new XSString();

            // Depth 0 is the managed element; its attributes are at depth 1, and the nested index
            // element and its name follow at depths 1 and 2.
            output.storeElement(++p, null, table.get(null, "managed"), 0, null, false);
            output.storeAttribute(++p, null, table.get(null, "id"), identifier, 1, null, null, true);

            number.attach(estimateSizeInMemory());
            output.storeAttribute(++p, null, table.get(null, "size"), number, 1, null, null, true);

            dateTime.attach(m_timestamp);
            output.storeAttribute(++p, null, table.get(null, "timestamp"), dateTime, 1, null, null, true);

            dateTime.attach(getLastAccessTime());
            output.storeAttribute(++p, null, table.get(null, "last-access"), dateTime, 1, null, null, true);

            number.attach(m_totalUsages);
            output.storeAttribute(++p, null, table.get(null, "usage"), number, 1, null, null, true);

            number.attach(m_score);
            output.storeAttribute(++p, null, table.get(null, "score"), number, 1, null, null, true);

            number.attach(m_currentUserCount);
            output.storeAttribute(++p, null, table.get(null, "current-users"), number, 1, null, null, true);

            number.attach(m_maximumUserCount);
            output.storeAttribute(++p, null, table.get(null, "max-users"), number, 1, null, null, true);

            output.storeAttribute(++p, null, table.get(null, "under-construction"),
                                  XSBoolean.getBoolean( this.isUnderConstruction() ), 1, null, null, true);

            output.storeElement(++p, null, table.get(null, "index"), 1, null, false);
            indexName.attach(getIndexStructure().toString());
            output.storeAttribute(++p, null, table.get(null, "name"), indexName, 2, null, null, true);

        } // describe(QueryRuntime,CharArrayReference,OutputSequence):void

        /*
         * (non-Javadoc)
         *
         * @see com.drabenix.xquery.framework.shared.IndexLock#unlock(boolean)
         */
        @Override
        public void unlock( boolean success )
        {
            // The registry monitor guards the space count, and it is released before
            // super.unlock() takes the lock's own monitor.
            synchronized( IndexRegistry.this )
            {
                long size = getIndexStructure().estimateSizeInMemory();
                // The space is added on every unlock, even when construction failed.
                m_currentSpaceUsage += size;

                // store this new estimate of the size
                m_estimatedSize = size;
            } // synchronized

            super.unlock( success );
        } // unlock(boolean):void

        /**
         * Test that the specified object is a decorator managing this index structure or references the same underlying object as this
         * object.
         *
         * @param structure
         *            The object to test.
         *
         * @return True if this object references the specified object.
         */
        public final boolean equals(IndexStructure structure) {
            // Accepts either this wrapper or the structure it wraps.
            return (this == structure || this.getIndexStructure().equals(structure));
        } // equals(IndexStructure):boolean

        /**
         * References this managed index. This method should be called when a caller starts using this managed structure.
         */
        public final void reference() {
            m_lastAccessTime = System.currentTimeMillis();
            // Each change in use resets the cached score so score() works it out again.
            m_score = Integer.MIN_VALUE;
            ++m_totalUsages;
            ++m_currentUserCount;
            if (m_currentUserCount > m_maximumUserCount) {
                m_maximumUserCount = m_currentUserCount;
            } // if
        }

        /**
         * Unreferences this managed index. This method should be called when a caller stops using this managed structure.
         */
        public final void unreference() {
            // Never drops below zero, so an extra release cannot make the count negative.
            if (m_currentUserCount > 0) {
                --m_currentUserCount;
            } // if
            m_score = Integer.MIN_VALUE;
        }

        /**
         * Returns the score associated with this structure. The score is a relative measure that helps an index manager to select
         * in-memory structures to purge.
         *
         * @return The score associated with this structure.
         */
        public final int score() {
            if (m_score < 0) {
                // Integer division; for example 1 current user, 2 maximum users and 4 usages give
                // (75 + 50) / 401 = 0, so most scores are 0.
                m_score = (m_currentUserCount * 75 + m_maximumUserCount * 25) / (m_totalUsages * 100 + 1);
            } // if
            return m_score;
        } // score():int

    } // class ManagedIndex

} // class IndexRegistry
