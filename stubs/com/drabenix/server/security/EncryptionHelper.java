// Stand-in for the database server's password encryption (host program, not available here).
package com.drabenix.server.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns a password into the form stored in a user document: the hex SHA-256 digest of its UTF-8
 * bytes (one way).
 */
public final class EncryptionHelper
{
    private EncryptionHelper()
    {
    }

    public static String encrypt(String password)
    {
        assert password != null : "EncryptionHelper::encrypt(): password is null.";
        try
        {
            StringBuilder result = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)))
                result.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            return result.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every JDK provides SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
