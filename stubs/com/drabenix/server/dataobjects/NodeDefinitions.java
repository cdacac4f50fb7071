// Stand-in for the database server's node definitions data object (host program, not available
// here); read by Castor as part of a CollectionDescriptor.
package com.drabenix.server.dataobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * The nodes (elements and attributes) the documents of a collection may hold.
 */
public class NodeDefinitions
{
    private final List<NodeDefinitionData> m_nodes = new ArrayList<NodeDefinitionData>();

    /**
     * Returns the definitions in document order of the descriptor.
     */
    public List<NodeDefinitionData> getNode()
    {
        return m_nodes;
    }

    /**
     * Called by Castor for each &lt;node&gt; element.
     */
    public void addNode(NodeDefinitionData node)
    {
        m_nodes.add(node);
    }
}
