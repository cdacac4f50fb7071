/*
 * Holds an id that is fixed at construction, plus a user name and password that setters can
 * replace. All values are stored exactly as given, null included.
 */
package com.drabenix.xquery.common;

import com.drabenix.util.CharArrayReference;

/**
 * A user name and password for NTLM authentication (CIFS shares), stored per host in
 * {@link Credentials}.
 */
public final class NTLMCredentials implements CredentialType
{
    /**
     * Final, unlike the user name and password, so the id never changes after construction.
     */
    private final CharArrayReference m_id;
    private String m_username;
    private String m_password;

    public NTLMCredentials(CharArrayReference id, String username, String password)
    {
        m_id = id;
        m_username = username;
        m_password = password;
    }

    public CharArrayReference getId()
    {
        return m_id;
    }

    public void setUsername(String username)
    {
        m_username = username;
    }

    public String getUsername()
    {
        return m_username;
    }

    public void setPassword(String password)
    {
        m_password = password;
    }

    public String getPassword()
    {
        return m_password;
    }
}
