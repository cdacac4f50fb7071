/*
 * Describes the lock an update needs as a pessimistic or optimistic flag plus an optional set of
 * schema node indexes tied to one queriable. getInstance builds instances from a string whose
 * chars are indexes and reuses two shared instances when no nodes are given. getCandidateNodes
 * later resolves those indexes to MetaNodes through the schema of the queriable found in the
 * dynamic context. The ClassInfo, MethodInfo and FieldInfo constants name getInstance and the two
 * shared fields for the codegen package.
 */
package com.drabenix.xquery.update;

import com.drabenix.util.BitVector;
import com.drabenix.util.NullIterator;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.FieldInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.dynamic.DynamicContext;

import java.util.Iterator;

/**
 * Information about what kind of lock a pushdown expression requires,
 * along with an optional set of candidate nodes.
 */
public class LockModel {
    /**
     * Shared instances with no candidate nodes and queriable index -1; getInstance returns them
     * whenever the node string is null or empty.
     */
    public static final LockModel PESSIMISTIC =
            new LockModel(true, -1, null);
    public static final LockModel OPTIMISTIC =
            new LockModel(false, -1, null);
    
    private final boolean m_isPessimistic;
    private final int m_queriableIndex;
    private final BitVector m_nodes;
    
    public static final ClassInfo CLASS = new ClassInfo(LockModel.class);
    
    /**
     * Names getInstance by string, so it has to match that method's parameter list (boolean, int,
     * CharSequence) and return type.
     */
    public static final MethodInfo GET_INSTANCE = new MethodInfo(CLASS,
            "getInstance", new Class[] { boolean.class, int.class,
                CharSequence.class }, LockModel.class);

    public static final FieldInfo PESSIMISTIC_FIELD = new FieldInfo(CLASS,
            "PESSIMISTIC", true);

    public static final FieldInfo OPTIMISTIC_FIELD = new FieldInfo(CLASS,
            "OPTIMISTIC", true);
    
    private LockModel(final boolean isPessimistic, final int queriableIndex,
            final BitVector nodes) {
        m_isPessimistic = isPessimistic;
        m_queriableIndex = queriableIndex;
        m_nodes = nodes;
    }
    
    public static LockModel getInstance(final boolean isPessimistic,
            final int queriableIndex, final CharSequence nodes) {
        LockModel result;
        // An empty set collapses to a shared instance and the given queriable index is dropped;
        // since those instances have no nodes, getCandidateNodes never looks up index -1.
        if (nodes == null || nodes.length() == 0) {
            result = isPessimistic ? PESSIMISTIC : OPTIMISTIC;
        } else {
            final BitVector v = new BitVector();
            for (int i = 0, length = nodes.length(); i < length; i++) {
                v.set(nodes.charAt(i));
            }
            result = new LockModel(isPessimistic, queriableIndex, v); 
        }
        return result;
    }
    
    /**
     * Returns <code>true</code> if a pessimistic lock should be used.
     * 
     * @return <code>true</code> if a pessimistic lock should be used
     */
    public final boolean isPessimistic() {
        return m_isPessimistic;
    }
    
    /**
     * Returns <code>true</code> if an optimistic lock should be used.
     * 
     * @return <code>true</code> if an optimistic lock should be used
     */
    public final boolean isOptimistic() {
        return !m_isPessimistic;
    }
    
    /**
     * Returns an iterator of {@link MetaNode}s that should be considered
     * for the lock.
     * 
     * @param context the dynamic context
     * @return an iterator of {@link MetaNode}s
     */
    public final Iterator<MetaNode> getCandidateNodes(
            final DynamicContext context) {
        Iterator<MetaNode> result;
        if (m_nodes == null) {
            result = NullIterator.getInstance();
        } else {
            // Looked up only when there are nodes; the schema is captured once and used by the
            // iterator for every index.
            final SchemaDefinition schema = context.getQueriable(m_queriableIndex).getSchemaDefinition();
            Iterator<MetaNode> it = new Iterator<MetaNode>() {
                final BitVector.Iterator m_iterator = m_nodes.iterator();
                int m_peek = -1;
                int m_next = -1;
                
                public final boolean hasNext() {
                    // hasNext pulls one index ahead into m_peek and keeps it until next consumes
                    // it, so repeated hasNext calls do not skip indexes; a negative index from the
                    // bit iterator is treated as the end.
                    if (m_peek < 0) {
                        m_peek = m_iterator.next();
                    }
                    return m_peek >= 0;
                }
                public final MetaNode next() {
                    MetaNode result;
                    if (m_peek >= 0) {
                        result = schema.getMetaNode(m_peek);
                        m_peek = -1;
                    } else {
                        final int next = m_iterator.next();
                        result = next < 0 ? null : schema.getMetaNode(next);
                    }
                    return result;
                }
                public final void remove() {
                    m_nodes.unset(m_next);
                }
            };
            result = it;
        }
        return result;
    }
}
