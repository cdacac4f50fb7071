// Stand-in for the database server's database administration interface (host program, not
// available here).
package com.drabenix.server.dsa.tlx.jni;

import com.drabenix.error.TLException;

/**
 * Creates and deletes databases.
 */
public interface DatabaseQueryOperations
{
    /**
     * Creates the database; symbolicPath names where it is stored, null for the default place.
     */
    void create(String databaseName, String symbolicPath) throws TLException;

    /**
     * Deletes the database with all its collections and documents.
     */
    void delete(String databaseName) throws TLException;
}
