/*
 * Describes a credential with a fixed identifier and a settable username and password, both held
 * as strings.
 */
package com.drabenix.xquery.common;

import com.drabenix.util.CharArrayReference;

public interface CredentialType
{
    public CharArrayReference getId();
    
    public void setUsername(String username);
    public String getUsername();
    
    public void setPassword(String password);
    public String getPassword();
}
