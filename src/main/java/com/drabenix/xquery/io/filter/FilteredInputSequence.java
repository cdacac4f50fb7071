package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Log;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.SimpleNodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.Atomizer;
import com.drabenix.xquery.generic.GenericMetaNode;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.AbstractInputSequence;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.NodeIterator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Base class for stream filters.
 */
public abstract class FilteredInputSequence extends AbstractInputSequence
   implements Context, InputSequence, com.drabenix.xquery.io.Iterable
{
   /** NoContext marker */
   protected static final Node NO_CONTEXT = new ContextElement(null, SimpleNodeId.EMPTY, 0, -1);

   /** Navigate atomize iterated input mode */
   protected static final int NAVIGATE_ATOMIZE_ITERATED = -1;

   /** Static ClassInfo definition */
   public static final ClassInfo CLASS = new ClassInfo(FilteredInputSequence.class);

   /** clear() MethodInfo definition */
   public static final MethodInfo CLEAR =
      new MethodInfo(CLASS, "clear", void.class);

   /** current query execution context */
   private final QueryRuntime m_queryRuntime;

   /** reference to cached storage state data */
   private final CachedStorageState m_cachedStorageState;

   /** list of input-sequences for which I am shared context */
   protected final List<InputSequence> m_children; // Context support

   /** completion flag and synchronizer */
   protected final QueueMediator m_synchro;

   /** Underlying Schema definition */
   protected SchemaDefinition m_schemaDefinition;

   /** shared context parent */
   protected FilteredInputSequence m_parent; // Context support

   /** filter model */
   protected FilterModel m_filterModel;

   /** filtered stream of events */
   protected NodeQueue m_nodeQueue;

   /** typed value of the current node */
   protected TypedValue m_typedValue;

   /** special typed-value buffer */
   protected TypedValue m_xsString;

   /** projected typed-value of the current node - null if not used */
   protected TypedValue m_actualValue;

   /** input mode */
   protected int m_inputMode;

   /** current context */
   protected Node m_current; // Context support

   /** arg0 sequence type */
   protected SequenceType m_sequenceType;

   /** reset required flag */
   private boolean m_isResetRequired;

   /** atomize operator */
   protected Atomizer m_atomizer;

   /** unique-id buffer for output */
   protected UniqueId m_uniqueId;

   /** input-sequence axis */
   private int m_axis;

   /** name for this input */
   protected String m_lexical;

   /** under descendant axis for at least one meta-node */
   private boolean m_isUnderDescendant;

   /** meta-nodes for which I am shared context */
   private Set<MetaNode> m_metaNodes; // Context support

   /** forward/reverse context */
   private Context m_context;

   /** forward context */
   private Context m_forwardContext;

   /** reverse context */
   private Context m_reverseContext;

   /** reverse axis indicator */
   private boolean m_isReverseAxis;

   /** indicates whether the current event stream is potentially recursive */
   private boolean m_isPotentiallyRecursive;

   /** reverse node-queue chain of the children */
   private ReverseNodeQueue m_reverseChain;
   /** this sequence's own reverse queue, if its axis is a reverse one */
   private ReverseNodeQueue m_reverseQueue;

   /** shared context for my children */
   private Context m_parentContext; // context support

   /** parallel iteration required */
   protected boolean m_isParallelIterationRequired;

   /** 'self' axis indicator flag */
   private boolean m_isSelfAxis;

   protected FilteredInputSequence(QueryRuntime queryRuntime, QueueMediator synchro,
      GenericSchemaDefinition schemaDefinition, FilterModel filterModel,
      CachedStorageState cachedStorageState)
   {
      assert synchro != null : "FilteredInputSequence(): completionFlag is null.";
      assert filterModel != null : "FilteredInputSequence(): filterModel is null.";

      m_queryRuntime = queryRuntime;
      m_parent = null;
      m_synchro = synchro;
      m_filterModel = filterModel;
      m_schemaDefinition = schemaDefinition;
      m_children = new ArrayList<InputSequence>();
      m_typedValue = null;
      m_metaNodes = new HashSet<MetaNode>();
      m_uniqueId = null;
      m_cachedStorageState = cachedStorageState;
   }

   protected FilteredInputSequence(FilteredInputSequence parent,
      String lexical, int axis, int inputMode, boolean isResetRequired, boolean hasContext)
   {
      this(parent.m_queryRuntime, parent.m_synchro, (GenericSchemaDefinition) parent.m_schemaDefinition,
         parent.m_filterModel, parent.m_cachedStorageState);
      m_parent = parent;
      create(lexical, axis, inputMode, isResetRequired, hasContext);
   }

   /**
    * {@inheritDoc}
    * 
    * @see Context#getModelPosition
    */
   public final int getModelPosition()
   {
      return m_context.getModelPosition(); // route to actual context
   }

   /**
    * {@inheritDoc}
    * 
    * @see Context#contains
    */
   public final boolean contains(int counter, int extent, boolean isSelf, boolean evaluate)
      throws TLException
   {
      return m_context.contains(counter, extent, isSelf, evaluate); // route to actual context
   }

   /**
    * {@inheritDoc}
    * 
    * @see Context#after
    */
   public final boolean after(int counter) throws TLException
   {
      // route to actual context
      return m_context.after(counter);
   }

   /**
    * {@inheritDoc}
    * 
    * @see Context#before
    */
   public final boolean before(int counter) throws TLException
   {
      // route to actual context
      return m_context.before(counter);
   }

   /**
    * Determines whether the context is bounded.
    * 
    */
   public final boolean isBounded()
   {
      return m_context.isBounded();
   }

   /**
    * {@inheritDoc}
    * 
    * @see InputSequence#getProperties()
    */
   @Override
   public Iterator<PropertyDefinition> getProperties()
   {
      return m_current != null ? m_current.getProperties() : PropertyAccessor.NO_PROPERTIES;
   }

   /**
    * {@inheritDoc}
    * 
    * @see InputSequence#getProperty(TypedValue, QName)
    */
   public void getProperty(TypedValue result, QName name) throws TLException
   {
      assert name != null;
      assert result != null;

      if (m_current != null)
         m_current.getProperty(result, name);
      else
         result.makeEmpty();
   }

   /**
    * {@inheritDoc}
    * 
    * @see InputSequence#isEmpty()
    */
   public boolean isEmpty()
   {
      // no additional synchronization required since only 'next' invalidates 'm_current'
      // and that method is already externally protected with respect to ::isEmpty
      return m_current == null;
   }


   /**
    * {@inheritDoc}
    * 
    * @see InputSequence#getDocumentURI
    */
   public void getDocumentURI(XSString result) throws TLException
   {
      assert result != null : "FilteredInputSequence::getDocumentURI(): xsString is null.";
      if (m_current != null && m_current.getDocumentURI() != null)
         result.attach(m_current.getDocumentURI());
      else
         result.makeEmpty();
   }

   /**
    * {@inheritDoc}
    * 
    * @see InputSequence#getNodeKind(XSString)
    */
   @Override
   public void getNodeKind(XSString result) throws TLException
   {
      if (m_current != null)
         m_current.getNodeKind(result);
      else
         result.makeEmpty();
   }

   /**
    * {@inheritDoc}
    * 
    * @see InputSequence#getNodeName 
    */
   @Override
   public void getNodeName(XSQName result) throws TLException
   {
      if (m_current != null)
         m_current.getName(result);
      else
         result.makeEmpty();
   }

   /**
    * {@inheritDoc}
    * 
    * @see InputSequence#getItemType()
    */
   public ItemType getItemType() throws TLException
   {
      return m_current != null ? m_current.getItemType(m_inputMode) : null;
   }

   /**
    * {@inheritDoc}
    * 
    * @see InputSequence#getDepth
    */
   public int getDepth()
   {
      return m_current != null ? m_current.getDepth() : -1;
   }

   /**
    * Called to register a meta-node against the underlying streaming model.
    * 
    * @param elementCount  Number of elements enclosed within this scope.
    * @param metaNodeIndex Index of meta-node being registered.
    * @throws TLException If an error occurs while registering the model.
    */
   public void includeMetaNode(int elementCount, int metaNodeIndex) throws TLException
   {
      assert m_filterModel != null : "FilteredInputSequence::includeMetaNode(): m_filterModel is null.";

      // A self atomization over a text(), comment(), processing-instruction() or node() step has
      // no meta-node of its own to hang on: it is routed as its parent is, not from the meta-node
      // (or root) above that step.
      boolean kind = m_isSelfAxis && m_inputMode == InputMode.NAVIGATE_ATOMIZE && (m_parent.m_inputMode == InputMode.NAVIGATE_COMMENT
         || m_parent.m_inputMode == InputMode.NAVIGATE_PI || m_parent.m_inputMode == InputMode.NAVIGATE_TEXT || m_parent.m_inputMode == InputMode.NAVIGATE_CHILDREN);
      int mode = kind ? m_parent.m_inputMode : m_inputMode, axisType = kind ? m_parent.m_axis : m_axis;

      // An index of 0 or below registers the pseudo-root instead of a schema meta-node; the Set
      // makes a repeated registration of the same meta-node do nothing.
      if (metaNodeIndex > 0) {

         // Get the meta-node in random-access mode
         GenericMetaNode metaNode = (GenericMetaNode) m_schemaDefinition.getMetaNode(metaNodeIndex);
         if (m_metaNodes.add(metaNode)) {

            // register the model
            m_filterModel.register(metaNode, this, mode, axisType);
            // Modes 3, 5, 6 and 7 select the nodes that FilterCompiler adds below the meta-node on
            // this sequence's axis, so that step is the one judged here.
            GenericMetaNode leaf = (m_inputMode == InputMode.NAVIGATE_COMMENT || m_inputMode == InputMode.NAVIGATE_PI || m_inputMode == InputMode.NAVIGATE_TEXT || m_inputMode == InputMode.NAVIGATE_BINARY)
               ? new GenericMetaNode(0, metaNode, null, 0, m_axis, null) : metaNode;
            int axis = leaf.getAxisType();

            // The correlated node is the nearest ancestor of the meta-node that the parent
            // handles, or the pseudo-root when there is no parent, or null when no ancestor
            // matches.
            MetaNode correlated;
            if (m_parent != null)
               correlated = m_parent.correlate(metaNode);
            else
               correlated = SchemaDefinition.PSEUDO_ROOT;
            // determine whether this input sequence delivers descendants
            m_isUnderDescendant = leaf.isUnderDescendant(correlated);

            // A descendant that is not directly under the correlated node is
            // handled as axis type 4.
            if (m_isUnderDescendant &&
               correlated != leaf.getParent() &&
               axis == 3) axis = 4;

            // Axis types 5, 7 and 4 deliver nodes that need not be immediate children; types 5 and
            // 7 also include the context node itself.
            if (axis == 5 ||
               axis == 7 ||
               axis == 4) {

               if (axis != 4)
                  m_nodeQueue.includeSelf();

               m_nodeQueue.markAsNonImmediate();
            }

            // If parent and this context are both descendant, mark the node queue
            // as non-immediate.
            if (m_parent != null && m_parent.m_isUnderDescendant && m_isUnderDescendant)
               m_nodeQueue.markAsNonImmediate();

            // If the parent keeps its current node for replay, this queue must do the same so both
            // can restart together.
            if (m_parent != null && m_parent.m_nodeQueue.isCurrentSaved())
               m_nodeQueue.saveCurrent();

            // Handle the case in which the parent matches the meta-node and I
            // need to enforce it.
            if (m_parent != null && m_parent.m_metaNodes.contains(leaf))
               m_nodeQueue.includeSelf();
         }
      } else if (m_metaNodes.add(SchemaDefinition.PSEUDO_ROOT)) {
         // Under a parent, the pseudo-root registration also includes the context node itself.
         if (m_parent != null)
            m_nodeQueue.includeSelf();
         m_filterModel.register(this, mode, axisType);
      }
   }

   /**
    * {@inheritDoc}
    * 
    * @see InputSequence#create
    */
   public void create(String lexical, int axis, int inputMode, boolean isResetRequired)
   {
      create(lexical, axis, inputMode, isResetRequired, true);
   }

   /**
    * {@inheritDoc}
    * 
    * @see InputSequence#load 
    */
   public final InputSequence load(String lexical, int axis, int inputMode,
      boolean isResetRequired, boolean hasContext) throws TLException
   {
      // reset is required for me or it is required for a child
      isResetRequired |= m_isResetRequired;

      // start processing describes specific details to be taken care of
      // by specialized stream processors.
      InputSequence request = loadImpl(lexical, axis, inputMode, isResetRequired, hasContext);

      // need to resolve child contexts on reset
      m_children.add(request);

      return request;
   }

   /**
    * {@inheritDoc}
    * 
    * @see InputSequence#hasNext()
    */
   public boolean hasNext() throws TLException
   {
      return m_nodeQueue.hasNext(m_current, m_parentContext);
   }

   /**
    * {@inheritDoc}
    * 
    * @see InputSequence#next()
    */
   public boolean next() throws TLException
   {
      assert m_parent == null || m_parent.m_current != null : "FilteredInputSequence::next(): no context!";

      // reset undefined children if recursion is involved
      if (m_current != null && m_current.isRecursive() && m_isPotentiallyRecursive) {
         resetChildren();
      }

      // A reverse axis delivers context in a different order, so children must restart each time a
      // new node becomes current.
      if (null == (m_current = m_nodeQueue.next(m_parentContext, m_isSelfAxis))) {
         // nothing to do when the sequence is exhausted
      } else if (m_isReverseAxis) {
         // children of a reverse axis must converge on the new context
         resetChildren();
      }

      // Any projected value was computed for the previous node and is recomputed lazily.
      m_actualValue = null;
      return m_current != null;
   }

   /**
    * {@inheritDoc}
    * 
    * @see InputSequence#storeAll 
    */
   public void storeAll(OutputSequence resultSequence, int type) throws TLException
   {
      // Modes 8 and 1 produce atomic values that are stored as a typed value; every other mode
      // copies the queued nodes relative to the parent's current node.
      if ((m_inputMode != InputMode.NAVIGATE_ATOMIZE) &&
         (m_inputMode != InputMode.NAVIGATE_CONTENT)) {
         if (m_current != null)
            m_nodeQueue.storeAll(m_parent != null ? m_parent.m_current : NO_CONTEXT,
               m_cachedStorageState, resultSequence, type);
      } else {
         // If this is an atomic value, then we compute its value and
         // store it to the result.
         if (m_actualValue == null)
            computeTypedValue();
         // With a positive type the value is stored as text; otherwise it is stored as a typed
         // value. An empty value stores nothing.
         if (!m_actualValue.isEmpty())
            if (type > 0)
               resultSequence.storeText(0, m_actualValue, type, true);
            else
               resultSequence.storeTypedValue(m_actualValue);
      }
   }

   /**
    * {@inheritDoc}
    * 
    * @see InputSequence#reset
    */
   public void reset()
   {
      if (m_reverseQueue != null)
         m_reverseQueue.forgetAnswered();
      reset(false);
   }

   /**
    * {@inheritDoc}
    * 
    * @see InputSequence#getTypedValue()
    */
   public TypedValue getTypedValue() throws TLException
   {
      assert m_inputMode != InputMode.NAVIGATE_CONTEXT : "FilteredInputSequence::getTypedValue(): "
         + "NAVIGATE_CONTEXT does not support getTypedValue.";

      // Modes that allocated a buffer compute and cache the value; others, such as mode 0, fall
      // back to a lazily created atomizer.
      if (m_typedValue != null) {
         if (m_actualValue == null)
            computeTypedValue();
         return m_actualValue;
      }

      if (m_atomizer == null)
         m_atomizer = new Atomizer(!isEmptyAtomizedAsEmpty());
      return m_atomizer.atomize(this);
   }

   /**
    * {@inheritDoc}
    * 
    * @see InputSequence#getUniqueId 
    */
   public UniqueId getUniqueId() throws TLException
   {
      ensureUniqueId();

      if (m_current != null) {
         CharArrayReference id = m_current.getOwnerDocumentURI(); // owner document id

         if (id == null) {
            // owner not set, so I need to identify my source
            id = identify();
         }

         // The document id is updated when it is not yet set or differs from the new id.
         if (m_uniqueId.getDocumentId() == null ||
            !m_uniqueId.getDocumentId().equals(id)) {
            // set the owner document of this node
            m_uniqueId.setDocumentId(id);
         }

         m_uniqueId.setUniqueId(m_current.getNodeId());
      } else {
         m_uniqueId.setDocumentId(CharArrayReference.NULL_REFERENCE);
         m_uniqueId.setUniqueId(SimpleNodeId.ROOT);
      }
      return m_uniqueId;
   }

   /**
    * {@inheritDoc}
    * 
    * @see InputSequence#end()
    */
   public void end() throws TLException
   {
      // release all resources held by this input and its children
      if (m_uniqueId != null) {
         m_uniqueId.release();
         m_uniqueId = null;
      }

      if (m_nodeQueue != null) {
         m_nodeQueue.release(true);
      }

      for (InputSequence child : m_children) child.end();

      if (m_atomizer != null) {
         m_atomizer.release();
         m_atomizer = null;
      }

      // The typed, actual and string buffers can be the same object, since computeTypedValue may
      // return m_typedValue or m_xsString as the actual value; the two branches release each
      // distinct object once.
      if (m_typedValue != m_actualValue && m_typedValue != m_xsString && m_actualValue != m_xsString) {
         if (m_typedValue != null) {
            if (m_xsString != null) {
               m_xsString.release();
               m_xsString = null;
            }
            m_typedValue.release();
            m_typedValue = null;
         }

         if (m_actualValue != null) {
            m_actualValue.release();
            m_actualValue = null;
         }
      } else {
         if (m_typedValue != null) {
            if (m_xsString != null) {
               m_xsString.release();
               m_xsString = null;
            }
            m_typedValue.release();
            m_typedValue = m_actualValue = null;
         }
      }
   }

   /**
    * Enables parallel iteration on this stream interface.
    * 
    * @param isParallel Flag indicating parallel iteration requirement.
    * @throws TLException if a failure occurs enabling parallel iteration.
    * 
    * @see #getIterator
    */
   public void useIteration(boolean isParallel) throws TLException
   {
      m_isParallelIterationRequired |= isParallel;

      final Log systemLog = m_queryRuntime.getSystemLog();
      if (systemLog.isLoggingEnabledForDebug())
         systemLog.debug("[ProxiedIOSequence::useIteration]: parallel iteration = " + m_isParallelIterationRequired +
            " (" + isParallel + ")");
   }

   /**
    * {@inheritDoc}
    * 
    * @see com.drabenix.xquery.io.Iterable#getIterator
    */
   public NodeIterator getIterator()
   {
      // an atomizing input switches to an iterated atomizing queue
      if (m_inputMode == InputMode.NAVIGATE_ATOMIZE) {
         // default queue
         assert m_nodeQueue != null : // 
                  "FilteredInputSequence::getIterator(): m_nodeQueue should not be null at this point.";
         // Switching to the iterated atomizing queue must carry over the save and self-inclusion
         // state, or resets and self matches would act differently after the switch.
         NodeQueue atomizeQueue = new NavigateAtomizeIteratedQueue(m_queryRuntime,
                  m_synchro, false, AxisTypes.isSelfAxis(m_axis));

         // SAVE_CURRENT state if m_nodeQueue is currently saving
         if (m_nodeQueue.isCurrentSaved())
            atomizeQueue.saveCurrent();

         // look for SAVE_ALL state in m_nodeQueue as well
         if (m_nodeQueue.areAllSaved())
            atomizeQueue.saveAll();

         // INCLUDE_SELF if the self-axis has been included in the previous queue
         if (m_nodeQueue.isSelfIncluded())
            atomizeQueue.includeSelf();

         m_nodeQueue = atomizeQueue;
         m_inputMode = NAVIGATE_ATOMIZE_ITERATED;

         if (!m_synchro.isSynchronous()) {
            // node queue cascade synchronization
            m_nodeQueue = new SynchronizedNodeQueue(m_synchro, m_nodeQueue);
         }

         // Iterated atomizing returns values through the iterator, so the typed-value buffer is
         // dropped and getTypedValue falls back to the atomizer.
         m_typedValue = null;
      }

      return new FilteredNodeIterator(m_inputMode == NAVIGATE_ATOMIZE_ITERATED,
         !m_isParallelIterationRequired);
   }

   /**
    * {@inheritDoc}
    * 
    * @see Object#toString See Object.toString().
    */
   public String toString()
   {
      StringBuffer result = new StringBuffer();
      result.append('(');
      for (Iterator i = m_metaNodes.iterator(); i.hasNext(); ) {
         result.append(i.next());
         if (i.hasNext()) result.append(',');
      }
      result.append(')');
      result.append(" -> ");
      result.append(m_current);
      return result.toString();
   }

   /* (non-Javadoc)
    * @see com.drabenix.xquery.io.filter.Context#getCurrentContext()
    */
   public final Node getCurrentContext()
   {
      return m_current;
   }

   /**
    * Indicates whether the input sequence corresponds to
    * a singleton atomic value.
    * 
    * @return <code>true</code> if the input sequence is atomic.
    */
   public final boolean isItemAtomic()
   {
      return m_current != null && m_current.getNodeType() == 16;
   }

   /**
    * Clears any state associated with this input.
    */
   public final void clear() // Context support
   {
      // Clear the queue
      m_nodeQueue.release(false);

      // Clear my children
      for (FilteredInputSequence child : (List<FilteredInputSequence>) (List) m_children)
         child.clear();
   }

   // QueueFeeder support
   public void add(Node node)
   {
      // route to node queue
      m_nodeQueue.add(node);
   }

   // QueueFeeder support
   public void addContext(Node node)
   {
      if (m_reverseChain != null)
         m_reverseChain.onParentContext(node);

      // route to node queue
      m_nodeQueue.addContext(node);
   }

   // QueueFeeder support
   public void end(int modelPosition, int modelSignature)
   {
      // route to node queue
      m_nodeQueue.end(modelPosition, modelSignature);
   }

   // FeedSynchronization support
   public void setComplete() throws TLException
   {
      // The queue is marked complete even if ending the filter model fails, so no reader is left
      // waiting for more content.
      try {
         // notify the filter model of the stream end
         m_filterModel.end();
      } finally {
         m_nodeQueue.setComplete();
      }
   }

   /**
    * Initializes static data for this input-sequence.
    * 
    * @param lexical         Name for this input.
    * @param axis            Location axis.
    * @param inputMode       Navigation mode for this input-sequence.
    * @param isResetRequired Determines whether compensation is required.
    * @param hasContext      Determines whether ordering the event-stream is required.
    */
   protected final void create(String lexical, int axis, int inputMode,
      boolean isResetRequired, boolean hasContext)
   {
      m_lexical = lexical;

      // cache the axis attribute for future consideration; at the document node (no parent)
      // ancestor-or-self is self
      m_axis = (axis == 1 && m_parent == null) ? 7 : axis;
      m_inputMode = inputMode;
      // The self axis applies only to a child sequence; a root sequence with axis 7 is treated as
      // an ordinary forward sequence.
      m_isSelfAxis = m_parent != null && m_axis == 7;

      // Every mode except 0 and 4 needs parallel iteration by default; useIteration can add the
      // requirement but never removes it.
      m_isParallelIterationRequired = isSpecialInputMode(inputMode);

      m_isResetRequired = isResetRequired;

      boolean isSelfAxis = ((axis == 7) && (m_parent != null));
      switch (m_inputMode) {
      // Mode 0 leaves no typed-value buffer, because setTypedValue ignores type 0, and then uses
      // the same queue as mode 7.
      case InputMode.NAVIGATE_ALL:
         setTypedValue(0);
         // falls through
      case InputMode.NAVIGATE_BINARY:
         m_nodeQueue = new NavigateAllQueue(m_queryRuntime, m_synchro,
            m_isResetRequired, isSelfAxis);
         break;
      case InputMode.NAVIGATE_CONTENT:
         setTypedValue(4);
         m_nodeQueue = new NavigateContentQueue(m_queryRuntime, m_synchro, m_isResetRequired);
         break;
      case InputMode.NAVIGATE_COMMENT:
      case InputMode.NAVIGATE_PI:
         setTypedValue(48);
         m_nodeQueue = new NavigateContentQueue(m_queryRuntime, m_synchro, m_isResetRequired);
         break;
      case InputMode.NAVIGATE_CONTEXT:
         setTypedValue(0);
         m_nodeQueue = new NavigateContextQueue(m_queryRuntime, m_synchro,
            m_isResetRequired, isSelfAxis);
         break;
      case InputMode.NAVIGATE_TEXT:
      case InputMode.NAVIGATE_CDATA:
         setTypedValue(4);
         m_nodeQueue = new NavigateTextQueue(m_queryRuntime, m_synchro, m_isResetRequired);
         break;
      case InputMode.NAVIGATE_ATOMIZE:
         setTypedValue(4);
         m_nodeQueue = new NavigateAtomizeQueue(m_queryRuntime, m_synchro,
            m_isResetRequired, isEmptyAtomizedAsEmpty());
         break;
      case InputMode.NAVIGATE_NAMESPACE:
         m_nodeQueue = new NavigateNamespaceQueue(m_queryRuntime, m_filterModel, m_synchro,
            m_isResetRequired, isSelfAxis);
         // The namespace queue always includes the context node itself.
         m_nodeQueue.includeSelf();
         break;
      case InputMode.NAVIGATE_CHILDREN:
         setTypedValue(4);
         m_xsString = new XSString();
         m_nodeQueue = new NavigateAllQueue(m_queryRuntime, m_synchro,
            m_isResetRequired, isSelfAxis);
         break;
      default:
         assert false : "FilteredInputSequence::create(): invalid inputMode.";
      }

      m_forwardContext = new Forward();

      // Axes 0, 1 and 6 are reverse axes: the queue is wrapped in a reverse queue and linked into
      // the parent's chain so addContext can tell it about new parent nodes. Without a parent the
      // step starts at the document node, which has no parent nor ancestor: nothing is in context.
      if (m_axis == 0 || m_axis == 1 || m_axis == 6) {
         // indicate reverse axis
         m_reverseContext = (m_parent != null) ? new Reverse() : Context.ALL;
         m_context = m_reverseContext;
         m_nodeQueue = m_reverseQueue = new ReverseNodeQueue(m_nodeQueue,
            m_axis == 6, m_axis == 1, hasContext);

         m_isReverseAxis = true;

         if (m_parent != null && m_parent.m_reverseChain == null)
            m_parent.m_reverseChain = (ReverseNodeQueue) m_nodeQueue;
         else if (m_parent != null)
            m_parent.m_reverseChain = m_parent.m_reverseChain.chain((ReverseNodeQueue) m_nodeQueue);
      } else
         m_context = m_forwardContext;

      // A parent that must reset needs this child to keep everything; a recursive parent needs
      // only the current node kept and passes the recursive flag down.
      if (m_parent != null) {
         if (m_parent.m_isResetRequired)
            m_nodeQueue.saveAll();
         else if (m_parent.m_isPotentiallyRecursive) {
            m_nodeQueue.saveCurrent();
            m_isPotentiallyRecursive = true;
         }
      }

      if (m_isResetRequired) m_nodeQueue.saveCurrent();

      // Synchronization wraps the queue last, so every other wrapper and save setting applies
      // underneath it.
      if (!m_synchro.isSynchronous()) {
         // node queue cascade synchronization
         m_nodeQueue = new SynchronizedNodeQueue(m_synchro, m_nodeQueue);
      }

      // If we are on a descendant axis then any child node may also impose an
      // additional level of context.
      m_isPotentiallyRecursive |= (m_axis == 5) ||
         (m_axis == 4);

      // Reverse sequences judge position against their own reverse context; forward children use
      // the parent's forward context; a root sequence accepts everything.
      if (m_isReverseAxis)
         m_parentContext = m_reverseContext;
      else if (m_parent != null)
         m_parentContext = m_parent.m_forwardContext;
      else
         m_parentContext = Context.ALL;
   }

   /**
    * Resets all of the input-sequence descendant nodes.
    */
   private void resetChildren()
   {
      for (FilteredInputSequence child : (List<FilteredInputSequence>) (List) m_children)
         child.reset(true);
   }

   /**
    * Returns the cached storage state.
    * 
    * @return Cached storage state.
    */
   protected final CachedStorageState getCachedStorageState()
   {
      return m_cachedStorageState;
   }

   /**
    * Detetermines whether a reset is required for this event-stream
    * 
    * @return <code>true</code> if a reset is required for this event stream; otherwise
    * <code>false</code>.
    */
   protected final boolean isResetRequired()
   {
      return m_isResetRequired;
   }

   /**
    * Allocates the typed-value buffer for the given type, unless one exists or the type is 0.
    * 
    * @param typedValueId Type-identifier to use for allocating a common object.
    * 
    * @see #m_typedValue
    * @see TypedValueFactory
    */
   private void setTypedValue(int typedValueId)
   {
      if (m_typedValue == null && typedValueId != 0)
         m_typedValue = TypedValueFactory.typedValueFor(typedValueId);
   }

   /**
    * Given a newly encountered meta-node get the corresponding meta-node for
    * me. It is possible that none of the nodes match mine.
    * 
    * @param node Event currently being processed.
    * 
    * @return Parent meta-node associated with this input, otherwise <code>null</code>.
    * <code>null</code> may be returned when m_metaNodes is empty.
    */
   private MetaNode correlate(MetaNode node)
   {
      while (node != null && !m_metaNodes.contains(node)) node = node.getParent();
      return node;
   }

   /** Must be implemented by every specialized stream-filter */
   protected abstract InputSequence loadImpl(String lexical, int axis,
      int inputMode, boolean isResetRequired, boolean hasContext) throws TLException;

   /**
    * Polls my parent to identify the owner document autority.
    * 
    * @return Url identifying the owner document for this input-sequence.
    */
   protected CharArrayReference identify()
   {
      assert m_parent != null;
      return m_parent.identify();
   }

   /**
    * Ensures that a unique-id object exists.
    * 
    * <p>
    * This method allows lazy allocation of the unique-id helper.
    * </p>
    */
   protected void ensureUniqueId()
   {
      if (m_uniqueId == null)
         m_uniqueId = new UniqueId();
   }

   /**
    * Determines whether empty atomized elements are empty.
    * 
    * @return <code>true</code> for the "Nov2003" XQuery version.
    */
   protected final boolean isEmptyAtomizedAsEmpty()
   {
      // This compares the version literal exactly, so only that one version atomizes empty
      // elements as empty.
      return m_queryRuntime.getXQueryVersion().getLiteral().equals("Nov2003");
   }

   /**
    * Computes the typed-value for the current state.
    * 
    * @throws TLException If a failure occured computing the value.
    */
   protected void computeTypedValue() throws TLException
   {
      if (m_typedValue != null) {
         if (m_current != null) {
            // Mode 11: node types 1 and 3 are atomized (this queue hands on only context nodes, so
            // the rest of a text delivered in pieces is read through storeAll), and every other
            // type goes into the m_xsString buffer.
            if (m_inputMode == InputMode.NAVIGATE_CHILDREN) {
               switch (m_current.getNodeType()) {
               case 1:
               case 3:
                  if (m_atomizer == null)
                     m_atomizer = new Atomizer();
                  m_actualValue = m_atomizer.atomize(this);
                  break;
               default:
                  m_actualValue = createCompleteValue(m_xsString);
                  break;
               }
            } else
               m_actualValue = createCompleteValue(m_typedValue);
         } else {
            // With no current node the shared buffer is emptied and used as the empty result, so
            // callers never receive null when a buffer was allocated.
            m_actualValue = m_typedValue;
            m_typedValue.makeEmpty();
            if (m_inputMode == InputMode.NAVIGATE_CHILDREN)
               m_xsString.makeEmpty();
         }
      }
   }

   /**
    * Performs lookahead to compute the complete typed-value to attach to a target typed-value
    * instance.
    * 
    * @param typedValue Instance to attac the correct value to.
    * @return Result of typed-value object attachment.
    * @throws TLException If a failure occured constructing the typed-value.
    */
   private TypedValue createCompleteValue(TypedValue typedValue) throws TLException
   {
      // A node can arrive in pieces; following fragments are taken from the queue and merged until
      // the value is complete, and the reference keeps the node alive while merging. The loop only
      // ends once the queue delivers the remaining pieces.
      if (!m_current.isComplete()) {
         // hold the current node while merging the following ones
         m_current.reference();

         while (!m_current.isComplete()) {
            // This passes the parent sequence itself as the context, unlike next(), which passes
            // m_parentContext.
            Node node = m_nodeQueue.next(m_parent != null ? m_parent : Context.ALL, m_isSelfAxis);
            if (node != null)
               m_current = m_current.merge(node);
         }

         m_current.release();
      }
      return m_current.attach(typedValue);
   }

   /**
    * Resets this input-sequence to the current parent context.
    * 
    * @param isRecursive Determines whether the children of this context are reset too.
    */
   private void reset(boolean isRecursive)
   {
      // Reset works only when the queue saved its content, which create() arranges through saveAll
      // or saveCurrent.
      assert m_nodeQueue != null && (m_nodeQueue.isCurrentSaved() || m_nodeQueue.areAllSaved())
         : "FilteredInputSequence::reset(): compiler did not require reset on this sequence.";

      // Cached values belong to the node that was current before the reset and must be cleared so
      // they are not reused.
      if (m_typedValue != null) {
         m_actualValue = null;
         m_typedValue.makeEmpty();
         if (m_xsString != null)
            m_xsString.makeEmpty();
      }

      m_current = null;
      // The queue replays from the parent's current node; with no parent, or a parent without a
      // current node, it restarts from NO_CONTEXT.
      m_nodeQueue.reset(m_parent != null && m_parent.m_current != null ?
         m_parent.m_current : NO_CONTEXT);

      if (isRecursive) {
         if (m_children != null) {
            for (FilteredInputSequence child : (List<FilteredInputSequence>) (List) m_children)
               child.reset(true);
         }
      }
   }

   /**
    * Determines whether the specified input mode requires parallel iteration by default.
    * 
    * @param inputMode Mode to consider.
    * @return Parallel iteration requirement for the specified input mode.
    */
   private static boolean isSpecialInputMode(int inputMode)
   {
      boolean special = true;

      switch (inputMode) {
      case InputMode.NAVIGATE_ALL:
      case InputMode.NAVIGATE_CONTEXT:
         special = false;
      }

      return special;
   }

   /** Context Type class.  Models the reverse flow of events */
   private class Reverse implements Context
   {
      /**
       * {@inheritDoc}
       * 
       * @see com.drabenix.xquery.io.filter.Context#getModelPosition
       */
      public int getModelPosition()
      {
         // Reverse context positions come from the parent's current node, so the parent must have
         // a current node before this is called.
         return m_parent.m_current.m_counter;
      }

      /**
       * {@inheritDoc}
       * 
       * @see com.drabenix.xquery.io.filter.Context#getDepth
       */
      public int getDepth()
      {
         return m_parent.m_current != null ? m_parent.m_current.getDepth() : -1;
      }

      /**
       * {@inheritDoc}
       * 
       * @see com.drabenix.xquery.io.filter.Context#after
       */
      public boolean after(int counter) throws TLException
      {
         // we will always be before
         return false;
      }

      /**
       * {@inheritDoc}
       * 
       * @see com.drabenix.xquery.io.filter.Context#before
       */
      public boolean before(int counter) throws TLException
      {
         // check current counter
         return m_parent.m_current.m_counter < counter;
      }

      /**
       * {@inheritDoc}
       * 
       * @see com.drabenix.xquery.io.filter.Context#contains
       */
      public boolean contains(int target, int rootDepth, boolean isSelf,
         boolean evaluate) throws TLException
      {
         // On a reverse axis the parent node itself matches only for self-inclusive tests; every
         // other counter is judged by before().
         if (m_parent.m_current.m_counter == target)
            return isSelf;
         else
            return before(target);
      }

      /**
       * {@inheritDoc}
       * 
       * @see com.drabenix.xquery.io.filter.Context#isBounded
       */
      public boolean isBounded()
      {
         // Like the other Reverse methods, this reads the parent's current node.
         return m_parent.m_current.m_extent != Integer.MAX_VALUE;
      }
   }

   /**
    * Models the current forward-flow of events.
    */
   private class Forward implements Context
   {
      /**
       * {@inheritDoc}
       * 
       * @see com.drabenix.xquery.io.filter.Context#getModelPosition
       */
      public int getModelPosition()
      {
         return m_current != null ? m_current.m_counter : -1;
      }

      /**
       * {@inheritDoc}
       * 
       * @see com.drabenix.xquery.io.filter.Context#getDepth
       */
      public int getDepth()
      {
         return m_current != null ? m_current.getDepth() : -1;
      }

      /**
       * {@inheritDoc}
       * 
       * @see com.drabenix.xquery.io.filter.Context#after
       */
      public boolean after(int counter) throws TLException
      {
         // Counters lower than the current node's counter come after it in this forward model;
         // m_current must be non-null here.
         return counter < m_current.m_counter;
      }

      /**
       * {@inheritDoc}
       * 
       * @see com.drabenix.xquery.io.filter.Context#before
       */
      public boolean before(int counter) throws TLException
      {
         // check current counter
         return (counter - m_current.m_counter) > m_current.m_extent;
      }

      /**
       * {@inheritDoc}
       * 
       * @see com.drabenix.xquery.io.filter.Context#contains(int, int, boolean, boolean)
       */
      public boolean contains(int counter, int extent, boolean isSelf, boolean evaluate)
         throws TLException
      {
         if (m_current.m_counter == counter)
            return isSelf;

         int delta = counter - m_current.m_counter;
         // A node is inside the current context when its counter lies within the current extent
         // after it; with isSelf the lower bound drops to zero. Example: current counter 10,
         // extent 5 gives delta 1..5 for counters 11..15, and counter 10 itself was already
         // answered by the equality test above.
         boolean contains = delta <= m_current.m_extent && delta > (isSelf ? -1 : 0);

         // Inside a recursive context a counter range can also match a nested occurrence, so when
         // evaluate is set the node queue decides whether this context is the only container;
         // without evaluate the range test is accepted as is.
         if (contains && m_current.isRecursive())
            contains = !evaluate || m_nodeQueue.isOnlyContainer(counter, extent, isSelf);

         return contains;
      }

      /**
       * {@inheritDoc}
       * 
       * @see com.drabenix.xquery.io.filter.Context#isBounded
       */
      public boolean isBounded()
      {
         // With no current node the context counts as bounded; Integer.MAX_VALUE in m_extent marks
         // an extent that is not yet known.
         return m_current == null || m_current.m_extent != Integer.MAX_VALUE;
      }
   }

   /**
    * Defines an iterator interface over content nodes.
    */
   private final class FilteredNodeIterator implements NodeIterator
   {
      /** reference context.  Resets position when re-assigned */
      private Node m_context;

      /** member position */
      private int m_position;

      /** position of last value */
      private NodeId m_nodeId;

      /** basis position */
      private int m_basisPosition;

      /** consume remaining nodes where applicable */
      private boolean m_consume;

      /** actually enable consume */
      private boolean m_consuming;

      /**
       * Creates a new FilteredNodeIterator object.
       * 
       * @param hasBasis Indicates whether the basis position is zero.
       * @param consume Indicates whether this iterator can consume the current context.
       */
      private FilteredNodeIterator(boolean hasBasis, boolean consume)
      {
         m_consume = consume;
         m_consuming = consume;

         m_context = null;
         // basis position
         m_basisPosition = hasBasis ? 0 : -1;
         m_position = m_basisPosition;

         // last node value is empty before calling next
         m_nodeId = SimpleNodeId.EMPTY;
      }

      /**
       * {@inheritDoc}
       * 
       * @see NodeIterator#nextNode
       */
      public final boolean nextNode(OutputSequence sequence) throws TLException
      {
         boolean hasNode = false;

         // The queue is shared with the feeding side, so all queue access and position bookkeeping
         // happen under the mediator lock.
         synchronized(m_synchro) {

            // A new current node in the outer sequence starts a new iteration, so the position
            // returns to the basis value.
            if (m_context != m_current) {
               // reset the current position
               m_context = m_current;
               m_position = m_basisPosition;
            }

            if (m_context != null) {
               // increment the current position
               ++m_position;

               // Need to wait until there is another node available or the atomized value
               // is available
               m_nodeQueue.ensureMoreContent();

               Node node;
               // Consuming is turned off for recursive contexts because nested matches must stay
               // in the queue so they can be reached by position later.
               boolean consume = m_consume && (m_context == null || !m_context.isRecursive());
               // When switching from consuming to positional access, the position restarts at 0
               // because nodes consumed so far have been removed from the queue.
               if (consume != m_consuming) {
                  m_consuming = consume;
                  if (!m_consuming)
                     m_position = 0;
               }

               if (m_consuming) {

                  node = m_nodeQueue.nextContentNode(m_cachedStorageState, sequence, m_context, false);
               } else {
                  // make sure the position indicator references the current object
                  node = m_nodeQueue.contentAt(m_cachedStorageState, sequence, m_context, m_position);
               }

               if (node != null) {
                  m_nodeId = node.getNodeId();

                  hasNode = true;
               }
            }
         }

         // returns true when a node has been read from the queue; otherwise false.
         return hasNode;
      }

      public NodeId getPosition()
      {
         return m_nodeId;
      }

      /**
       * {@inheritDoc}
       * 
       * @see NodeIterator#resetSequence()
       */
      public final void resetSequence()
      {
         // restart the sequence from the begining
         m_position = m_basisPosition;
      }

      /**
       * {@inheritDoc}
       * 
       * @see NodeIterator#isEmpty()
       */
      public final boolean isEmpty() throws TLException
      {
         if (m_context != m_current) {
            // reset the current position
            m_context = m_current;
            m_position = m_basisPosition;
         }
         // Looks one position ahead of the last one returned, because m_position points at the
         // node nextNode delivered last.
         return m_nodeQueue.isEmptyAt(m_context, m_position + 1);
      }
   }
}
