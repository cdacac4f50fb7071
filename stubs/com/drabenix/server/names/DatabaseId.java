// Stand-in for the database server's database ids (host program, not available here).
package com.drabenix.server.names;

/**
 * The id of a database; a database has no parent.
 */
public final class DatabaseId implements Id
{
    /**
     * The system database "admin".
     */
    public static final DatabaseId ADMIN_DATABASE = new DatabaseId("admin");

    private final String m_name;

    private DatabaseId(String name)
    {
        m_name = name;
    }

    public String getId()
    {
        return m_name;
    }

    public Id getParentId()
    {
        return null;
    }

    public Name getAssociatedName()
    {
        return Name.NO_NAME;
    }
}
