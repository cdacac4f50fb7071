/*
 * Stands in for an input sequence whose real source is chosen at run time, forwarding most calls
 * to a bound sequence that starts as the empty sequence. Sequences form a parent-child tree. load
 * creates and registers a child that stores its load arguments. includeMetaNode and decorate
 * resolve that child's meta references against its parent's. bind then either leaves the child
 * empty or loads it from the parent's bound sequence and passes the references on. Node iterators
 * already handed out are wrappers whose inner iterator is swapped at each bind, and the whole tree
 * shares the root's schema iterator.
 */
package com.drabenix.xquery.binding;

import com.drabenix.error.TLException;
import com.drabenix.util.ChainedIterator;
import com.drabenix.util.SingletonIterator;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xml.types.XSUntypedAtomic;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.io.AbstractInputSequence;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.io.NodeIterator;
import com.drabenix.xquery.io.RawOutputSequence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Represents the input sequence state of a single query runtime.
 */
public class DynamicInputSequence extends AbstractInputSequence implements com.drabenix.xquery.io.Iterable
{
    protected final DynamicQueriableInstance m_dynamicQueriable;

    protected final DynamicInputSequence m_dynamicParent;

    /**
     * Replaced by bind and setBinding; the constructor starts it as the empty sequence, so the
     * delegating methods work before any bind.
     */
    protected InputSequence m_bound;

    protected MetaNode m_metaNode;

    protected MetaReferenceSet m_bindings;

    protected int m_axis;

    protected int m_inputMode;

    protected boolean m_isResetRequired;

    /**
     * Starts true and is set by decorate or setBinding; bind reads it to choose between the empty
     * sequence and a real load.
     */
    protected boolean m_isEmpty;

    protected MetaNode m_parentNode;

    protected MetaReferenceSet m_parentBindings;

    protected boolean m_useIteration;

    /**
     * Created by useIteration; getIterator adds to it and bind rewires each entry, so iterators
     * already handed out follow later rebinds.
     */
    protected List<DynamicNodeIterator> m_nodeIterators;

    protected String m_lexical;

    protected SchemaIterator m_schemaIterator;

    protected boolean m_isParallelIterationRequired;

    protected boolean m_isParentDirect;

    /**
     * Shared by all instances and returned by getTypedValue when nothing is bound.
     */
    protected static final TypedValue EMPTY = new XSUntypedAtomic();

    /**
     * property definition that marks this sequence as dynamic
     */
    private static final PropertyDefinition IS_DYNAMIC_SEQUENCE_DEFINITION = InputSequenceProperties.getPropertyDefinition(InputSequenceProperties.IS_DYNAMIC_SEQUENCE);

    /**
     * Creates a dynamic input sequence.
     * 
     * @param dynamicQueriable the dynamic queriable instance this sequence belongs to
     * @param dynamicParent the dynamic parent of that sequence, or null at top level
     */
    protected DynamicInputSequence(DynamicQueriableInstance dynamicQueriable, DynamicInputSequence dynamicParent)
    {
        assert (dynamicQueriable != null) : "DynamicInputSequence(): dynamicQueriable is null.";
        m_dynamicQueriable = dynamicQueriable;
        m_dynamicParent = dynamicParent;
        m_bound = EmptySequence.getInstance();
        m_isEmpty = true;
        m_parentNode = SchemaDefinition.PSEUDO_ROOT; // top level until a parent meta node is included
        if (m_dynamicParent != null)
        {
            // Children reuse the root's schema iterator object instead of creating their own.
            m_schemaIterator = m_dynamicParent.m_schemaIterator;
        }
        else
        {
            m_schemaIterator = new SchemaIterator();
        }
    }

    public final void useIteration(boolean isParallel)
    {
        m_useIteration = true;
        m_isParallelIterationRequired = isParallel;
        // Each call makes a new list, so iterators handed out before a repeated call are no longer
        // rewired by bind.
        m_nodeIterators = new ArrayList<DynamicNodeIterator>();
    }

    public final void useIteration()
    {
        useIteration(true);
    }

    public final NodeIterator getIterator()
    {
        DynamicNodeIterator nodeIterator = new DynamicNodeIterator();
        if (m_bound != null)
        {
            nodeIterator.m_nodeIterator = m_bound.getIterator();
        }
        // Requires an earlier useIteration call; otherwise the list is null and this throws
        // NullPointerException.
        m_nodeIterators.add(nodeIterator);
        return nodeIterator;
    }

    public Iterator<PropertyDefinition> getProperties()
    {
        // The dynamic-sequence marker is appended after the bound sequence's own properties.
        return new ChainedIterator<PropertyDefinition>(m_bound.getProperties(), new Iterator[] { new SingletonIterator<PropertyDefinition>(IS_DYNAMIC_SEQUENCE_DEFINITION) });
    }

    public void getProperty(TypedValue value, QName name) throws TLException
    {
        // QNames are compared by reference, so only the constant itself is answered here; any
        // other instance, even with the same name, goes to the bound sequence.
        if (name == InputSequenceProperties.IS_DYNAMIC_SEQUENCE)
        {
            value.attach(XSBoolean.TRUE);
        }
        else
        {
            m_bound.getProperty(value, name);
        }
    }

    public final boolean isEmpty() throws TLException
    {
        // Asks the bound sequence instead of reading m_isEmpty, so before bind this reflects the
        // empty sequence set in the constructor.
        return m_bound.isEmpty();
    }

    public final void getDocumentURI(XSString result) throws TLException
    {
        if (m_bound != null)
        {
            m_bound.getDocumentURI(result);
        }
        else
        {
            result.makeEmpty();
        }
    }

    public final void getNodeKind(XSString result) throws TLException
    {
        if (m_bound != null)
        {
            m_bound.getNodeKind(result);
        }
        else
        {
            result.makeEmpty();
        }
    }

    public final void getNodeName(XSQName result) throws TLException
    {
        if (m_bound != null)
        {
            m_bound.getNodeName(result);
        }
        else
        {
            result.makeEmpty();
        }
    }

    public final ItemType getItemType() throws TLException
    {
        return (m_bound != null) ? m_bound.getItemType() : null;
    }

    public void create(String lexical, int axis, int inputMode, boolean isResetRequired)
    {
        m_lexical = lexical;
        m_axis = axis;
        m_inputMode = inputMode;
        m_isResetRequired = isResetRequired;
    }

    public final void includeMetaNode(int parentHandle, int handle)
    {
        assert (m_metaNode == null) : "DynamicInputSequence::includeMetaNode(): generic meta node already set.";
        // The parent's meta node is read at this moment, so the parent's includeMetaNode must run
        // first or the parent node becomes null. A top-level sequence keeps the pseudo root.
        m_metaNode = m_dynamicQueriable.getMetaNode(handle);
        if (m_dynamicParent != null)
        {
            m_parentNode = m_dynamicParent.m_metaNode;
        }
    }

    public InputSequence load(String lexical, int axis, int inputMode, boolean isResetRequired, boolean isParentDirect)
    {
        // newChildSequence is the overridable factory for child types. The child gets this
        // sequence as its parent and is returned unbound, so it holds no data until its own bind.
        DynamicInputSequence loadSequence = newChildSequence();
        loadSequence.create(lexical, axis, inputMode, isResetRequired);
        loadSequence.m_isParentDirect = isParentDirect;
        // Hands the child to the queriable instance; binding it is left to a later bind call on
        // the child.
        register(loadSequence);

        return loadSequence;
    }

    public final void start()
    {
        // intentional no op
    }

    public final boolean hasNext() throws TLException
    {
        return (m_bound != null) ? m_bound.hasNext() : false;
    }

    public final boolean next() throws TLException
    {
        return (m_bound != null) ? m_bound.next() : false;
    }

    public final void storeAll(OutputSequence stream, int copyMode) throws TLException
    {
        if (m_bound != null)
        {
            m_bound.storeAll(stream, copyMode);
        }
    }

    public final void storeAsBinary(RawOutputSequence stream) throws TLException
    {
        if (m_bound != null)
        {
            m_bound.storeAsBinary(stream);
        }
    }

    public final void end() throws TLException
    {
        if (m_bound != null)
        {
            m_bound.end();
        }
    }

    public final void reset() throws TLException
    {
        if (m_bound != null)
        {
            m_bound.reset();
        }
    }

    public final TypedValue getTypedValue() throws TLException
    {
        return (m_bound != null) ? m_bound.getTypedValue() : EMPTY;
    }

    public final UniqueId getUniqueId() throws TLException
    {
        return (m_bound != null) ? m_bound.getUniqueId() : null;
    }

    public final int getDepth()
    {
        return (m_bound != null) ? m_bound.getDepth() : super.getDepth();
    }

    public final InputSequence getBinding()
    {
        return m_bound;
    }

    public void bind(Queriable queriable) throws TLException
    {
        bind(queriable, null);
    }

    /**
     * Resolves the meta references of this sequence against the bindings of its parent and marks the sequence empty
     * if none are found.
     * 
     * @param queriable the queriable the current value corresponds to.
     * @throws TLException passed on from retrieval operations
     */
    public void decorate(Queriable queriable) throws TLException
    {
        m_parentBindings = (m_dynamicParent != null) ? m_dynamicParent.m_bindings : null;
        // Reads the parent's bindings at this point, so the parent must be decorated first; a
        // top-level sequence passes null.
        m_bindings = m_dynamicQueriable.decorate(m_schemaIterator, m_parentBindings, m_parentNode, m_metaNode);
        // A null result counts as empty, just like an empty set, so bind will attach the empty
        // sequence.
        m_isEmpty = (m_bindings != null) ? m_bindings.isEmpty() : true;
    }

    public void bind(Queriable queriable, TypedValue forValue) throws TLException
    {
        // The non-empty path iterates m_bindings, so decorate must have filled it before this
        // call.
        if (m_isEmpty)
        {
            m_bound = EmptySequence.getInstance();
            if (m_useIteration)
            {
                for (Iterator<DynamicNodeIterator> i = m_nodeIterators.iterator(); i.hasNext();)
                {
                    // Each wrapper gets a fresh iterator over the empty sequence, so none keeps
                    // reading a previous binding.
                    i.next().m_nodeIterator = m_bound.getIterator();
                }
            }
        }
        else
        {
            // Loads from the parent's bound sequence, so the parent must be bound before its
            // children.
            m_bound = createBinding(forValue);
            for (Iterator<MetaReference> i = m_bindings.iterator(); i.hasNext();)
            {
                MetaReference metaReference = i.next();
                // Passes each resolved reference's parent handle and handle to the new bound
                // sequence, in set order.
                m_bound.includeMetaNode(metaReference.getParentHandle(), metaReference.getHandle());
            }
            bindImplementations();
        }
    }

    protected DynamicInputSequence newChildSequence()
    {
        return new DynamicInputSequence(m_dynamicQueriable, this);
    }

    protected void bindImplementations() throws TLException
    {
        assert (m_bound != null) : "DynamicInputSequence::bindImplementations(): m_bound is null.";
        if (m_useIteration)
        {
            // When iteration is used, the bound sequence must implement Iterable, or this cast
            // throws ClassCastException.
            com.drabenix.xquery.io.Iterable iterable = ((com.drabenix.xquery.io.Iterable) m_bound);
            iterable.useIteration(m_isParallelIterationRequired);
            for (Iterator<DynamicNodeIterator> i = m_nodeIterators.iterator(); i.hasNext();)
            {
                DynamicNodeIterator nodeIterator = i.next();
                // The parallel flag is passed on before the wrappers each take a fresh iterator
                // from the new binding.
                nodeIterator.m_nodeIterator = iterable.getIterator();
            }
        }
    }

    protected void register(DynamicInputSequence dynamicInputSequence)
    {
        m_dynamicQueriable.register(dynamicInputSequence);
    }

    protected final void setBinding(InputSequence binding)
    {
        // A null binding resets to the empty sequence and marks it empty. A non-null one marks it
        // non-empty without touching m_bindings.
        if (binding != null)
        {
            m_isEmpty = false;
            m_bound = binding;
        }
        else
        {
            m_isEmpty = true;
            m_bound = EmptySequence.getInstance();
        }
    }

    protected InputSequence createBinding(TypedValue forValue) throws TLException
    {
        assert (m_dynamicParent != null) : "DynamicInputSequence::createBinding(): m_dynamicParent is null.";
        assert (m_dynamicParent.m_bound != null) : "DynamicInputSequence::createBinding(): m_dynamicParent.m_bound is null.";
        // Replays the arguments stored by create. Only child sequences can use this version, since
        // a top-level one has no parent to load from.
        return m_dynamicParent.m_bound.load(m_lexical, m_axis, m_inputMode, m_isResetRequired, m_isParentDirect);
    }

    public void startBinding() throws TLException
    {
        // intentional no op
    }

    protected static final class DynamicNodeIterator implements NodeIterator
    {
        protected NodeIterator m_nodeIterator;

        public final boolean nextNode(OutputSequence stream) throws TLException
        {
            return m_nodeIterator.nextNode(stream);
        }

        public final NodeId getPosition() throws TLException
        {
            return m_nodeIterator.getPosition();
        }

        public final void resetSequence() throws TLException
        {
            m_nodeIterator.resetSequence();
        }
    }
}
