/*
 * Stores a schema as a graph of MetaNode objects addressed by integer handles, and answers child,
 * descendant, ancestor, parent, attribute and self queries over it. Each per-handle node set is an
 * int array: slot 0 holds the count and slots 1..count hold handles. m_parents maps a handle to
 * its parent, with -1 for none. Nodes are registered with add and linked with addRelationship,
 * addAttribute or setRoot. calculate then trims every buffer to the node count, derives ancestor
 * and descendant sets and notifies parents, and postProcess later patches those derived sets for
 * one new node at a time. Every query clears the SchemaIterator, points it at this definition and
 * includes the handles whose names pass the filter.
 */
package com.drabenix.xquery.common;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;

import org.w3c.dom.Node;

public class ConcreteSchemaDefinition extends AbstractSchemaDefinition
{
    /**
     * Per-handle ancestor sets, nearest parent first, count in slot 0; null until calculate
     * allocates them, so getAncestorNodes and postProcess need calculate to have run.
     */
    private int[][]         m_ancestors;
    private int[][]         m_attributes;
    /**
     * Per-handle lists of element children only; attributes are kept in m_attributes instead.
     */
    private int[][]         m_children;
    /**
     * Per-handle descendant sets in the same count-prefixed layout, also null until calculate.
     */
    private int[][]         m_descendants;
    /**
     * Parent handle per node, or -1 when unknown; addRelationship and addAttribute store a link
     * from handle 0 as -1.
     */
    private int[]           m_parents;

	public ConcreteSchemaDefinition()
	{
		m_parents = new int[64];
		// Rows start as int[1], meaning count 0 with no spare room, so addNext doubles a row on
		// its first append.
		m_children = new int[64][1];
		m_attributes = new int[64][1];
        
        // Every handle starts with no parent, so nodes that are never linked read as INVALID.
        for(int index = 0; index < m_parents.length; index++)
            m_parents[index] = INVALID;
	}
	
	public final void getChildNodes(
	    SchemaIterator schemaIterator, 
	    QName nodeName, 
	    SchemaComponent componentDesc, 
	    MetaNode source)
	{
	    assert(schemaIterator != null);
		assert(source != null);
		
        // Passing false keeps the source itself out of the result.
        filterNodeSet(
            schemaIterator, 
            m_children[source.getHandle()], 
            nodeName, 
            source, 
            false);
	}
	
	public final void getDescendantNodes(
	    SchemaIterator schemaIterator, 
	    QName nodeName, 
	    SchemaComponent componentDesc, 
	    MetaNode source, 
	    boolean matchDescendants)
	{
	    assert(schemaIterator != null);
		assert(source != null);
		
        // With matchDescendants set, the source is also tested against the name and can appear in
        // the result; m_descendants must already have been built by calculate.
        filterNodeSet(
            schemaIterator,
            m_descendants[source.getHandle()],
            nodeName,
            source,
            matchDescendants);
	}
	
	public final void getAncestorNodes(
	    SchemaIterator schemaIterator, 
	    QName nodeName, 
	    SchemaComponent componentDesc, 
	    MetaNode source, 
	    boolean matchAncestors)
	{
	    assert(schemaIterator != null);
		assert(source != null);
		
        // Ancestors are listed nearest first; with matchAncestors set, the source itself is also
        // tested against the name.
        filterNodeSet(
            schemaIterator,
            m_ancestors[source.getHandle()],
            nodeName,
            source,
            matchAncestors);
	}

	/**
	 * Parent lookup uses the single-handle overload; a node whose parent is unknown (-1) gets an
	 * empty set.
	 */
	public final void getParentNodes(
	    SchemaIterator schemaIterator,
	    QName nodeName,
	    SchemaComponent componentDesc,
	    MetaNode source)
	{
	    assert(schemaIterator != null);
		assert(source != null);
		
        // Returning early keeps -1 from reaching the single-handle filter, where it would be used
        // as a handle.
        if(m_parents[source.getHandle()] == INVALID)
        {
            schemaIterator.clear();
            schemaIterator.target(this);
            return;
        }

        filterNodeSet(
            schemaIterator,
            m_parents[source.getHandle()],
            nodeName,
            source);
	}

	public final void getAttributeNodes(
	    SchemaIterator schemaIterator,
	    QName nodeName,
	    SchemaComponent componentDesc,
	    MetaNode source)
	{
	    assert(schemaIterator != null);
		assert(source != null);

        filterNodeSet(
            schemaIterator,
            m_attributes[source.getHandle()],
            nodeName,
            source,
            false);
	}
	
	public final void getSelfNode(
	    SchemaIterator schemaIterator,
	    QName nodeName,
	    SchemaComponent componentDesc,
	    MetaNode source)
	{
	    assert(schemaIterator != null);
		assert(source != null);

        // The self query filters the source's own handle, so the result holds either the source or
        // nothing.
        filterNodeSet(
            schemaIterator,
            source.getHandle(),
            nodeName,
            source);
	}

    public void calculate()
    {
        /*
         *  first, let's reallocate 
         */
        
        // metanodes
        final MetaNode[] oldNodes = m_metaNodes;
        
        // Trims m_metaNodes to exactly m_metaNodeCount slots; the loops below and
        // reallocateBuffers work from this length.
        m_metaNodes = new MetaNode[m_metaNodeCount];
        System.arraycopy(
            oldNodes,
            0,
            m_metaNodes,
            0,
            (m_metaNodeCount < oldNodes.length) ? m_metaNodeCount : oldNodes.length);
    
        // parents
        final int[] oldParents = m_parents;
        
        // m_parents is trimmed to the same length because reallocateBuffers copies nodes.length
        // parent entries from it.
        m_parents = new int[m_metaNodeCount];
        System.arraycopy(
            oldParents,
            0,
            m_parents,
            0,
            (m_metaNodeCount < oldParents.length) ? m_metaNodeCount : oldParents.length);
        
        // last, the nodesets
        m_children = refine(m_children, m_metaNodeCount);
        // refine cuts every child and attribute row to its count plus one slot, so the next append
        // through addNext or reallocate doubles the row.
        m_attributes = refine(m_attributes, m_metaNodeCount);

        /*
         *  now, calculate ancestors
         */

        m_ancestors = new int[m_metaNodeCount][DEFAULT_SUBBUFFER_SIZE];
        
        // Handle 0 is skipped, and the walk stops at parent 0 or -1, so handle 0 never gets or
        // appears in an ancestor set; it is the placeholder that setRoot links from.
        for(int index = 1; index < m_metaNodeCount; index++)
        {
            if(m_metaNodes[index] == null)
                continue;

            int nodeHandle = m_metaNodes[index].getHandle();

            int parent = m_parents[nodeHandle];
        
            int[] ancestors = m_ancestors[nodeHandle];

            // walk up from the nearest parent towards the root
            while((parent != -1) && (parent != 0))
            {
                // Example: with parents 5 to 3, 3 to 1 and 1 to -1, handle 5 gets [2, 3, 1], a
                // count of 2 listed nearest first.
                ancestors[ancestors[0]+1] = parent;
                ancestors[0]++;
                
                // The row is doubled as soon as it fills after an append, so the next write always
                // has a free slot; a row of 8 is doubled to 16 after its seventh ancestor.
                if(ancestors[0] + 1 >= ancestors.length) 
                {
                    m_ancestors[nodeHandle] = reallocate(ancestors);
                    ancestors = m_ancestors[nodeHandle];
                }

                parent = m_parents[parent];
            }
        }
        
        /*
         *  calculate descendants
         */
        
        m_descendants = new int[m_metaNodeCount][DEFAULT_SUBBUFFER_SIZE];

        // Unlike the ancestor pass, this one starts at handle 0, so the root placeholder gets
        // everything reachable from its children.
        for(int index = 0; index < m_metaNodeCount; index++)
        {
            if(m_metaNodes[index] == null)
                continue;

            int nodeHandle = m_metaNodes[index].getHandle();
            
            final int[] children = m_children[nodeHandle];
            
            int[] nodeSet = m_descendants[nodeHandle];
            
            // Iterative walk: each stacked item is a whole child row, and only newly recorded
            // handles push their own child rows.
            final Stack stack = new Stack();
            stack.push(children);
            
            int[] subNodeSet;
            int subNodeSetSize;
            int subNodeHandle;

            while(stack.getSize() != 0)
            {
                subNodeSet = (int[])stack.pop();
                subNodeSetSize = subNodeSet[0];
                    
                for(int subNodeSetIndex = 1; subNodeSetIndex <= subNodeSetSize; subNodeSetIndex++)
                {
                    subNodeHandle = subNodeSet[subNodeSetIndex];
                    // find records each handle once even when it is reachable along several paths,
                    // and it ends the walk because a handle's children are pushed only the first
                    // time it is recorded; each check is a linear scan.
                    if(!find(nodeSet, subNodeHandle))
                    {
                        stack.push(m_children[subNodeHandle]);
                        
                        nodeSet[nodeSet[0] + 1] = subNodeHandle;
                        nodeSet[0]++;
                        
                        // Same growth rule as for ancestors: double when the row is full after an
                        // append.
                        if(nodeSet[0] + 1 >= nodeSet.length) 
                        { 
                            m_descendants[nodeHandle] = reallocate(m_descendants[nodeHandle]);
                            nodeSet = m_descendants[nodeHandle];
                        }
                    }
                }
            }
        }
        
        /*
         *  send out notifications
         */        
        
        for(int index = m_metaNodeCount - 1; index > 0; index--)
        {
            // Notifications run from the highest handle down to 1 and pass the final node count.
            final MetaNode node = m_metaNodes[index];

            if(node == null)
                continue;

            final int parent = m_parents[node.getHandle()];

            // Only parents above 0 are notified, so nodes linked to handle 0 or without a parent
            // send nothing; attribute nodes go through attributeNotification and all others
            // through childNotification.
            if(parent > 0)
            {
                if(node.getNodeType() == Node.ATTRIBUTE_NODE)
                    m_metaNodes[parent].attributeNotification(m_metaNodeCount, node);
                else
                    m_metaNodes[parent].childNotification(m_metaNodeCount, node);
            }
        }
    }
	
	public int add(MetaNode mn, int subtreeHandle)
	{
        // A negative handle means unassigned, so mn gets the current count as its handle.
        if(mn.getHandle() < 0)
        {
            mn.setHandle(m_metaNodeCount);
            m_metaNodeCount++;
        }
        
        // An explicit handle past the count raises the count to handle+1 and leaves the skipped
        // slots null, which calculate's loops skip; for example, count 5 and handle 10 give a
        // count of 11.
        if(m_metaNodeCount <= mn.getHandle())
            m_metaNodeCount = mn.getHandle() + 1;
        
        // Doubles every parallel buffer until the handle fits; for example, handle 20 with buffers
        // of 8 doubles them twice, to 32.
        while(mn.getHandle() >= m_metaNodes.length)
            reallocateBuffers();
        
        m_metaNodes[mn.getHandle()] = mn;

		return mn.getHandle();
	}
	
	public int add(MetaNode mn)
	{
        return add(mn, 0);
	}
	
	public void addRelationship(int parent, int child)
	{
		assert(child <= m_parents.length && child >= 0 && parent <= m_children.length && parent >= 0) :
		    "ConcreteSchemaDefinition::addRelationship(): parent or child out of range.";

		// A link from handle 0 is stored as -1; only ELEMENT_NODE children are then appended to
		// the parent's child row, though every node type gets the parent entry and setParent.
		m_parents[child] = parent != 0 ? parent : -1;
        
        // if this vertex is an element
		if(m_metaNodes[child].getNodeType() == Node.ELEMENT_NODE)
		    addNext(m_children, parent, child);		
		
		// Both handles must already be registered through add, because both are read from
		// m_metaNodes here.
		m_metaNodes[child].setParent(m_metaNodes[parent]);
	}
	
    public void addAttribute(int parent, int child)
    {
		// Records the attribute under its owner without touching m_children and without calling
		// setParent; a link from handle 0 is stored as -1, as in addRelationship.
		addNext(m_attributes, parent, child);
        m_parents[child] = parent != 0 ? parent : -1;
    }
	
	public MetaNode getTerminalNode(QName name)
	{
	    // Scans the whole buffer rather than only up to the count, and returns the first node
	    // whose QName equals name, or null when none does.
	    for(int index = 0; index < m_metaNodes.length; index++)
	    {
	        MetaNode m = m_metaNodes[index];
	        
	        if(m != null)
    	        if(m.getName().equals(name))
    	            return m;
	    }
	    
	    return null;
	}
	
	public void setRoot(int node)
	{
		// The node's parent entry becomes -1, and an element node is also listed in handle 0's
		// child row.
		addRelationship(0, node);
	}
	
	public void postProcess(MetaNode parent, MetaNode child)
	{
		// Inserts one node after calculate has run, patching the derived sets directly instead of
		// rebuilding them.
		final int child_handle = child.getHandle();
		
        assert(child_handle >= 0 && child_handle < m_metaNodes.length) : "ConcreteSchemaDefinition::postProcess(): handle out of range.";

		if(child.getNodeType() == Node.ELEMENT_NODE)
		{
			final int parent_handle = parent.getHandle();
			// Unlike addRelationship, the parent handle is stored as it is, so a parent of 0 is
			// kept as 0.
			m_parents[child_handle] = parent_handle;

			if(parent_handle != -1)
			{
				int[] children = m_children[parent_handle];
				
				// Grows the row before writing when it has no free slot.
				if(children.length <= children[0] + 1)
				{
				    m_children[parent_handle] = reallocate(children);
				    children = m_children[parent_handle];
				}
				
				children[children[0] + 1] = child_handle;
				children[0]++;
                
                m_metaNodes[parent_handle].childNotification(m_metaNodeCount, child);
			}

            // Walks up from the direct parent until a -1 entry, appending each visited handle to
            // the child's ancestors and the child to that handle's descendants; for example,
            // parent 4 with parent 2 with parent -1 gives the child ancestors [2, 4, 2].
            int grand = parent_handle;
			int[] ancestors = m_ancestors[child_handle];
			
			while(grand != -1)
			{
				if(ancestors.length <= ancestors[0] + 1)
				{
				    m_ancestors[child_handle] = reallocate(ancestors);
				    ancestors = m_ancestors[child_handle];
				}
				
				ancestors[ancestors[0] + 1] = grand;
				ancestors[0]++;
				
				int[] descendants = m_descendants[grand];
				
				if(descendants.length <= descendants[0] + 1)
				{
				    m_descendants[grand] = reallocate(descendants);
				    descendants = m_descendants[grand];
				}
				
				descendants[descendants[0] + 1] = child_handle;
				descendants[0]++;
				
				final int previous = grand;
				grand = m_parents[grand];
                
                // Each higher ancestor is told about the node one level below it on the path, not
                // about the new child.
                if(grand != -1) 
                    m_metaNodes[grand].childNotification(m_metaNodeCount, m_metaNodes[previous]);
                
			}
		}
		
		else
		{
            // Any non-element node is filed as an attribute: it joins the owner's attribute row
            // and keeps the parent handle as it is, with no ancestor or descendant updates.
            int pHandle = parent.getHandle();
			
            int[] children = m_attributes[pHandle];
            
            m_parents[child_handle] = pHandle;
            
            if(children.length <= children[0] + 1)
            {
                m_attributes[pHandle] = reallocate(children);
                children = m_attributes[pHandle];
            }
            
            children[children[0] + 1] = child_handle;
            children[0]++;
            
            // Owners at handle 0 or below receive no notification.
            if(pHandle > 0) 
                m_metaNodes[pHandle].attributeNotification(m_metaNodeCount, child);
		}
		
		// Runs for both branches, so the MetaNode's own parent link matches the tables.
		child.setParent(parent);		
	}

	/**
	 * Includes each handle of the count-prefixed target set whose name passes qName;
	 * includeSelfAsTarget also tests the source handle, which goes in before the set in the
	 * wildcard branches but after it when there is no name filter.
	 */
	private void filterNodeSet(
	    SchemaIterator schemaIterator, 
	    int[] target,
	    QName qName, 
	    MetaNode source, 
	    boolean includeSelfAsTarget)
	{
	    assert(schemaIterator != null) : 
	        "ConcreteSchemaDefinition::filterNodeSet(): schemaIterator is null.";
	    assert(source != null) : 
	        "ConcreteSchemaDefinition::filterNodeSet(): source is null.";
	    assert(target != null) : 
	        "ConcreteSchemaDefinition::filterNodeSet(): target is null.";
	    assert(target.length > 0) : 
	        "ConcreteSchemaDefinition::filterNodeSet(): target is zero-length.";
	    
		schemaIterator.clear();
        schemaIterator.target(this);
        
        final int size = target[0];
        
        int index;
        
        // A null name or ANY includes everything without reading any node names.
        if(qName == null || qName.equals(ANY))
        {
            for(index = 1; index <= size; index++)
                schemaIterator.include(target[index]);
            
            if(includeSelfAsTarget)
                schemaIterator.include(source.getHandle());
        }

        else
        {
            final CharArrayReference nsUri = qName.getNamespaceURI();
            final CharArrayReference local = qName.getLocalName();
            
            // either "*:local" or "*"
            if(qName.isAnyNamespace())
            {
                // Only local names are compared in this branch.
                if(includeSelfAsTarget)
                    if(source.getName().getLocalName().equals(local))
                        schemaIterator.include(source.getHandle());

                for(index = 1; index <= size; index++)
                    if(local.equals(m_metaNodes[target[index]].getName().getLocalName()))
                        schemaIterator.include(target[index]);
            }
            
            // either "ns:*" or "{ns}*"
            else if(qName.isAnyLocalName())
            {
                if(includeSelfAsTarget)
                {
                    final CharArrayReference sourceNS = source.getName().getNamespaceURI();
                    
                    // Namespaces match when both are null or when they are equal, so a null
                    // namespace in the pattern selects only nodes without one.
                    if((sourceNS == null && nsUri == null) ||
                        (sourceNS != null && sourceNS.equals(nsUri)))
                        schemaIterator.include(source.getHandle());
                }

                for(index = 1; index <= size; index++)
                {
                    CharArrayReference namespaceURI = m_metaNodes[target[index]].getName().getNamespaceURI();
                    
                    if((nsUri == null && namespaceURI == null) ||
                        (nsUri != null && nsUri.equals(namespaceURI)))
                        schemaIterator.include(target[index]);
                }
            }
            
            // fully specified qname
            else
            {
                // A fully specified name needs QName equality, both for the source and for each
                // member.
                if(includeSelfAsTarget)
                    if(source.getName().equals(qName))
                        schemaIterator.include(source.getHandle());
                        
                for(index = 1; index <= size; index++)
                    if(qName.equals(m_metaNodes[target[index]].getName()))
                        schemaIterator.include(target[index]);
            }
        }
        
    }
	
    /**
     * Filters one handle the same way, but finds wildcards by checking the first character of the
     * namespace and of the local name for '*', so it expects a non-empty local name whenever the
     * namespace is not a wildcard.
     */
    private void filterNodeSet(
        SchemaIterator schemaIterator, 
        int target,
        QName qName, 
        MetaNode source)
    {
        assert(schemaIterator != null);
        assert(source != null);
        
        schemaIterator.clear();
        schemaIterator.target(this);

        if(qName == null || qName.equals(ANY))
        {
            // With no name filter, the target is included without being looked up in m_metaNodes.
            schemaIterator.include(target);
        }

        else
        {
            final CharArrayReference nsUri = qName.getNamespaceURI();
            final CharArrayReference local = qName.getLocalName();
            
            // either "*:local" or "*"
            if((nsUri != null) && (nsUri.charAt(0) == '*'))
            {
                if(local.equals(m_metaNodes[target].getName().getLocalName()))
                    schemaIterator.include(target);
            }
            
            // either "ns:*" or "{ns}*"
            else if(local.charAt(0) == '*')
            {
                final CharArrayReference namespaceURI = m_metaNodes[target].getName().getNamespaceURI();
                
                if((nsUri == null && namespaceURI == null) ||
                    (nsUri != null && nsUri.equals(namespaceURI)))
                    schemaIterator.include(target);
            }
            
            // fully specified qname
            else
            {
                if(qName.equals(m_metaNodes[target].getName()))
                    schemaIterator.include(target);
            }
        }
    }
	
	private void reallocateBuffers()
	{
	    final MetaNode[] nodes = m_metaNodes;
	    final int[] parents = m_parents;
	    final int[][] children = m_children;
	    final int[][] attributes = m_attributes;
	    final int[][] ancestors = m_ancestors;
	    final int[][] descendants = m_descendants;
	    
	    // Growth is based on m_metaNodes.length, and every parallel array gets this same length so
	    // one handle indexes all of them.
	    final int newSize = nodes.length << 1;
	    m_metaNodes = new MetaNode[newSize];
		m_parents = new int[newSize];
		m_children = new int[newSize][];
		m_attributes = new int[newSize][];
		
        // The ancestor and descendant tables exist only after calculate; until then they stay null
        // and are not grown.
        if(m_ancestors != null)
        {
            m_ancestors = new int[newSize][];

            System.arraycopy(
                ancestors,
                0,
                m_ancestors,
                0,
                ancestors.length);
            
            // New rows have room for seven handles plus the count slot.
            for(int index = nodes.length; index < newSize; index++)
                m_ancestors[index] = new int[DEFAULT_SUBBUFFER_SIZE];
        }
        
        if(m_descendants != null)
        {
            m_descendants = new int[newSize][];

            System.arraycopy(
                descendants,
                0,
                m_descendants,
                0,
                descendants.length);
            
            for(int index = nodes.length; index < newSize; index++)
                m_descendants[index] = new int[DEFAULT_SUBBUFFER_SIZE];
        }

		System.arraycopy(
		    nodes,
		    0,
		    m_metaNodes,
		    0,
		    nodes.length);

		System.arraycopy(
		    parents,
		    0,
		    m_parents,
		    0,
		    nodes.length);

		// New parent slots start at -1, so fresh handles read as having no parent.
		for(int index = parents.length; index < m_parents.length; index++)
			m_parents[index] = -1;

		System.arraycopy(
		    children,
		    0,
		    m_children,
		    0,
		    children.length);

		System.arraycopy(
		    attributes,
		    0,
		    m_attributes,
		    0,
		    attributes.length);

		// New child and attribute rows get the default capacity; existing rows are shared with the
		// old outer arrays, not copied.
		for(int index = nodes.length; index < newSize; index++)
		{
		    m_children[index] = new int[DEFAULT_SUBBUFFER_SIZE];
		    m_attributes[index] = new int[DEFAULT_SUBBUFFER_SIZE];
		}
	}
	
	private static void addNext(int[][] subTree, int source, int target)
    {
		/*
		 *  append the reference, expanding
		 *  the array first if it is full
		 */
		 
		int[] nodeSet = subTree[source];
		
		// Example: a row [2, a, b] of length 3 gives index 3, which has no room, so the row is
		// doubled to 6 before the target is stored in slot 3.
		int index = nodeSet[0] + 1;
		
		if(index >= nodeSet.length)
		{
			subTree[source] = new int[nodeSet.length << 1];
			System.arraycopy(nodeSet, 0, subTree[source], 0, nodeSet.length);
			nodeSet = subTree[source];
		}
		
		nodeSet[index] = target;
		nodeSet[0]++;		
    }
		
	/**
	 * Builds one trimmed row per handle below metaNodeCount, so nodeSets must have at least that
	 * many rows.
	 */
	private static int[][] refine(int[][] nodeSets, int metaNodeCount)
	{
		final int[][] subTree = new int[metaNodeCount][];
		
		for(int index = 0; index < metaNodeCount; index++)
		{
			final int[] nodeSet = nodeSets[index];
			
            // A missing row becomes an empty set holding only the count 0.
            if(nodeSet == null)
                subTree[index] = new int[1];
            else
            {
                // Example: a row of length 8 holding 3 handles becomes length 4.
                final int subBufferSize = nodeSets[index][0] + 1;

                // don't forget to leave space for the list size
                subTree[index] = new int[subBufferSize];
            
                System.arraycopy(
                    nodeSet,
                    0,
                    subTree[index],
                    0,
                    subBufferSize);
            }
		}
		
		return subTree;
	}
	
	private static int[] reallocate(int[] set)
	{
		// Doubles the capacity, keeping the count in slot 0 and every entry.
		final int[] newSet = new int[set.length << 1];
		
		System.arraycopy(set, 0, newSet, 0, set.length);
		
		return newSet;
	}
	
	private static boolean find(int[] set, int element)
	{
		// Linear membership test over slots 1..count; slot 0 is never compared.
		final int size = set[0];
		
		for(int index = 1; index <= size; index++)
			if(set[index] == element)
				return true;
		
		return false;
	}

    /**
     * Initial row capacity: slot 0 for the count plus seven handles.
     */
    private static final int DEFAULT_SUBBUFFER_SIZE = 8;
    
    /**
     * Parent value for a node with no known parent.
     */
    protected static final int INVALID = -1;
}
