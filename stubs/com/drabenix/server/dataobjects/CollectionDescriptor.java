// Stand-in for the database server's collection descriptor data object (host program, not
// available here). Castor reads it by introspection from a bootstrap collection descriptor:
// <collection-descriptor><node-definitions><node namespace-uri=".." local-name=".."/>...
package com.drabenix.server.dataobjects;

/**
 * Describes a collection: the nodes its documents may hold.
 */
public class CollectionDescriptor
{
    private NodeDefinitions m_nodeDefinitions = new NodeDefinitions();

    public NodeDefinitions getNodeDefinitions()
    {
        return m_nodeDefinitions;
    }

    /**
     * Called by Castor.
     */
    public void setNodeDefinitions(NodeDefinitions nodeDefinitions)
    {
        m_nodeDefinitions = nodeDefinitions;
    }
}
