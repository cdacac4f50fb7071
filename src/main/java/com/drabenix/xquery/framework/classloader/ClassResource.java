/*
 * Holds one registered class resource: an integer id, an optional identifier and a required URL.
 * The constructor keeps what copy(true) returns for each non-null reference, not the caller's
 * objects, and the getters hand those stored references back.
 */
package com.drabenix.xquery.framework.classloader;

import com.drabenix.util.CharArrayReference;

class ClassResource
{
    private final int                   m_uniqueId;
    private final CharArrayReference    m_identifier;
    private final CharArrayReference    m_url;


    ClassResource( final int uniqueId, 
                   final CharArrayReference identifier, 
                   final CharArrayReference url )
    {
        assert url != null : "ClassResource(): url is null.";

        m_uniqueId = uniqueId;
        // A null identifier stays null. The url assertion is checked only when assertions are
        // enabled.
        m_identifier = (identifier != null) ? identifier.copy( true ) : null;
        m_url = url.copy( true );
    }


    public final int getUniqueId()
    {
        return m_uniqueId;
    }


    public final CharArrayReference getIdentifier()
    {
        return m_identifier;
    }


    public final CharArrayReference getURL()
    {
        return m_url;
    }
}
