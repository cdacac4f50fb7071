/*
 * Supplies the admin user XML document from the classpath, optionally with its password filled in.
 * When INSTALL_ADMIN_PWD is set and non-empty, the value is encrypted with EncryptionHelper and
 * placed between the first password open tag and the first close tag. Otherwise the buffered
 * resource stream is returned without being read.
 */
package com.drabenix.tools.datasetcreator;

import com.drabenix.server.security.EncryptionHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Creator 
{
    private static final String ADMIN_USER_DOCUMENT = "/com/drabenix/server/bootstrap/xml/adminuser.xml";
    
    protected InputStream getAdminUserDoc()
    {
        String openTag = "<password>";
        String closeTag = "</password>";
    
        String adminPassword = System.getenv("INSTALL_ADMIN_PWD");
        
        // The resource is wrapped before the variable is checked, so both paths start from this
        // stream. On the replace path it is read fully and swapped for an in-memory stream.
        InputStream result = new BufferedInputStream(
                getClass().getResourceAsStream(ADMIN_USER_DOCUMENT));
        
        if((adminPassword != null) && (adminPassword.length() > 0))
        {
            String encryptedPassword = EncryptionHelper.encrypt(adminPassword);
            
            InputStreamReader reader = new InputStreamReader(result);
            char[] buf = new char[1024];
            int readSize;
            StringBuilder bld = new StringBuilder();
            
            try
            {
                // Reads in 1024-char chunks until read returns -1 at end of stream, using the
                // platform default charset.
                while((readSize = reader.read(buf)) > 0)
                {
                    bld.append(buf, 0, readSize);
                }
                
                String xmlDoc = bld.toString();
                int openIndex = xmlDoc.indexOf(openTag);
                int closeIndex = xmlDoc.indexOf(closeTag);
                
                // Keeps text up to and including the open tag, adds the encrypted value, then
                // keeps text from the close tag on. For example, "<a><password>x</password></a>"
                // gives "<a><password>" + encrypted + "</password></a>".
                String outputDoc = xmlDoc.substring(0, openIndex + openTag.length()) +
                                    encryptedPassword + xmlDoc.substring(closeIndex);
                
                // getBytes also uses the platform default charset.
                result = new ByteArrayInputStream(outputDoc.getBytes());
            }
            catch(IOException ioe)
            {
                // result is returned with the unchanged default document if this
                // exception is caught
            }
        }
        
        return result;
    }
}
