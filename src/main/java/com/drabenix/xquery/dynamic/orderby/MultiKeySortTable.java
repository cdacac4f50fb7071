package com.drabenix.xquery.dynamic.orderby;

import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.cache.CacheEntry;
import com.drabenix.xquery.cache.CacheSequence;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.dynamic.orderby.comparator.TupleComparator;

import java.util.Comparator;

/**
 * Sorts a stream of items using multiple sort keys. The table is sorted on
 * first key specified. A secondary key is used to sort elements only when
 * the primary key holds equal for two stream items. And so on, if more than
 * two keys are defined.
 */

public class MultiKeySortTable
    extends
        AbstractSortTable
    implements
        Comparator<CacheEntry> {

    // The following MethodInfo constants are used for code generation.

    public static final ClassInfo CLASS
        = new ClassInfo(MultiKeySortTable.class);


    public static final ConstructorInfo CONSTRUCTOR
        = new ConstructorInfo(
                    CLASS,
                    new Class[] {
                        QueryRuntime.class,
                        int.class,
                        boolean.class
                    }
        );

    // The following 4-args method associates a key index (first int) with
    // its order specs (is ascending, has empty least). The last 'int' is the
    // id of the key's base atomic type.
    public static final MethodInfo SET_ORDERING_CRITERIA
        = new MethodInfo(
                    CLASS,
                    "setOrderingCriteria",
                    new Class[] {
                        int.class,
                        boolean.class,
                        boolean.class,
                        int.class
                    },
                    (void.class)
        );


    /**
     * keyCount must be at least 2. The key() method and compare() both assume every tuple holds
     * exactly keyCount keys.
     */
    public MultiKeySortTable(QueryRuntime rt, int keyCount, boolean stable) {
        super(rt, stable);
        assert keyCount > 1;
        m_keyCount = keyCount;
        m_comparators = new TupleComparator[keyCount];
    }


   // it will be called by the sorter
    final public int compare(CacheEntry e1, CacheEntry e2) {
        TypedValue[] lhsValues
            = ((MultiKeyOrderedTuple) e1).getTypedValues();
        TypedValue[] rhsValues
            = ((MultiKeyOrderedTuple) e2).getTypedValues();

        assert lhsValues.length == m_keyCount;
        assert rhsValues.length == m_keyCount;

        // we compare items within same key position in multi key for order
        int result = 0;
        for (int i = 0; i < m_keyCount; i++) {
            // setOrderingCriteria must have been called for every index before sorting, or this
            // throws NullPointerException.
            result = m_comparators[i].compare(lhsValues[i], rhsValues[i]);
            if (result != 0) {
                break;
            }
        }
        return result;
    }


    protected final Comparator<CacheEntry> getComparator() {
        return this;
    }


    // keys arrive in reverse order and are stored back to front
    public final void key(TypedValue typedValue) {
        assert typedValue != null :
            "MultiKeySortTable::key(): typedValue is null.";

        // A new key array starts with each entry. Setting m_keys to null after each add is what
        // forces this.
        if (m_keys == null) {
            m_keys = new TypedValue[m_keyCount];
            m_offset = 0;
        }

        assert m_offset < m_keys.length :
            "MultiKeySortTable::key(): m_offset out of bounds.";
                m_keys[m_keys.length - m_offset - 1] = typedValue;
        m_offset++;
    }


    public void endCacheEntry(CacheEntry cacheEntry, boolean matchLastNode) {
        // The entry is kept only if the renderer holds data for it. Its keys are attached at that
        // point.
        super.endCacheEntry(cacheEntry, false);
        if (m_cacheRenderer.hasData(cacheEntry)) {
            add(m_keys, cacheEntry);
        }
        else {
            // Since we have no data flag that we can check, release the
            // plug and check if the count goes to zero
            cacheEntry.reference();
            cacheEntry.release();
        }

        // The next entry must start a fresh key array, because the tuple keeps this one by
        // reference.
        m_keys = null;
    }


    public void shadow(CacheSequence cacheSequence) {
        assert cacheSequence != null :
        "ShadowCache::shadow(): cacheSequence is null.";
        // The shadow of the sequence takes the pending keys, just as an ordinary entry would.
        add(m_keys, cacheSequence.shadow());
        m_keys = null;
    }


    /**
     * Each index may be set only once. The type id is converted to a base atomic type before a
     * comparator is chosen.
     */
    public final void setOrderingCriteria(
                    int index,
                    boolean isAscending,
                    boolean hasEmptyLeast,
                    int typeId) {
        assert m_comparators[index] == null;
        m_comparators[index] =
                TupleComparator.getComparator(
                    isAscending,
                    hasEmptyLeast,
                    BaseAtomicType.getBaseAtomicType(typeId)
                );
        assert m_comparators[index] != null;
    }

    public void add(TypedValue[] typedValues, CacheEntry cacheEntry) {
        m_cacheDescriptor.add(
            new MultiKeyOrderedTuple(typedValues, cacheEntry));
    }


    protected void printTuples() {
        System.out.println("Starts of of tuples...");
        CacheEntry[] elementArray = m_cacheDescriptor.getEntries();
        int n = m_cacheDescriptor.getCount();
        for(int i = 0; i < n; i++) {
            System.out.println("Value " + i + " = " + elementArray[i].toString());
        }
        System.out.println("End of of tuples...");
    }

    private final int  m_keyCount;
    private final TupleComparator [] m_comparators;
    protected TypedValue[] m_keys;
    protected int m_offset;
}
