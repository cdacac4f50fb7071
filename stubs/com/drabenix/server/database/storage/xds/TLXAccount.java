// Stand-in for the database server's account on a native store entry (host program, not
// available here).
package com.drabenix.server.database.storage.xds;

import com.drabenix.server.entryid.InternalEntryId;

/**
 * A hold on a database entry for the operations done on it, released when they are done.
 */
public interface TLXAccount
{
    InternalEntryId getEntryId();

    void release();
}
