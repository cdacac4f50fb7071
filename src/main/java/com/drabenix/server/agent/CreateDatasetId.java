/*
 * Holds an identifier string and a parent Id exactly as given to the constructor, and reports no
 * associated name by always returning Name.NO_NAME.
 */
package com.drabenix.server.agent;

import com.drabenix.server.names.Id;
import com.drabenix.server.names.Name;

public class CreateDatasetId implements Id
{   
    private String m_id;
    private Id m_parentId;
    
    public CreateDatasetId(String id, Id parentId)
    {
        m_id = id;
        m_parentId = parentId;
    }
    
    public String getId()
    {
        return m_id;
    }
    
    public Id getParentId()
    {
        return m_parentId;
    }
    
    public Name getAssociatedName()
    {
        return Name.NO_NAME;
    }
}
