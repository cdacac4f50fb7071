// Stand-in for the database server's local session with the native store (host program, not
// available here).
package com.drabenix.server.session.tlx;

import com.drabenix.server.session.LocalSession;

/**
 * A local session with the native store; the stand-in store needs no per-session state.
 */
public class TLXLocalSession extends LocalSession
{
    public TLXLocalSession(String id)
    {
        super(id);
    }
}
