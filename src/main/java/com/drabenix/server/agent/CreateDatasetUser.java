/*
 * Builds a User, calling super(true), whose group membership is filled from the given group names
 * in array order. getSecurityGroups returns that membership.
 */
package com.drabenix.server.agent;

import com.drabenix.server.dataobjects.GroupMembership;
import com.drabenix.server.user.User;

public class CreateDatasetUser extends User 
{
    private GroupMembership m_groupMembership;
    
    public CreateDatasetUser(String[] groupNames)
        throws Throwable
    {
        super(true);
        
        GroupMembership membership = new GroupMembership();
        
        // A null array fails here with NullPointerException, and an empty array gives an empty
        // membership.
        for(String group : groupNames)
        {
            membership.addGroup(group);
        }
        
        m_groupMembership = membership;
    }
    
    public GroupMembership getSecurityGroups()
    {
        return m_groupMembership;
    }
}
