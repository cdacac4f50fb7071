package com.drabenix.xquery.dynamic.deepequal;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.AbstractNodeOutputSequence;
import com.drabenix.xml.io.OutputSequenceBridge;
import com.drabenix.xml.parser.nodes.AttributeMetaNode;
import com.drabenix.xml.parser.nodes.BaseMetaNode;
import com.drabenix.xml.parser.nodes.BinaryMetaNode;
import com.drabenix.xml.parser.nodes.CDataMetaNode;
import com.drabenix.xml.parser.nodes.ChunkableNode;
import com.drabenix.xml.parser.nodes.CommentMetaNode;
import com.drabenix.xml.parser.nodes.ElementMetaNode;
import com.drabenix.xml.parser.nodes.ProcessingInstructionMetaNode;
import com.drabenix.xml.parser.nodes.TextMetaNode;
import com.drabenix.xml.parser.nodes.WhiteSpaceMetaNode;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.collation.Collation;
import com.drabenix.xquery.io.NodeIterator;

import java.util.ArrayList;
import java.util.List;

/**
 * Output sequence that verifies two structures are 
 * structurally equal
 */
public class ComparisonNodeOutputSequence
  extends AbstractNodeOutputSequence
{

  /**
   * iterator sourcing storing actions
   */
  private NodeIterator m_iterator;
  
  /**
   * helper for iteration
   */
  private OutputSequenceBridge m_bridge;
  
  /**
   * current node to compare
   */
  private BaseMetaNode m_lastNode;
  
  /**
   * collection of last node attributes
   */
  private List<String> m_lastNodeAttributes;
 
  /**
   * whether an item was seen; once set, comments and PIs are ignored
   */
  private boolean m_hasSeenItem;
  
  /**
   *  collation to use for string comparisons
   */
  private final Collation m_collation;


  /**
   *  Construct node output sequence
   * 
   * @param iterator source of items
   */
  public ComparisonNodeOutputSequence (NodeIterator iterator)
  {
    this (iterator, null);
  }

  /**
   *  Construct node output sequence
   * 
   * @param iterator source of items
   * @param collation string comparison collation (can be null)
   */
  public ComparisonNodeOutputSequence (
    NodeIterator iterator,
    Collation collation)
  {
      
    m_iterator = iterator;
    m_collation = collation;
    m_bridge = new OutputSequenceBridge (this);
    m_lastNodeAttributes = new ArrayList<String> ();
    m_hasSeenItem = false;
  }

  /**
   *  Compare two items for deep equality
   * 
   * @param other item to verify equality
   */
  public boolean deepEquals (ComparisonNodeOutputSequence other)
  throws TLException
  {
    // A sequence without an iterator is never deep-equal, even to another sequence without one.
    if (m_iterator == null || other.m_iterator == null)
    {
      return false;
    }

    while (true)
    {
      // Each advance makes the iterator call back into this object's store methods through the
      // bridge, which set m_lastNode and collect attributes.
      boolean haveI = advanceNode(this);
      
      if (!haveI)
      {
        break;
      }
      else if (!advanceNode(other))
      {
        return false;
      }

      if (!verifyLastNodesEqual(this, other))
      {
        return false;
      }
    }

    // make sure the other sequence has no further nodes, and compare the attributes of the
    // last elements, collected after their last pair of nodes
    return !advanceNode(other) &&
      verifyAttributesEqual (m_lastNodeAttributes, other.m_lastNodeAttributes);
  }
  

  // Private Utilities
  //------------------
  
  /**
   * Gets next node to compare; the attributes on the way are collected, so those of an
   * element are compared as one set with the next pair of nodes
   * 
   * @return true if more nodes exist otherwise false
   */
  private static boolean advanceNode (ComparisonNodeOutputSequence seq)
  throws TLException
  {
    boolean have;
    do
    {
      seq.m_lastNode = null;
      have = seq.m_iterator.nextNode(seq.m_bridge);
    }
    while (have && (seq.m_lastNode == null));
    return have;
  }
  
  /**
   * Verifies that last nodes recieved are equal
   * 
   * @return true if the nodes are equal otherwise false
   */
  private static boolean verifyLastNodesEqual (
    ComparisonNodeOutputSequence seqI,
    ComparisonNodeOutputSequence seqII)
  throws TLException
  {
    BaseMetaNode nodeI = seqI.m_lastNode;
    BaseMetaNode nodeII = seqII.m_lastNode;

    // Two null nodes mean both steps produced attributes, typed values or skipped items, so only
    // the collected attribute lists decide equality.
    if ((nodeI == null) && (nodeII == null))
    {
      return verifyAttributesEqual (
        seqI.m_lastNodeAttributes,
        seqII.m_lastNodeAttributes);
    }
    else if ((nodeI != null) && (nodeII != null))
    {
      if (!verifyAttributesEqual (
        seqI.m_lastNodeAttributes,
        seqII.m_lastNodeAttributes))
      {
        return false;
      }
    }
    else
    {
      return false;
    }
    
    // Attribute lists are cleared only after a pair of real nodes, so attributes keep accumulating
    // across null steps until one is compared.
    seqI.m_lastNodeAttributes.clear ();
    seqII.m_lastNodeAttributes.clear ();
    
    // have non-null nodes, so compare them (1 = element, 7 = processing instruction); the
    // depth below the item keeps the tree structure
    if (nodeI.getDepth () != nodeII.getDepth ())
    {
      return false;
    }
    else if ((nodeI.getNodeType () == 1) &&
        (nodeII.getNodeType () == 1))
    { // verify the QNames
      // Elements compare by QName here; their attributes and children arrive as later steps
      // and are compared then.
      return ((ElementMetaNode)nodeI).getQName ().equals (
        ((ElementMetaNode)nodeII).getQName ());
    }
    else if ((nodeI.getNodeType () == 7) &&
             (nodeII.getNodeType () == 7))
    { // verify the content
      return (
        ((ProcessingInstructionMetaNode)nodeI).getTarget ().equals (
          ((ProcessingInstructionMetaNode)nodeII).getTarget ()) &&
        verifyChunkableNodesEqual (
            (ChunkableNode)nodeI,
            (ChunkableNode)nodeII, 
            seqI,
            seqII));
    }
    else if (nodeI.isChunkableNode () && nodeII.isChunkableNode ())
    { // verify the content
      // Text-like content may be split into several chunks that differ between the two sides, so
      // comparison walks characters across chunk boundaries.
      return verifyChunkableNodesEqual (
        (ChunkableNode)nodeI,
        (ChunkableNode)nodeII, 
        seqI,
        seqII);
    }
    else
    { // use the deep equality of the classes
      return nodeI.equals (nodeII);
    }
  }
  
  /**
   * Verifies that two attribute lists are equal
   * 
   * @return true if they are equal otherwise false
   */
  private static boolean verifyAttributesEqual (
    List<String> attrsI,
    List<String> attrsII)
  {
    if (attrsI.size () != attrsII.size ())
    {
      return false;
    }
    
    for (int i = 0; i < attrsI.size (); i++)
    {
      // Order is ignored; each entry is a "name=value" string, so lists with the same size but
      // duplicates on one side can still match.
      if (!attrsII.contains (attrsI.get (i)))
      {
        return false;
      }
    }
    
    return true;
  }


  /**
   * Verifies that two ChunkableNodes are equal
   * 
   * @return true if they are equal otherwise false
   */
  private static boolean verifyChunkableNodesEqual (
    ChunkableNode nodeI,
    ChunkableNode nodeII,
    ComparisonNodeOutputSequence seqI,
    ComparisonNodeOutputSequence seqII)
  throws TLException
  {
    int indexI = nodeI.getOffset ();
    int indexII = nodeII.getOffset ();
    int limitI = nodeI.getLength () + nodeI.getOffset ();
    int limitII = nodeII.getLength () + nodeII.getOffset ();
    
    // verify the characters of the two nodes
    while (true)
    {
      if (indexI < limitI)
      {
        if (indexII >= limitII)
        {
          // When the second side runs out of characters but its node continues, the next chunk is
          // pulled; any non-chunkable node there means unequal.
          if (!nodeII.isComplete ())
          {
            boolean haveII = advanceNode (seqII);
            
            if (haveII && seqII.m_lastNode.isChunkableNode ())
            {
              nodeII = (ChunkableNode)seqII.m_lastNode;
              indexII = nodeII.getOffset ();
              limitII = nodeII.getLength () + nodeII.getOffset ();
            }
            else
            {
              return false;
            }
          }
          else
          {
            return false;
          }
        }
        
        // The first node is positioned at indexI before isEqualAt compares that character with the
        // other node at indexII.
        nodeI.mark (indexI);
        if (!nodeI.isEqualAt (nodeII, indexII))
        { // the item do not match
          return false;
        }
        else
        {
          indexI++;
          indexII++;
        }
      }
      else if (nodeI.isComplete ())
      {
        break; // normal loop ending
      }
      else
      {
        boolean haveI = advanceNode (seqI);
        
        if (haveI && seqI.m_lastNode instanceof ChunkableNode)
        {
          nodeI = (ChunkableNode)seqI.m_lastNode;
          indexI = nodeI.getOffset ();
          limitI = nodeI.getLength () + nodeI.getOffset ();
        }
        else
        {
          return false;
        }
      }
    }
    
    // A trailing empty continuation on the second side is drained so that both sides must end at
    // the same place.
    while ((!nodeII.isComplete () && (indexII == limitII)))
    {
      boolean haveII = advanceNode (seqII);
      
      if (haveII && seqII.m_lastNode instanceof ChunkableNode)
      {
        nodeII = (ChunkableNode)seqII.m_lastNode;
        indexII = nodeII.getOffset ();
        limitII = nodeII.getLength () + nodeII.getOffset ();
      }
      else
      {
        return false;
      }
    }
  
    // Equal only when both sides have finished their last chunk with every character consumed.
    return nodeI.isComplete () && nodeII.isComplete () &&
           (indexI == limitI) && (indexII == limitII);  
  }

  /**
   * Skip over current storable item
   */
  private void skip ()
  throws TLException
  {
    // Clears the node first so a skipped item is not compared as the previous one; the skip also
    // advances the iterator, consuming an extra step.
    m_lastNode = null;
    m_iterator.nextNode (m_bridge);
  }
  

  // OutputSequence Interface
  //-------------------------

  /**
   *  Save an attribute
   *
   * @param node node to store
   */
  public void storeAttribute (AttributeMetaNode node)
  throws TLException
  {
    m_hasSeenItem = true;
    // Attributes are recorded as text and not as a node, so the pair step compares them through
    // verifyAttributesEqual.
    m_lastNodeAttributes.add (node.getQName () + "=" + node.getValue ());
    m_lastNode = null;
  }

  /**
   *  Save a base64binary
   *
   * @param node node to store
   */
  public void storeBinary (BinaryMetaNode node)
  throws TLException
  {
    m_hasSeenItem = true;
    m_lastNode = node;
  }

  /**
   *  Save a CDATA section
   *
   * @param node node to store
   */
  public void storeCData (CDataMetaNode node)
  throws TLException
  {
    m_hasSeenItem = true;
    m_lastNode = node;
  }

  /**
   *  Save a comment
   *
   * @param node node to store
   */
  public void storeComment (CommentMetaNode node)
  throws TLException
  {
    // Comments and PIs are compared only while nothing else has been seen; afterwards they are
    // skipped.
    if (m_hasSeenItem)
    { // skip uninteresting stuff
      skip ();
    }
    else
    {
      m_lastNode = node;
    }
  }

  /**
   *  Save element start tag
   *
   * @param node node to store
   */
  public void storeElement (ElementMetaNode node)
  throws TLException
  {
    m_hasSeenItem = true;
    m_lastNode = node;
  }

  /**
   *  Skip a namespace
   *
   * @param node node to skip
   */
  public void storeNamespace (AttributeMetaNode node)
  throws TLException
  { 
    skip ();
  }

  /**
   *  Save PI start tag
   *
   * @param node node to store
   */
  public void storePI (ProcessingInstructionMetaNode node)
  throws TLException
  {
    if (m_hasSeenItem)
    { // skip uninteresting stuff
      skip ();
    }
    else
    {
      m_lastNode = node;
    }
  }

  /**
   *  Save a text node
   *
   * @param node node to store
   */
  public void storeText (TextMetaNode node)
  throws TLException
  {
    m_hasSeenItem = true;
    m_lastNode = node;
  }

  /**
   *  Save a typed value
   * 
   * @param value value to save
   */
  public void storeTypedValue (TypedValue value)
  throws TLException
  {
    assert (false) : 
      "ComparisonNodeOutputSequence should not be used with Typed Values.";
    
    m_hasSeenItem = true;
    m_lastNode = null;
  }

  /**
   *  Skip white space
   *
   * @param node node to skip
   */
  public void storeWhiteSpace (WhiteSpaceMetaNode node)
  throws TLException
  {
    skip ();
  }
}
