package com.drabenix.xquery.dom;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.SimpleNodeId;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.DOMRenderer;
import com.drabenix.xquery.io.NodeIterator;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * DOMNodeIterator traverses a W3C DOM tree in document order.
 *
 * @see NodeIterator
 */
class DOMNodeIterator implements NodeIterator {
  // Stored values
  private final QueryRuntime m_queryRuntime;

  // Transient values
  private DOMInputSequence m_domInputSequence;
  private Node m_context;
  private Node m_current;
  private int m_attributeIndex;
  private int m_position;

  // Properties
  private final SimpleNodeId m_nodeId;
  private int m_depth;

  /**
   * Package-private constructor.
   *
   * @param queryRuntime   the <code>QueryRuntime</code> used to process queries
   * @param inputSequence  the <code>DOMInputSequence</code> associated with this iterator
   */
  DOMNodeIterator(QueryRuntime queryRuntime, DOMInputSequence inputSequence) {
    m_queryRuntime = queryRuntime;
    m_domInputSequence = inputSequence;

    // Initialize members
    m_nodeId = new SimpleNodeId();
  }

  // DOMNodeIterator methods

  /**
   * Stores the next node in document order to <code>outputSequence</code>; returns <code>false</code>
   * when no node remains.
   */
  public boolean nextNode(OutputSequence outputSequence) throws TLException {
    // Optimization variables
    final Node context;
    boolean hasNext;

    // Begin by determining if context has been set / changed
    hasNext = false;
    // The context is read on every call, so rebinding the input sequence to another node restarts
    // the walk from that node without an explicit reset.
    context = m_domInputSequence.getContext();
    // Compared by identity: the same node bound again does not restart the walk.
    if (context != m_context) {
      // Reset attributes
      m_context = context;
      m_current = context;
      m_attributeIndex = 0;

      if (context != null) {
        // Set position; store() counts the context node as position 1
        m_position = 0;
        m_depth = 0;

        // Render current DOM subtree node
        hasNext = true;
        store(outputSequence, context);
      } else {
        // Reset attributes
        m_position = 0;
        m_depth = 0;
      }
    } else if (m_current != null) {
      // Determine if additional attributes exist
      switch (m_current.getNodeType()) {
      case Node.ELEMENT_NODE:
        // Optimization variables
        final NamedNodeMap nodeMap;
        final Node attribute;

        // Determine if attributes remain
        nodeMap = ((Element) m_current).getAttributes();
        // Attributes are emitted before children; m_attributeIndex counts through them one call at
        // a time and returns to 0 once they are exhausted.
        if (m_attributeIndex < nodeMap.getLength()) {
          // Retrieve current attribute
          attribute = nodeMap.item(m_attributeIndex);
          m_attributeIndex++;

          // Render current DOM subtree node
          hasNext = true;
          store(outputSequence, attribute);
          // Returns early so the element's first child is not visited until every attribute has
          // been emitted.
          return hasNext;
        } else {
          // Reset attribute index
          m_attributeIndex = 0;
        }
        break;
      default:
        // Do nothing
        break;
      }

      // Determine if children exist
      Node next = m_current.getFirstChild();
      if (next != null) {
        // Increment depth
        m_depth++;

        // Render current subtree root
        hasNext = true;
        // Each move down one level raises m_depth, which is passed to the renderer as the nesting
        // level.
        m_current = next;
        store(outputSequence, next);
      } else {
        // Does right sibling exist?
        next = m_current == m_context ? null : m_current.getNextSibling();
        if (next != null) {
          // Render current subtree root
          hasNext = true;
          m_current = next;
          store(outputSequence, next);
        } else {
          // Backtrack in search of siblings
          next = m_current == m_context ? null : m_current.getParentNode();
          m_current = null;
          // Climbs ancestors until one has a next sibling, lowering m_depth once per level
          // climbed; if none has one, m_current ends null and the walk is finished.
          while (next != null && next != m_context) {
            m_depth--;
            // The climb stops at m_context, so the walk never leaves the context subtree.
            m_current = next.getNextSibling();
            if (m_current != null) {
              // Exit from topmost loop and render current subtree root
              break;
            }

            // Advance search
            next = next.getParentNode();
          }

          // Render current subtree root?
          if (m_current != null) {
            hasNext = true;
            store(outputSequence, m_current);
          }
        }
      }
    }

    // End of method
    return hasNext;
  }

  /**
   * Returns the current node position (1-based)
   */
  public final NodeId getPosition() {
    // Return position as a NodeId
    return m_nodeId.setIndex(m_position);
  }

  /**
   * Resets the iterator to its initial state.
   */
  public final void resetSequence() {
    // Reset members
    m_context = null;
    m_current = null;
    m_position = 0;
    m_depth = 0;
  }

  // Private methods
  private void store(OutputSequence outputSequence, Node output) throws TLException {
    m_position++;
    // The final false argument is passed unchanged for every node this iterator emits.
    DOMRenderer.renderToOutputSequence(m_queryRuntime, output, outputSequence, m_depth, false);
  }
}
