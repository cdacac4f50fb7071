// Stand-in for the database server's node definition data object (host program, not available
// here); read by Castor from a <node namespace-uri=".." local-name=".."/> element.
package com.drabenix.server.dataobjects;

/**
 * Defines one node name; a missing namespace URI stands for no namespace.
 */
public class NodeDefinitionData
{
    private String m_namespaceUri = "";
    private String m_localName;

    public String getNamespaceUri()
    {
        return m_namespaceUri;
    }

    /**
     * Called by Castor.
     */
    public void setNamespaceUri(String namespaceUri)
    {
        m_namespaceUri = namespaceUri;
    }

    public String getLocalName()
    {
        return m_localName;
    }

    /**
     * Called by Castor.
     */
    public void setLocalName(String localName)
    {
        m_localName = localName;
    }
}
