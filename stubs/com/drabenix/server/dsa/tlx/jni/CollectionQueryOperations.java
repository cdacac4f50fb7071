// Stand-in for the database server's collection administration interface (host program, not
// available here).
package com.drabenix.server.dsa.tlx.jni;

import com.drabenix.error.TLException;
import com.drabenix.server.database.storage.xds.TLXAccount;

/**
 * Creates collections.
 */
public interface CollectionQueryOperations
{
    /**
     * Creates a collection in the database of the account.
     *
     * @param pathAlias   the path alias naming where the collection is stored
     * @param accessMode  the collection's access mode
     */
    void create(TLXAccount account, String collectionName, String pathAlias, int accessMode) throws TLException;
}
