package com.drabenix.xquery.compile.decoration;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.compile.Step;

/**
 * Mechanisms for Plan decorations that are associated with data-less meta-nodes.  Decoration
 * information for generic meta-nodes are inherited because the size of generic decorations may be
 * excessive.
 */
public class GenericDecoration
{
    // attributes:

    private final Queriable m_queriable;
    private final SchemaDefinition m_genericDefinition; // definition of the static queriable's
                                                        // schema.
    private final GenericDecoration m_parent; // parent generic decoration
    private final SchemaIterator m_schemaIterator; // temporary

    // Temporary:
    private final Stack m_stack;

    private boolean m_isActive; // should this decoration be active any scoping meta-node is active?
    private MetaNode m_metaNode; // most recent matching generic meta-node


    /**
     * Child generic decoration constructor.
     *
     * @param parent decoration of the parent meta-node.
     */
    private GenericDecoration(final GenericDecoration parent) {
        // Everything but the parent link and the mutable flags is shared with the parent; a child
        // starts with the parent's active flag and meta-node until decorate() replaces the
        // meta-node.
        m_queriable = parent.m_queriable;
        m_genericDefinition = parent.m_genericDefinition;
        m_parent = parent;
        m_schemaIterator = parent.m_schemaIterator;
        m_stack = parent.m_stack;
        m_isActive = parent.m_isActive;
        m_metaNode = parent.m_metaNode;

        // The iterator is shared with the parent, so creating a child re-targets the parent's
        // iterator at the same schema definition.
        m_schemaIterator.target(m_genericDefinition);
    }

    /**
     * Root-level (static queriable) generic decoration constructor.
     */
    public GenericDecoration(final Queriable queriable) {
        m_queriable = queriable;
        m_genericDefinition = queriable.getSchemaDefinition();
        m_parent = null;
        m_schemaIterator = new SchemaIterator();
        m_stack = new Stack();
        // The root starts at the pseudo-root, so the first child's decorate() resolves its step
        // from the schema's root.
        m_metaNode = SchemaDefinition.PSEUDO_ROOT;
        m_schemaIterator.target(m_genericDefinition);
    }


    /**
     * Creates a new decoration based on this one.
     */
    public final GenericDecoration newChild() {
        return new GenericDecoration(this);
    }

    /**
     * Assumes the context of this decoration.
     *
     * @param step Step whose generic metanode is to be decorated.
     */
    public final void decorate(final Step step) throws TLException {
        assert m_parent != null : "root-level generic decorations should not be re-decorated.";
        // The shared iterator and stack are cleared first so that only the meta-node found for
        // this step is left in them; whatever an earlier decoration left would otherwise be
        // counted.
        m_schemaIterator.clear();
        m_stack.clear();
        // The step is resolved against the parent's meta-node, not this one, so the parent
        // must have been decorated (or be the root) before this call. A failure to resolve is
        // reported to the caller rather than leaving a stale meta-node.
        step.setBase(m_queriable, m_schemaIterator, m_parent.m_metaNode, false,
                m_genericDefinition, m_stack);
        assert m_schemaIterator.getCount() == 1 : "should only be a single decorating meta-node.";
        m_metaNode = m_schemaIterator.next();
    }

    /**
     * Informs this object that it must notify the runtime.
     *
     * @param active true if this decoration must communicate with the runtime environment.
     *               false otherwise.
     */
    public final void markActive(final boolean active) {
        m_isActive = active;
    }

    /**
     * Accessor.
     *
     * @return true if this decoration must notify the runtime environment upon certain events.
     *         False otherwise.
     */
    public final boolean isActive() {
        // Activity is inherited: a decoration counts as active when it or any ancestor has been
        // marked active.
        return m_isActive || m_parent != null && m_parent.isActive();
    }

    /**
     * Accessor method.
     *
     * @return handle of the generic meta-node associated with this decoration.
     */
    public final int getGenericHandle() {
        return m_metaNode.getHandle();
    }

    /**
     * Provides an exact duplicate of this object.
     *
     * @return new generic decoration whose access can be independently configured.
     */
    public final GenericDecoration copy() {
        // The copy shares this object's parent (a root copies the root), and takes its active
        // flag and meta-node.
        final GenericDecoration copy = m_parent != null ? new GenericDecoration(m_parent)
                                                        : new GenericDecoration(m_queriable);
        copy.m_isActive = m_isActive;
        copy.m_metaNode = m_metaNode;
        return copy;
    }

    /**
     * Accessor method.
     *
     * @return parent.
     */
    public final GenericDecoration getParent() {
        return m_parent;
    }
}
