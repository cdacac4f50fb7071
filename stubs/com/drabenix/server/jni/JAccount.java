// Stand-in for the database server's native account (JNI in the real server, not available here).
package com.drabenix.server.jni;

import com.drabenix.server.database.storage.xds.TLXAccount;
import com.drabenix.server.entryid.InternalEntryId;

/**
 * An account on an entry of the native store; the stand-in store holds no native resources.
 */
public class JAccount implements TLXAccount
{
    private InternalEntryId m_entryId;

    public JAccount(InternalEntryId entryId)
    {
        m_entryId = entryId;
    }

    public InternalEntryId getEntryId()
    {
        assert m_entryId != null : "JAccount::getEntryId(): the account is released.";
        return m_entryId;
    }

    public void release()
    {
        m_entryId = null;
    }
}
