/*
 * Stores credential objects keyed by an identifier plus the credential's class name, so one
 * identifier can hold one credential per class. put takes the class from the stored object, while
 * get takes it from the caller. A lookup must therefore name the exact runtime class that was
 * stored.
 */
package com.drabenix.xquery.common;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;

import java.util.HashMap;
import java.util.Map;

public class Credentials
{
    /**
     * CredentialType here is a method type variable, not the interface of that name, so any class
     * can be stored and fetched.
     */
    @SuppressWarnings("unchecked")
    public <CredentialType> CredentialType get(CharArrayReference id, Class<CredentialType> type)
    {
        final String typeName = type.getName().toString();
        
        // The key is the id, then '/', then the class name; for example, id main and class p.Basic
        // give main/p.Basic, and the capacity covers both parts plus the slash.
        final UnsyncStringBuffer buffer = new UnsyncStringBuffer(id.length() + typeName.length() + 1).append(id);
        
        buffer.append('/');
        buffer.append(typeName);
        
        return (CredentialType)m_credentials.get(buffer);
    }
    
    public <CredentialType> void put(CharArrayReference id, CredentialType credential)
    {
        // getClass throws on a null credential, and a subclass instance is filed under the
        // subclass's own name.
        final String typeName = credential.getClass().getName().toString();
        
        final UnsyncStringBuffer buffer = new UnsyncStringBuffer(id.length() + typeName.length() + 1).append(id);
        
        buffer.append('/');
        buffer.append(typeName);
        
        // A second put with the same id and class replaces the earlier credential.
        m_credentials.put(buffer, credential);
    }
    
    public boolean isEmpty()
    {
        return m_credentials.isEmpty();
    }
    
    private final Map<CharArrayReference, Object> m_credentials;
    
    public Credentials()
    {
        m_credentials = new HashMap<CharArrayReference, Object>();
    }
}
