/*
 * Contract for one recorded cache entry: an id, methods to step through its stored content and
 * write it to an OutputSequence, node accessors, and a factory for shadow entries. CacheDescriptor
 * orders entries by getId when merging and calls flush on each entry when it empties, unless told
 * to leave the entries intact.
 */
package com.drabenix.xquery.cache;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.compile.types.ItemType;

public interface CacheEntry {

    /**
     * Class descriptor for generated code, like Cache.CLASS.
     */
    ClassInfo CLASS = new ClassInfo(CacheEntry.class);

    //----------------------------------------------------------------------------

    int getId();

    //----------------------------------------------------------------------------

    void reference();
    void release();

    void reset();
    int next(int type, CacheSequence container, int mask, boolean value, UniqueId eventId);

    void storeAll(int outputMode, int shadowCount, QueryRuntime queryRuntime, OutputSequence output, int flags) throws TLException;
    int storeNext(QueryRuntime queryRuntime, OutputSequence output, int type, int flags, int mask) throws TLException;

    //----------------------------------------------------------------------------

    ItemType getItemType(QueryRuntime queryRuntime, int type);

    TypedValue bind(TypedValue typedValue, boolean bindTypedValue);

    void getDocumentURI(XSString documentURI) throws TLException;
    NodeId getNodeId() throws TLException;
    void getNodeKind(XSString nodeKind, int type) throws TLException;
    void getNodeName(QueryRuntime queryRuntime, XSQName xsQName, int type) throws TLException;

    int getDepth();

    //----------------------------------------------------------------------------
    void flush();

    //----------------------------------------------------------------------------
    // Shadow cache entry methods.

    CacheEntry shadow(int m_direction, int maxDepth);

}
