package com.drabenix.xquery.dom;

import com.drabenix.error.TLException;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.SimpleNodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.types.Attribute;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.Binary;
import com.drabenix.xquery.compile.types.Document;
import com.drabenix.xquery.compile.types.Element;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.generic.GenericMetaNode;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.AbstractInputSequence;
import com.drabenix.xquery.io.DOMRenderer;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.NodeIterator;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Lazily walks a DOM tree along a compiled path expression, producing one matching node per
 * next(). A child sequence (non-null parent) re-evaluates its path against the parent's current
 * node each time that node changes.
 */
public class DOMInputSequence extends AbstractInputSequence
                              implements com.drabenix.xquery.io.Iterable
{

    /*
    ** private fields
    */
    // parent DOMInputSequence. This field is null
    // for top-level DOMInputSequence instances.
    private DOMInputSequence m_parent;

    // pointer to the current node.
    private Node m_current;

    // pointer to the node on which a successful match was made.
    private Node m_previousSuccess;

    // keeps track of past successful matches.
    private List<Node> m_successes;

    // pointer to the context node.
    private Node m_context;

    // holds the typed value of the current node.
    private TypedValue m_typedValue;

    // stores current matches.
    private Stack<Node> m_match;

    // the schema definition associated with the generic document type.
    private GenericSchemaDefinition m_genericSchemaDefinition;

    // holds the path expression defining the input sequence.
    private GenericMetaNode[] m_steps;

    // the axis of each step as this sequence walks it (prepare() rewrites it; the meta nodes are shared).
    private int[] m_axes;

    // records the number of path expression steps defining the input sequence.
    protected int m_stepCount;

    // string buffer.
    private UnsyncStringBuffer m_buffer;

    // index into the list of attributes; keeps track of attribute matches.
    private int m_attributeIndex;

    // indicates whether we are already positioned at next position.
    private boolean m_alreadyAtNext;

    // Pointer to next Dom-Node for hasNext()
    private Node m_next;

    // runtime engine that is using this DOMInputSequence.
    private final QueryRuntime m_queryRuntime;

    // input mode passed to create().
    private int m_inputMode;

    // reference to the QNameTable.
    private final QNameTable m_nameTable;

    // has this input sequence been initialized.
    private boolean m_initialized;

    // begin tracking candidate matches.
    private boolean m_beginTracking;

    /**
     * Created on first getUniqueId() and reused afterwards; only its node id part is replaced per
     * call.
     */
    private UniqueId m_uniqueId;

    // parent-direct flag passed to create().
    private boolean m_isParentDirect;

    // the DOM node type a comment (3), PI (5) or text (6) step of the input mode takes, else 0.
    private short m_kind;
    /*
    ** private constants
    */

    private final static int ALLOCATION_SIZE = 4;

    /*
    ** constructor
    */
    protected DOMInputSequence(QueryRuntime queryRuntime,
                               GenericSchemaDefinition genericSchemaDefinition,
                               DOMInputSequence parent)
    {
        assert queryRuntime != null 
            : "DOMInputSequence(): queryRuntime is null.";
        // The two-argument constructor is the one for top-level sequences; this one requires a
        // parent.
        assert parent != null
            : "The parent of this non-top-level InputSequence my not be null.";

        m_queryRuntime = queryRuntime;
        m_nameTable = m_queryRuntime.getNameTable();

        init(genericSchemaDefinition, parent);
    }

    protected DOMInputSequence(QueryRuntime queryRuntime,
                               GenericSchemaDefinition genericSchemaDefinition)
    {
        assert queryRuntime != null 
        : "DOMInputSequence(): queryRuntime is null.";

        m_queryRuntime = queryRuntime;
        m_nameTable = m_queryRuntime.getNameTable();

        init(genericSchemaDefinition, null);
    }

    /*
    ** public interface
    */

    /**
     * {@inheritDoc}
     */
    public void useIteration(boolean useIteration)
    {
    }

    /**
     * {@inheritDoc}
     */
    public NodeIterator getIterator()
    {
        return new DOMNodeIterator(m_queryRuntime, this);
    }

    /**
     * {@inheritDoc}
     */
    public final boolean isEmpty()
    {
        return m_current == null;
    }

    /**
     * {@inheritDoc}
     */
    public void getNodeKind(XSString nodeKind) throws TLException
    {
        assert m_current != null 
            : "This function may not be called when the current node is null.";

        switch (m_current.getNodeType())
        {
	        case Node.ELEMENT_NODE:
	            NodeKind.attach(Node.ELEMENT_NODE, nodeKind);
	            break;
	        case Node.ATTRIBUTE_NODE:
	            NodeKind.attach(Node.ELEMENT_NODE, nodeKind);
	            break;
	        case Node.TEXT_NODE:
	            NodeKind.attach(Node.TEXT_NODE, nodeKind);
	            break;
	        case Node.CDATA_SECTION_NODE:
	            NodeKind.attach(Node.CDATA_SECTION_NODE, nodeKind);
	            break;
	        case Node.PROCESSING_INSTRUCTION_NODE:
	            NodeKind.attach(Node.PROCESSING_INSTRUCTION_NODE, nodeKind);
	            break;
	        case Node.COMMENT_NODE:
	            NodeKind.attach(Node.COMMENT_NODE, nodeKind);
	            break;
	        case Node.DOCUMENT_NODE:
	            NodeKind.attach(Node.DOCUMENT_NODE, nodeKind);
	            break;
	        default:
	            nodeKind.makeEmpty();
	            break;
        }

        // The switch above has no lasting effect: this line attaches the raw DOM node type again,
        // so attributes end up with the attribute kind, not the element kind set in the switch.
        NodeKind.attach(m_current.getNodeType(), nodeKind);
    }

    /**
     * {@inheritDoc}
     */
    public void getNodeName(XSQName nodeName) throws TLException
    {
        assert m_current != null 
            : "This function may not be called when the current node is null.";

        switch (m_current.getNodeType())
        {
	        case Node.ELEMENT_NODE:
	            nodeName.attach(m_current.getNodeName());
	            nodeName.setNamespaceURI(m_current.getNamespaceURI());
	            break;
	        case Node.ATTRIBUTE_NODE:
	            nodeName.attach(m_current.getNodeName());
	            nodeName.setNamespaceURI(m_current.getNamespaceURI());
	            break;
	        default:
	            nodeName.makeEmpty();
	            break;
        }
    }

    /**
     * {@inheritDoc}
     */
    public ItemType getItemType() throws TLException
    {
        // An exhausted or unpositioned sequence has no item type, so callers get null rather than
        // an assertion.
        if (isEmpty()) return null;

        ItemType itemType;

        switch (m_current.getNodeType())
        {
            case Node.DOCUMENT_NODE:
                itemType = Document.DOCUMENT_NODE;
                break;
            case Node.ELEMENT_NODE: {
                String namespaceURI = m_current.getNamespaceURI();
                String localName = m_current.getLocalName();

                // Nodes built by non-namespace-aware DOM methods report a null local name, so the
                // full node name is used instead.
                if (localName == null)
                {
                    localName = m_current.getNodeName();
                }

                itemType = new Element(m_queryRuntime.getNameTable().get(
                    namespaceURI, localName), BaseAtomicType.XS_ANY_TYPE);
            }
            break;
            case Node.ATTRIBUTE_NODE: {
                String namespaceURI = m_current.getNamespaceURI();
                String localName = m_current.getLocalName();

                if (localName == null)
                {
                    localName = m_current.getNodeName();
                }

                itemType = new Attribute(m_queryRuntime.getNameTable().get(
                    namespaceURI, localName), BaseAtomicType.XS_ANY_SIMPLE_TYPE);
            }
            break;
            case Node.TEXT_NODE:
                itemType = SimpleNode.TEXT;
                break;
            case Node.CDATA_SECTION_NODE:
                itemType = SimpleNode.CDATA;
                break;
            case Node.COMMENT_NODE:
                itemType = SimpleNode.COMMENT;
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                itemType = SimpleNode.PROCESSING_INSTRUCTION;
                break;
            // Node type values 16 and 18 lie outside the standard DOM range and are handled here
            // as extra kinds; a BinaryNode reports its own type (13, as DOMRenderer reads it).
            case 16:
                itemType = BaseAtomicType.XS_ANY_SIMPLE_TYPE;
                break;
            case BinaryNode.BINARY:
            case 18:
                itemType = new Binary();
                break;
            default:
                // With assertions disabled, unknown node kinds fall back to untyped atomic rather
                // than failing.
                assert false : "DOMInputSequence::getSequenceType(): unknown type.";
                itemType = BaseAtomicType.XDT_UNTYPED_ATOMIC;
                break;
        }

        return itemType;
    }

    /**
     *{@inheritDoc}
     */
    public void create(String location, int geometryHandle, int inputMode, 
                       boolean isAnchor) throws TLException
    {
        // The public create() always treats the sequence as parent-direct.
        create(location, inputMode, geometryHandle, isAnchor, true);
    }

    /**
     * {@inheritDoc}
     */
    public void includeMetaNode(int strcIndex, int offset) throws TLException
    {
        // The steps array is filled and reversed in place, so a second call would append to a path
        // that is already reversed.
        assert m_stepCount == 0 
            : "includeMetaNode(int index) may only be called once.";

        MetaNode metaNode 
            = m_genericSchemaDefinition.getMetaNode(offset);
        // The loop walks from the given meta node up through its ancestors and stops at the parent
        // sequence's initial meta node or at a handle of 0 or below. This way only the steps below
        // the parent's path are stored, for example path /a/b/c with parent at /a/b stores just c.
        final MetaNode limit 
            = (m_parent != null) ? m_parent.getInitialMetaNode() : null;

        // it's possible that the metaNode is contained within the nodes
        // of the parent, so don't copy those metanodes again.
        while (metaNode != limit && metaNode.getHandle() > 0)
        {
            addMetaNode((GenericMetaNode) metaNode);
            metaNode = metaNode.getParent();
        }

        /*
        ** reverse the order of the meta nodes so that the starting meta node
        ** of the path expression appears at index 0.
        */
        final int pathCount = m_stepCount >> 1;
        for (int index = 0; index < pathCount; index++)
        {
            final GenericMetaNode temp = m_steps[index];
            m_steps[index] = m_steps[m_stepCount - index - 1];
            m_steps[m_stepCount - index - 1] = temp;
        }
    }

    /**
     * {@inheritDoc}
     */
    public final MetaNode getInitialMetaNode()
    {
        // After reversal the last array entry is the deepest step, which is also the first meta
        // node met in the upward walk. A sequence without steps stands where its parent stands.
        return (m_stepCount > 0) ? m_steps[m_stepCount - 1]
            : (m_parent != null) ? m_parent.getInitialMetaNode() : null;
    }

    /**
     * {@inheritDoc}
     */
    public InputSequence load(String location, int inputMode, int geometryHandle, 
                              boolean isAnchor, final boolean parentDirect)
                              throws TLException
    {
        // The new sequence is a child of this one, so its matches are evaluated relative to this
        // sequence's current node.
        DOMInputSequence inputSequence =
            new DOMInputSequence(
                m_queryRuntime, m_genericSchemaDefinition, this);
        inputSequence.create(location, inputMode, geometryHandle, isAnchor);

        return inputSequence;
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasNext() throws TLException
    {
        prepare();
        // This must run first: if the parent moved, the cached lookahead would belong to the old
        // context and is dropped here.
        verifyInContext();

        if (!m_alreadyAtNext)
        {
            // The lookahead is stored so that the following next() returns exactly this node
            // instead of searching again.
            m_next = findNext();
            m_alreadyAtNext = true;
        }

        return m_next != null;
    }

    /**
     * {@inheritDoc}
     */
    public boolean next() throws TLException
    {
        // prepare() must run before the first search, because it rewrites axis types that match()
        // reads.
        prepare();
        verifyInContext();

        // findNext() uses m_current as the previous match, so it has to run before m_current is
        // overwritten.
        if (!m_alreadyAtNext)
        {
            m_current = findNext();
        }
        else
        {
            m_alreadyAtNext = false;
            m_current = m_next;
            m_next = null;
        }

        if (m_current != null)
        {
            m_previousSuccess = m_current;

            // Tracking starts only once findNext() has matched a reverse-axis final step; seen()
            // then filters repeats on later calls.
            if (m_beginTracking) m_successes.add(m_current);
        }

        return m_current != null;
    }

    /**
     * {@inheritDoc}
     */
    public void storeAll(OutputSequence output, int outputMode)
        throws TLException
    {
        // Atomizing modes store the typed value, as FilteredInputSequence::storeAll does.
        if (m_inputMode == 1 || m_inputMode == 8)
        {
            final TypedValue value = getTypedValue();
            if (!value.isEmpty())
            {
                if (outputMode > 0) output.storeText(0, value, outputMode, true);
                else output.storeTypedValue(value);
            }
            return;
        }
        // Namespaces mode: the element, then the declarations on it and on its ancestors, the
        // outermost first, as the streamed namespace queue stores them.
        if (m_inputMode == 9 && m_current.getNodeType() == Node.ELEMENT_NODE)
        {
            DOMRenderer.renderToOutputSequence(m_queryRuntime, m_current, output, outputMode, false);
            storeNamespaces(m_current, output, outputMode + 1);
            return;
        }
        DOMRenderer.renderToOutputSequence(
            m_queryRuntime, m_current, output, outputMode, true);
    }

    private void storeNamespaces(Node node, OutputSequence output, int depth) throws TLException
    {
        if (node.getParentNode() != null) storeNamespaces(node.getParentNode(), output, depth);
        final NamedNodeMap attrs = node.getAttributes();
        for (int index = 0; attrs != null && index < attrs.getLength(); index++)
        {
            final String name = attrs.item(index).getNodeName();
            if (name.equals("xmlns") || name.startsWith("xmlns:"))
                DOMRenderer.renderToOutputSequence(m_queryRuntime, attrs.item(index), output, depth, true);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void end() throws TLException
    {
        m_context = null;
        m_current = null;
        // Only positional state is cleared; the steps and the tracked successes survive, and
        // reset() clears the successes.
        m_match.clear();
    }

    /**
     * {@inheritDoc}
     */
    public void reset()
    {
        m_current = null;
        m_alreadyAtNext = false;
        m_previousSuccess = null;
        m_beginTracking = false;
        // -1 means attribute scanning restarts at index 0, because the scan begins at prev + 1.
        m_attributeIndex = -1;
        m_successes.clear();
    }

    /**
     * {@inheritDoc}
     */
    public TypedValue getTypedValue()
    {
        if (m_current != null)
        {
            final short nodeType = m_current.getNodeType();

            // Elements and documents have no node value of their own, so their text is gathered
            // from child nodes into the reused buffer.
            if (nodeType == Node.ELEMENT_NODE || nodeType == Node.DOCUMENT_NODE)
            {
                m_buffer.clear();
                NodeList childNodes;
                Node child;
                int length;

                // we append only the values contained in nodes of type
                // TYPE_TEXT and not of their descendants of type CDATA.
                if (m_current.hasChildNodes())
                {
                    childNodes = m_current.getChildNodes();
                    length = childNodes.getLength();

                    // input mode 8: collect the text of all descendants.
                    if (m_inputMode == 8)
                    {
                        atomize(m_current);
                    }
                    // otherwise: collect the text of direct children only.
                    else
                    {
                        for (int index = 0; index < length; index++)
                        {
                            child = childNodes.item(index);

                            if (child.getNodeType() == Node.TEXT_NODE)
                            {
                                m_buffer.append(child.getNodeValue());
                            }
                        }
                    }
                }

                // The typed value and the buffer are both reused across calls, so a returned value
                // holds only until the next call.
                m_typedValue.attach(m_buffer);
            }
            else
            {
                m_typedValue.attach(m_current.getNodeValue());
            }
        }
        else
        {
            // If create() was called with a mode not listed in its switch, m_typedValue is still
            // null here and this call fails.
            m_typedValue.makeEmpty();
        }

        return m_typedValue;
    }

    /**
     * {@inheritDoc}
     */
    public UniqueId getUniqueId() throws TLException
    {
        if (m_uniqueId == null)
        {
            // The id prefix comes from the root sequence, so all sequences over the same tree
            // share one document part and differ only in the node part.
            DOMInputSequence inputSequence = this;
            while (inputSequence.m_parent != null)
            {
                inputSequence = inputSequence.m_parent;
            }
            m_uniqueId = new UniqueId("dom:" + inputSequence.hashCode(),
                SimpleNodeId.ROOT);
        }

        // The node part is the DOM node's identity hash, so distinct nodes can collide. With no
        // current node it is -1.
        final int id = (m_current != null) ? m_current.hashCode() : -1;
        m_uniqueId.setUniqueId(new SimpleNodeId(id));

        return m_uniqueId;
    }

    /*
    ** protected interface
    */
    protected final void create(String location,
                                int inputMode,
                                int geometryHandle,
                                boolean isAnchor,
                                final boolean parentDirect)
  {
      m_inputMode = inputMode;
      m_isParentDirect = parentDirect;
      m_kind = (inputMode == 3) ? Node.COMMENT_NODE : (inputMode == 5) ? Node.PROCESSING_INSTRUCTION_NODE
          : (inputMode == 6) ? Node.TEXT_NODE : 0;

      // Modes not listed leave m_typedValue unset, so getTypedValue() must not be used with them.
      switch (inputMode)
      {
        case 1:
        case 6:
        case 8:
        case 11:
          m_typedValue = TypedValueFactory.typedValueFor(4);
          break;
        case 3:
        case 5:
        case 10:
          m_typedValue = TypedValueFactory.typedValueFor(48);
          break;
        default:
          break;
      }
    }

   private void init(GenericSchemaDefinition genericSchemaDefinition,
                     DOMInputSequence parent)
   {
       m_parent = parent;
       m_genericSchemaDefinition = genericSchemaDefinition;
       m_match = new Stack<Node>();
       m_buffer = new UnsyncStringBuffer();
       // -1 means no attribute of the current context has been matched yet.
       m_attributeIndex = -1;
       m_alreadyAtNext = false;
       m_initialized = false;
       m_beginTracking = false;
       m_successes = new ArrayList<Node>();
   }

    /**
     * Matches the given meta node on the according document tree axis to
     * obtain successive nodes
     */
    private Node match(GenericMetaNode metaNode, int axis, Node context, Node prev)
    {
        Node next = null;
        switch(axis)
        {

            /**
             * returns the nearest matching ancestor above the previous
             * match (or above the context node if there is none).
             */
            case 0:
            {
              // When prev is given, the walk resumes above the previous match, so each call yields
              // the next matching ancestor farther up, ending with null at the root.
              Node current = (prev != null) ? prev.getParentNode()
                                            : parentOf(context);

              while (current != null && !compare(metaNode, current))
              {
                  current = current.getParentNode();
              }
              next = current;
              break;

            }

            /**
             * like case 0, but the context node itself is tried first.
             */
            case 1:
            {
              if (prev == null && compare(metaNode, context))
              {
                  next = context;
              }
              if (next == null)
              {
                  // context is null only when findNext() does not call match(), so one of the two
                  // is always set here.
                  assert (prev != null) || (context != null);
                  Node current = (prev != null) ? prev.getParentNode()
                                                : parentOf(context);

                  while (current != null && !compare(metaNode, current))
                  {
                      current = current.getParentNode();
                  }
                  next = current;
              }
              break;
            }

            /**
             * return successive nodes matched on the attribute axis; the given
             * input context keeps fixed and we iterate over the matches till
             * no more can be produced
             */
            case 2:
            {
                //----------------------------------------------------------------
                // position to the next (potential) match on the
                // current node (context).
                //----------------------------------------------------------------
                m_attributeIndex = match(metaNode, context, m_attributeIndex);

                // A returned -1 also resets m_attributeIndex, so the next context's scan starts
                // from its first attribute.
                next = (m_attributeIndex != -1)
                            ? context.getAttributes().item(m_attributeIndex)
                            : null;
                break;
            }

            /**
             * return successive nodes matched on the child axis; the given
             * input context keeps fixed and we iterate over the matches till
             * no more can be produced
             */
            case 3:
            {
                // A null prev means this is the first call for this context: scan the children
                // from the start. Later calls continue from prev's next sibling.
                if (prev == null)
                {
                    int index, length;
                    NodeList children;
                    children = context.getChildNodes();
                    length = children.getLength();

                    for (index = 0; index < length; index++)
                    {
                        next = children.item(index);

                        if (compare(metaNode, next))
                        {
                            break;
                        }
                    }

                    // If the loop ran to the end, next holds the last child even though it did not
                    // match, so the index decides.
                    next = (index < length) ? next : null;
                }
                else
                {
                    Node current = prev.getNextSibling();

                    while (current != null && !compare(metaNode, current))
                    {
                        current = current.getNextSibling();
                    }
                    next = current;
                }
                break;
             }

             /**
              * return successive nodes matched on the descendant
              * axis; the given input context keeps fixed and we iterate
              * over the matches till no more can be produced.
              */
             case 4:
             {
                 // With no previous match, the walk starts from the context itself, and its first
                 // child is checked first.
                 next = matchDescendant(
                     metaNode, context, (prev != null) ? prev : context);
                 break;
             }

             /**
              * like case 4, but on the first call the context node itself
              * is tried before its descendants.
              */
             case 5:
                 // The context is tested only on the first call; later calls go on from prev so
                 // the context is not returned twice.
                 if (prev == null)
                 {
                     if (compare(metaNode, context))
                     {
                         next = context;
                     }
                 }
                 if (next == null)
                 {
                   next = matchDescendant(
                       metaNode, context, (prev != null) ? prev : context);
                 }
                 break;

            /**
             * returns the parent of the context node if it matches; only
             * once per context node.
             */
            case 6:
            {
                // The parent is returned only once: any later call with a previous match ends the
                // axis.
                if (prev == null)
                {
                    Node parent = parentOf(context);
                    next = (parent != null && compare(metaNode, parent))
                                ? parent : null;
                }
                else
                {
                    next = null;
                }
                break;
            }

            case 7:
            {
              next = null;

              // Without this check the context would match again on every call, because the result
              // is fed back as prev.
              if (prev == null) // inhibit endless loop
              {
                next = (compare(metaNode, context)) ? context : null;
              }
              break;
            }

            default:
                assert false 
                  : "DOMInputSequence::match(): unrecognized axis.";
                next = null;
                break;
        }
        return next;
    }

    /**
     * The parent of a node; an attribute's is its owner element (a DOM Attr has no parent node).
     */
    private static Node parentOf(Node node)
    {
        return (node.getNodeType() == Node.ATTRIBUTE_NODE) ? ((Attr) node).getOwnerElement() : node.getParentNode();
    }

    /**
     * Returns the index of a node bound to the given attribute axis
     * meta node based on the currently matched nodes as well as an
     * index representing the node associated with prev from which
     * such match must be made.
     */
    private int match(GenericMetaNode metaNode, Node context, int prev)
    {
        final NamedNodeMap attrs = context.getAttributes();
        final int length = (attrs != null) ? attrs.getLength() : 0;

        // The scan starts after the previous hit, so prev -1 starts at attribute 0. Namespace
        // declarations (xmlns, xmlns:p) are not attributes.
        for (int index = prev + 1; index < length; index++)
        {
            assert attrs != null;
            final String name = attrs.item(index).getNodeName();
            if (!name.equals("xmlns") && !name.startsWith("xmlns:") && compare(metaNode, attrs.item(index)))
            {
                return index;
            }
        }

        return -1;
    }

    /**
     * Compares a node with a given meta node definition.
     */
    private boolean compare(GenericMetaNode metaNode, Node node)
    {
        boolean matches = false;
        final int type = node.getNodeType();

        // The node() step of input mode 11 stands as element(): it takes every kind of child.
        if (m_inputMode == 11 && metaNode == m_steps[m_stepCount - 1] && (type == Node.TEXT_NODE
            || type == Node.CDATA_SECTION_NODE || type == Node.COMMENT_NODE || type == Node.PROCESSING_INSTRUCTION_NODE))
        {
            matches = true;
        }
        else if (matchNodeTypes(type, metaNode.getNodeType()))
        {
            final QName name = metaNode.getName();

            if (name != null)
            {
                String namespaceURI = node.getNamespaceURI();
                // An empty namespace counts as no namespace, so both look up the same QName.
                if (namespaceURI != null && namespaceURI.length() == 0)
                {
                    namespaceURI = null;
                }

                String localName = node.getLocalName();
                if (localName == null)
                {
                    localName = node.getNodeName();

                    // For a prefixed name without a local name, the prefix is stripped only when a
                    // namespace is known, e.g. "x:item" becomes "item".
                    if(namespaceURI != null)
                    {
                        int index = localName.indexOf(':');
                        if(index > 0)
                        {
                            localName = localName.substring(index + 1, 
                                                            localName.length());
                        }
                    }
                }

                matches = name.matches(m_nameTable.get(namespaceURI, localName));
                if (matches)
                {
                    // A name match counts only if the step's data type is untyped.
                    matches = AnalysisTools.isUntyped(metaNode.getDataType());
                }
            }
            else
            {
                matches = true;
            }
        }

        return matches;
    }

    /**
     * Finds the next node to be returned, or null if there is none.
     */
    private Node findNext()
    {
        Node next = null;
        Node context;
        // The search resumes at the step after the last pushed match, so a deeper step goes on
        // from where the previous call left off.
        int index = m_match.getSize();

        // input modes 6, 3, 5: continue with the next text (comment, PI) sibling, if any.
        if (m_current != null && m_kind != 0
            && m_current.getNodeType() == m_kind)
        {
            Node child = m_current.getNextSibling();

            while (child != null)
            {
                if (child.getNodeType() == m_kind)
                {
                    return child;
                }
                else
                {
                    child = child.getNextSibling();
                }
            }

            m_current = m_current.getParentNode();
        }

        // no path expression definition -> self:node()
        if (m_stepCount == 0 && m_kind != 0)
        {
            // the context's first text (comment, PI) child, once: the ones after it come from the code above.
            next = (m_context != null && (m_previousSuccess == null || m_previousSuccess.getParentNode() != m_context))
                ? findNextTextNode(m_context, m_kind) : null;
        }
        else if (m_stepCount == 0)
        {
            // return the context node only once
            next = (m_previousSuccess == m_context) ? null : m_context;
            m_context = null; // set context to null to make sure we
                // return null when the method is called again
        }
        else
        {
            while (index < m_stepCount)
            {

                //----------------------------------------------------------------
                // get the next input context node -- predecessor on the
                // path expression.
                //----------------------------------------------------------------
                if (index == 0)
                {
                    if (m_parent == null)
                    {
                        context = m_context;
                    }
                    else
                    {
                        context = m_parent.m_current;
                    }
                }
                else
                {
                    context = m_match.peek();
                }

                // m_current serves as the previous match for this step; it is null on the first
                // visit to a step.
                next = (context != null)
                    ? match(m_steps[index], m_axes[index], context, m_current) : null;

                if (next == null)
                {
                    // If the first step has no further match, the whole sequence is exhausted.
                    if (index == 0)
                    {
                        break;
                    }
                    else
                    {
                        // Backtracking: the match that was the context for this step becomes the
                        // previous match of the step before, so that step moves on to its next
                        // candidate.
                        index--;
                        m_current = m_match.pop();
                    }
                }
                else if (index + 1 == m_stepCount) // last step matched
                {
                    final int axis = m_axes[index];

                    // Reverse axes can reach the same ancestor from different contexts, so a node
                    // already returned is skipped. The search then continues past it.
                    if (AxisTypes.isReverseAxis(axis)
                          && m_previousSuccess != null && seen(next))
                    {
                        m_current = next;
                        continue;
                    }

                    // In mode 6 (3, 5) the result is the first text (comment, PI) child of the match; a
                    // match without one is skipped and the search continues from it.
                    if (m_kind != 0)
                    {
                        Node candidate = findNextTextNode(next, m_kind);

                        if (candidate != null)
                        {
                            next = candidate;
                            break;
                        }

                        m_current = next;
                        continue;
                    }

                    // begin tracking candidates for reverse axis.

                    if (axis == 6
                            || axis == 0
                            || axis == 1)
                    {
                        m_beginTracking = true;
                    }

                    break;
                }
                else
                {
                    // The match becomes the context for the next step, and m_current is cleared so
                    // that step starts from scratch.
                    m_match.push(next);
                    index++;
                    m_current = null;
               }
            }
        }

        return next;
    }

    /*
    ** private interface
    */

    /**
     * Returns whether a node has already been seen or not.
     */
    private boolean seen(Node next)
    {
        // This is a linear scan using reference equality, so its cost grows with the number of
        // successes tracked.
        for(Node node : m_successes)
        {
            if (node == next)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Find the first child node of a given kind (text, comment, PI) of a given node.
     */
    private static Node findNextTextNode(Node current, int kind)
    {
        boolean found = false;
        NodeList textNodes = current.getChildNodes();
        int length = textNodes.getLength();
        Node child = null;

        for (int index = 0; index < length; index++)
        {
            child = textNodes.item(index);

            if (child.getNodeType() == kind)
            {
                found = true;
            break;
            }
        }

        return (found) ? child : null;
    }

    /**
     * Adds a generic meta node to the path expression definition for a
     * particular input sequence.
     */
    private void addMetaNode(GenericMetaNode metaNode)
    {
        ensureStepCapacity();
        m_steps[m_stepCount] = metaNode;
        m_stepCount++;
    }

    private void ensureStepCapacity()
    {
        if (m_steps == null)
        {
            m_steps = new GenericMetaNode[ALLOCATION_SIZE];
        }
        else if (m_stepCount == m_steps.length)
        {
            // The array grows by a fixed 4 slots, for example from 4 to 8 when a fifth step is
            // added.
            final GenericMetaNode[] array
                = new GenericMetaNode[m_stepCount + ALLOCATION_SIZE];
            System.arraycopy(m_steps, 0, array, 0, m_stepCount);
            m_steps = array;
        }
    }

    /**
     * Matches a generic meta node definition on the descendants of the
     * context node, continuing in document order after the given previous
     * node.
     */
    private Node matchDescendant(GenericMetaNode metaNode,
                                 Node context,
                                 Node prev)
  {
      // Document order: first the children, then the next sibling, then the next sibling of an
      // ancestor up to the context node. Each step loops until a node matches.
      Node current = prev;
      while (true)
      {
          Node parent = (current == null) ? context.getFirstChild() : current.getFirstChild();
          if (parent == null)
          {
              // Reached only after a node without children; prev is never null because callers
              // pass the context in that case.
              assert current != null;
              // A context without children has no descendants.
              if (current == context)
              {
                  return null;
              }
              parent = current.getNextSibling();
              if (parent == null)
              {
                  // climbTree stops at the context, so the walk never leaves the context's subtree.
                  parent = climbTree(context, current);
              }
          }

          if (parent == null)
          {
              return null;
          }
          if (compare(metaNode, parent))
          {
              return parent;
          }
          current = parent;
      }
  }

  /**
   * Traverses the tree upwards starting from a given node.
   */
  private static Node climbTree(Node lowLimit, Node current)
  {
      final Node parent = current.getParentNode();

      // Reaching the lower limit (the context node) ends the descendant walk. A null parent means
      // a detached node or the root.
      if (parent == lowLimit || parent == null)
      {
          return null;
      }

      final Node sibling = parent.getNextSibling();

      if (sibling != null)
      {
          return sibling;
      }

      return climbTree(lowLimit, parent);
  }

    /**
     * Returns true if the DOM node and the MetaNode match.
     */
    private static boolean matchNodeTypes(int nodeType, int metaNodeType)
    {
        // 17 matches every node type
        if (metaNodeType == 17)
        {
            return true;
        }

        switch (nodeType)
        {
            case Node.ELEMENT_NODE: return metaNodeType == Node.ELEMENT_NODE;
            case Node.ATTRIBUTE_NODE: return metaNodeType == Node.ATTRIBUTE_NODE;
            case Node.TEXT_NODE: return metaNodeType == Node.TEXT_NODE;
            case Node.CDATA_SECTION_NODE: return metaNodeType == Node.CDATA_SECTION_NODE;
            case Node.ENTITY_REFERENCE_NODE: return metaNodeType == Node.ENTITY_REFERENCE_NODE;
            case Node.ENTITY_NODE: return metaNodeType == Node.ENTITY_NODE;
            case Node.PROCESSING_INSTRUCTION_NODE: return metaNodeType == Node.PROCESSING_INSTRUCTION_NODE;
            case Node.COMMENT_NODE: return metaNodeType == Node.COMMENT_NODE;
            case Node.DOCUMENT_NODE: return metaNodeType == Node.DOCUMENT_NODE;
            case Node.DOCUMENT_TYPE_NODE: return metaNodeType == Node.DOCUMENT_TYPE_NODE;
            case Node.DOCUMENT_FRAGMENT_NODE: return metaNodeType == Node.DOCUMENT_FRAGMENT_NODE;
            case Node.NOTATION_NODE: return metaNodeType == Node.NOTATION_NODE;
            default: return false;
        }
    }

    /**
     * Atomizes the current node.
     */
    private void atomize(Node current)
    {
        NodeList textNodes = current.getChildNodes();
        int length = textNodes.getLength();

        // All element descendants are visited in document order, and their text nodes are
        // concatenated. CDATA and other node kinds are skipped.
        for (int index = 0; index < length; index++)
        {
            Node child = textNodes.item(index);

            if (child.getNodeType() == Node.ELEMENT_NODE)
            {
                atomize(child);
            }
            else if (child.getNodeType() == Node.TEXT_NODE)
            {
                m_buffer.append(child.getNodeValue());
            }
        }
    }

    /**
     * Gets the current context of the InputSequence.
     */
    Node getContext()
    {
        return m_current;
    }

    /**
     * Sets the context node.
     */
    protected final void setContext(Node node)
    {
        m_context = node;
    }

    /**
     * Sets the current context node.
     */
    protected final void setCurrent(Node node)
    {
        m_current = node;
    }

    /**
     * Verifies if the current context did not change.
     */
    private void verifyInContext()
    {
        // Comparing references finds out whether the parent moved. If it did, all matching state
        // is reset so the search starts again in the new context.
        if (m_parent != null && m_context != m_parent.m_current)
        {
            m_context = m_parent.m_current;
            m_current = null;
            m_alreadyAtNext = false;
            m_attributeIndex = -1;
            m_match.clear();
        }
    }

    /**
     * Prepare InputSequence.
     */
  private void prepare()
  {
      if (!m_initialized)
      {
          // rewrite each axis pair 5 followed by 3 into 7 followed by 4
          final int count = m_stepCount;
          m_axes = new int[count];
          for (int index = 0; index < count; index++) m_axes[index] = m_steps[index].getAxisType();
          // A self-or-descendant step followed by a child step is rewritten as a self step
          // followed by a descendant step, which selects the same nodes in one walk. The index
          // skips the rewritten pair; the meta nodes, shared with other sequences over the same
          // paths, keep their axes.
          for(int index = 0; index + 1 < count; index++)
          {
            if (m_axes[index] == 5
                  && m_axes[index + 1] == 3)
            {
              m_axes[index] = 7;
              m_axes[index + 1] = 4;
              index++;
            }
          }
          m_initialized = true;
      }
  }
}
