// Stand-in for the database server's security group (host program, not available here); the
// dataset tools only pass it around as a type.
package com.drabenix.server.groups;

/**
 * A security group.
 */
public class Group
{
}
