/*
 * Wraps one CacheEntry so it can take part in sorting as an ordered tuple. Nearly every CacheEntry
 * call is forwarded unchanged to the wrapped entry, and subclasses add the sort key values. The
 * wrapped entry is the state all methods share. Once clear or release has run it is null, so no
 * delegating method may be called on the tuple after that.
 */
package com.drabenix.xquery.dynamic.orderby;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.cache.CacheEntry;
import com.drabenix.xquery.cache.CacheSequence;
import com.drabenix.xquery.compile.types.ItemType;

public abstract class AbstractOrderedTuple implements OrderedTuple {

    public AbstractOrderedTuple(CacheEntry entry) {
        m_cacheEntry = entry;
    }


    public final CacheEntry getCacheEntry() {
        return m_cacheEntry;
    }


    /**
     * Releases the wrapped entry and drops this tuple's reference to it. MultiKeyOrderedTuple
     * extends this so that its key values are released as well.
     */
    public void clear() {
        m_cacheEntry.release();
        m_cacheEntry = null;
    }


    public final int getId() {
        return m_cacheEntry.getId();
    }


    /**
     * Counts a reference on the wrapped entry. Release, by contrast, goes through clear, which
     * releases the entry and detaches it from this tuple.
     */
    public final void reference() {
        m_cacheEntry.reference();
    }


    /**
     * Any override of clear runs here too, so releasing a multi-key tuple also frees its keys.
     */
    public final void release() {
        clear();
    }


    public final void reset() {
        m_cacheEntry.reset();
    }


    public final int next(
        int level,
        CacheSequence cacheSequence,
        int levelLimit,
        boolean outputNodeId,
        UniqueId uniqueId)
        {
        return m_cacheEntry.next(
            level, cacheSequence, levelLimit, outputNodeId, uniqueId);
    }


    public final void storeAll(
        int bytesRemaining,
        int level,
        QueryRuntime dynamicContext,
        OutputSequence bufferedOutput,
        int kind)
        throws TLException
    {
        m_cacheEntry.storeAll(
            bytesRemaining, level, dynamicContext, bufferedOutput, kind);
    }


    public final int storeNext(
        QueryRuntime dynamicContext,
        OutputSequence bufferedOutput,
        int level,
        int bytesRemaining,
        int kind)
        throws TLException
    {
        return m_cacheEntry.storeNext(
            dynamicContext, bufferedOutput, level, bytesRemaining, kind);
    }


    public final ItemType getItemType(QueryRuntime queryRuntime, int mode) {
        return m_cacheEntry.getItemType(queryRuntime, mode);
    }


    public final TypedValue bind(TypedValue typedValue, boolean makeHard) {
        return m_cacheEntry.bind(typedValue, makeHard);
    }


    public final void flush() {
        m_cacheEntry.flush();
    }


    public final void getDocumentURI(XSString documentURI)
        throws TLException
    {
        m_cacheEntry.getDocumentURI(documentURI);
    }


    public int getDepth() {
        return m_cacheEntry.getDepth();
    }


    public final NodeId getNodeId() throws TLException {
        return m_cacheEntry.getNodeId();
    }


    public final void getNodeKind(XSString string, int modifier)
        throws TLException
    {
        m_cacheEntry.getNodeKind(string, modifier);
    }


    public final void getNodeName(
        QueryRuntime queryRuntime, XSQName name, int mode)
        throws TLException
    {
        m_cacheEntry.getNodeName(queryRuntime, name, mode);
    }


    /**
     * Returns whatever shadow entry the wrapped entry creates. This tuple's key values are not
     * passed along.
     */
    public final CacheEntry shadow(int level, int nodeLimit)
    {
        return m_cacheEntry.shadow(level, nodeLimit);
    }

    /**
     * The entry being sorted; it is null after clear.
     */
    protected CacheEntry m_cacheEntry;
}
