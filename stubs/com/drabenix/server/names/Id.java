// Stand-in for the database server's entry id (host program, not available here).
package com.drabenix.server.names;

/**
 * Identifies a database, collection or document by its name and its parent's id.
 */
public interface Id
{
    /**
     * Returns the name this id stands for.
     */
    String getId();

    /**
     * Returns the id of the entry that holds this one, or null for a database.
     */
    Id getParentId();

    Name getAssociatedName();
}
