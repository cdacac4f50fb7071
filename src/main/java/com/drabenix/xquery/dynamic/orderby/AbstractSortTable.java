/*
 * Collects cache entries as sortable tuples and reorders them in place before they are read back
 * as an input sequence. Generated code reaches key and order through the KEY and ORDER
 * descriptors. order sorts the descriptor's entry array with the subclass comparator. Reading is
 * delegated almost entirely to m_topLevel, and m_index counts advanced items against the
 * descriptor's count. Building or loading a document through this table is refused.
 */
package com.drabenix.xquery.dynamic.orderby;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.cache.Cache;
import com.drabenix.xquery.cache.CacheEntry;
import com.drabenix.xquery.cache.CacheSequence;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.NodeIterator;
import com.drabenix.xquery.io.RawOutputSequence;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

/**
 * The helper class for sort table.
 */
public abstract class AbstractSortTable extends Cache implements InputSequence{

    // The following MethodInfo constants are used for code generation.
    public static final ClassInfo CLASS
        = new ClassInfo(AbstractSortTable.class);

    /**
     * Describes key(TypedValue) with a void return, so generated code can pass each sort key value
     * to the table.
     */
    public static final MethodInfo KEY
        = new MethodInfo(
                CLASS,
                "key",
                TypedValue.class, (void.class)
        );

    /**
     * Describes the no-argument order() call that sorts the collected tuples.
     */
    public static final MethodInfo ORDER 
        = new MethodInfo(
                CLASS,
                "order",
                (void.class)
        );


    protected AbstractSortTable(QueryRuntime queryRuntime, boolean stable) {
        super(queryRuntime);
        m_doStableSort = stable;
    }
    public final boolean isAtomic() {
        return false;
    }

    public final void useIteration(boolean useIteration) {
        m_topLevel.useIteration(useIteration);
    }


    public final NodeIterator getIterator() {
        return m_topLevel.getIterator();
    }

    public Iterator<PropertyDefinition> getProperties() {
        return m_topLevel.getProperties();
    }


    public final void getProperty(TypedValue typedValue, QName name) {
        m_topLevel.getProperty(typedValue, name);
    }

    public final boolean isEmpty() {
        return m_topLevel.isEmpty();
    }


    public final void getDocumentURI(XSString uri) throws TLException {
        assert m_topLevel != null :
        "AbstractSortTable::getDocumentURI(): m_topLevel is null.";

        m_topLevel.getDocumentURI(uri);
    }


    public final void getNodeKind(XSString kind) throws TLException {
        assert m_topLevel != null :
        "AbstractSortTable::getNodeKind(): m_topLevel is null.";
        m_topLevel.getNodeKind(kind);
    }


    public final void getNodeName(XSQName qName) throws TLException {
        assert m_topLevel != null :
        "AbstractSortTable::getNodeName(): m_topLevel is null.";

        m_topLevel.getNodeName(qName);
    }


    public final ItemType getItemType() {
        assert m_topLevel != null :
        "AbstractSortTable::getItemType(): m_topLevel is null.";

        return m_topLevel.getItemType();
    }


    public final int getDepth() {
        return m_topLevel.getDepth();
    }


    /**
     * Building a document through a sort table is refused. This method and the two that follow
     * throw UnsupportedOperationException.
     */
    public final void create(
            String name,
            int qNameId,
            int expectedSize,
            boolean isSchemaAware) {
        throw new UnsupportedOperationException();
    }


    public final void includeMetaNode(int expectedSize, int depth) {
        throw new UnsupportedOperationException();
    }


    public final InputSequence load(
            String name,
            int rootQNameId,
            int expectedSize,
            boolean isSchemaAware,
            boolean isDiagnostics) {
        throw new UnsupportedOperationException();
    }


    public final void start() {
        assert m_topLevel != null :
        "AbstractSortTable::start(): m_topLevel is null.";

        m_topLevel.start();
    }


    /**
     * True while fewer items have been advanced than the descriptor holds. For example, with 3
     * entries it stays true until next has run three times.
     */
    public final boolean hasNext() {
        return m_index < m_cacheDescriptor.getCount();
    }


    /**
     * The counter is bumped before delegating, so it advances even if m_topLevel reports no
     * further item.
     */
    public final boolean next() {
        m_index++;
        return m_topLevel.next();
    }


    public final void storeAll(OutputSequence output, int level)
    throws
    TLException {
        assert m_topLevel != null :
        "AbstractSortTable::storeAll(): m_topLevel is null.";

        m_topLevel.storeAll(output, level);
    }


    public final void storeAsBinary(RawOutputSequence output)
    throws
    TLException {
        assert m_topLevel != null :
        "AbstractSortTable::storeAsBinary(): m_topLevel is null.";

        m_topLevel.storeAsBinary(output);
    }


    public void end() throws TLException {
        assert m_topLevel != null :
        "AbstractSortTable::end(): m_topLevel is null.";

        m_topLevel.end();
    }

    public final void reset() {
        assert m_topLevel != null :
        "AbstractSortTable::reset(): m_topLevel is null.";

        // Rewinding clears the local counter as well as the delegate, so hasNext and next stay in
        // step after a reset.
        m_index = 0;

        m_topLevel.reset();
    }


    public abstract void key(TypedValue typedValue);


    public final TypedValue getTypedValue() throws TLException {
        assert m_topLevel != null :
        "AbstractSortTable::getTypedValue(): m_topLevel is null.";

        return m_topLevel.getTypedValue();
    }


    public final UniqueId getUniqueId() {
        assert m_topLevel != null :
        "AbstractSortTable::getUniqueId(): m_topLevel is null.";

        return m_topLevel.getUniqueId();
    }


    public Object discover(QName key, QName value) {
        return m_topLevel.discover(key, value);
    }



    /**
     * Entries are dropped from the descriptor first, then the base class flushes its own state.
     */
    public void flush() {
        clear();
        super.flush();
    }


    /**
     * Writes one typed value as a complete content item. Earlier open content is closed first,
     * then the header, the value and the footer are written in that order through the renderer.
     */
    public void storeTypedValue(TypedValue typedValue)
    throws
    TLException {
        assert m_cacheRenderer != null :
        "Cache::storeCData(): m_cacheRenderer is null.";

        closePriorContent();

        m_cacheRenderer.putContentHeader(0, typedValue);

        m_cacheRenderer.storeTypedValue(typedValue);

        m_cacheRenderer.putAllFooter();
    }



    public void close() {
        clear();
        super.close();
    }

    /**
     * With zero or one entries nothing is sorted. Only the first n slots of the entry array are
     * sorted, because the array may be larger than the count. Arrays.sort on objects keeps equal
     * elements in their original order and HeapSorter does not, so m_doStableSort picks between
     * them.
     */
    public void order() throws TLException {
        int n = m_cacheDescriptor.getCount();
        if (n > 1) {
            CacheEntry[] elementArray = m_cacheDescriptor.getEntries();
            Comparator comparator = getComparator();
            if (!m_doStableSort) {
                HeapSorter.sort(elementArray, n, comparator);
            }
            else {
                Arrays.sort(elementArray, 0, n, comparator);
            }
        }
    }


    protected abstract Comparator<CacheEntry> getComparator();


    protected void clear() {
        m_cacheDescriptor.flush();
    }

    /**
     * The sequence that all reading and rendering calls are forwarded to. The asserting methods
     * require it to be non-null.
     */
    protected CacheSequence m_topLevel;
    protected boolean m_doStableSort;
    /**
     * Number of items advanced since the last reset; hasNext compares it against the descriptor
     * count.
     */
    protected int m_index;

}
