// Stand-in for the database server's full entry id (host program, not available here).
package com.drabenix.server.entryid;

import com.drabenix.server.names.Id;

/**
 * Names a database entry by its database, collection and document ids; unset parts are null.
 */
public class InternalEntryId
{
    private Id m_databaseId;
    private Id m_collectionId;
    private Id m_documentId;

    public Id getDatabaseId()
    {
        return m_databaseId;
    }

    public void setDatabaseId(Id databaseId)
    {
        m_databaseId = databaseId;
    }

    public Id getCollectionId()
    {
        return m_collectionId;
    }

    public void setCollectionId(Id collectionId)
    {
        m_collectionId = collectionId;
    }

    public Id getDocumentId()
    {
        return m_documentId;
    }

    public void setDocumentId(Id documentId)
    {
        m_documentId = documentId;
    }
}
