// Stand-in for the database server's group membership data object (host program, not available
// here).
package com.drabenix.server.dataobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * The names of the security groups a user belongs to.
 */
public class GroupMembership
{
    private final List<String> m_groups = new ArrayList<String>();

    public void addGroup(String group)
    {
        m_groups.add(group);
    }
}
