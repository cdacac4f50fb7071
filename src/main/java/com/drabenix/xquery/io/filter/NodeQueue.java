package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;

// the trait used to define queues of nodes
public interface NodeQueue
{
    // component scheduling methods
    public boolean hasNext(Node rootNode, Context execContext) throws TLException;
    /**
     * checkSplit is handed through to the implementation. This interface itself does not define
     * how it is used.
     */
    public Node next(Context execContext, boolean checkSplit) throws TLException;
    public void storeAll(Node rootNode, CachedStorageState cacheState, 
                         OutputSequence output, int baseDepth) throws TLException;
        
    // methods used to add and index nodes for access
    // adds a non-first root node to the queue
    public void add(Node root);

    // adds a first root node to the queue
    public void addContext(Node root);
        
    // marks the queue as ended, given the root node counter of the passed node
    public void end(int rootNodeCounter, int baseDepth);
    
    public void ensureInContext(Context execContext) throws TLException;

    // methods used primarily by the mediator
    // marks this queue as complete
    void setComplete();

    // peeks at the current passed root node
    public Node peek() throws TLException;

    /**
     * Callers pass isEmptyNodeApplied to say whether empty nodes are taken into account in the
     * check.
     */
    public boolean isOnlyContainer(int simpleNodeId, int counter, boolean isEmptyNodeApplied)
        throws TLException;
        
    // consumption 
    public void release(boolean saveSubtree);
    /**
     * Unlike release, this rewinds the queue to the passed root node.
     */
    public void reset(Node rootNode);
    public void saveCurrent();
    public void saveAll();
    public void includeSelf();
    public void markAsNonImmediate();
    
    // node processing and evaluation
    public Node contentAt(CachedStorageState cacheState, OutputSequence output, Node startNode,
                          int offset) throws TLException;
    public Node nextContentNode(CachedStorageState cacheState, OutputSequence output,
                                Node startNode, boolean atStart) 
        throws TLException;
    public boolean isEmptyAt(Node node, int offset) throws TLException;
    
    // node processing and evaluation
    public boolean isCurrentSaved();
    public boolean areAllSaved();
    public boolean isSelfIncluded();
    
    // queue evaluation support
    public int getNodeCount();
    public int getContextNodeCount();
    public boolean mustBeImmediate();

    /**
     * May block or pull more input, and so can throw.
     */
    public void ensureMoreContent() throws TLException;
}
