// Stand-in for the database server's native collection operations (JNI in the real server, not
// available here): a collection is a subfolder of its database's folder.
package com.drabenix.server.dsa.tlx.jni;

import com.drabenix.error.TLException;
import com.drabenix.server.database.storage.xds.TLXAccount;
import com.drabenix.server.jni.JDomain;

import java.io.File;

/**
 * Creates collection folders; the stand-in keeps every collection in its database's folder, so
 * the path alias and access mode are not used.
 */
public class TLXCollectionOperations implements CollectionQueryOperations
{
    public void create(TLXAccount account, String collectionName, String pathAlias, int accessMode) throws TLException
    {
        File database = JDomain.getDatabaseFolder(account.getEntryId().getDatabaseId().getId());
        if (!database.isDirectory())
            throw new TLException("TLXCollectionOperations::create(): database " + database.getName() + " does not exist.");
        File folder = new File(database, collectionName);
        if (folder.exists())
            throw new TLException("TLXCollectionOperations::create(): collection " + collectionName + " exists already.");
        if (!folder.mkdir())
            throw new TLException("TLXCollectionOperations::create(): can't create " + folder);
    }
}
