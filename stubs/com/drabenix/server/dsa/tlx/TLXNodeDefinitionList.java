// Stand-in for the database server's node definition list (host program, not available here).
package com.drabenix.server.dsa.tlx;

import com.drabenix.server.dataobjects.NodeDefinitionData;
import com.drabenix.util.xml.QName;

import java.util.HashMap;
import java.util.Map;

/**
 * The node names a collection's documents may hold, each with its definition.
 */
public class TLXNodeDefinitionList
{
    private final TLXNodeDefinitionList m_parent;
    private final Map<QName, NodeDefinitionData> m_definitions = new HashMap<QName, NodeDefinitionData>();

    /**
     * @param parent  the list whose definitions this one adds to, or null
     */
    public TLXNodeDefinitionList(TLXNodeDefinitionList parent)
    {
        m_parent = parent;
    }

    /**
     * Defines the name.
     *
     * @param definitionId  the native store's number for the definition, -1 to leave it to the
     *                      store; the stand-in store numbers nothing
     */
    public void allocateNodeDefinition(QName name, NodeDefinitionData definition, int definitionId)
    {
        m_definitions.put(name, definition);
    }

    /**
     * Returns the definition of the name, or null if the name is not defined.
     */
    public NodeDefinitionData getNodeDefinition(QName name)
    {
        NodeDefinitionData definition = m_definitions.get(name);
        return definition == null && m_parent != null ? m_parent.getNodeDefinition(name) : definition;
    }
}
