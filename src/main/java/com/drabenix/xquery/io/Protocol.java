package com.drabenix.xquery.io;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.types.XSString;

/**
 * 
 * This class contains useful methods that deal with Protocol
 * 
 */
public final class Protocol
{

    /**
     * Protocol Separator
     */
    public static final char PROTOCOL_SEPARATOR = ':';

    /**
     * Protocol Opener
     */
    public static final String PROTOCOL_OPENER = "://";

    /**
     * Test Protocol
     */
    public static final String TEST_PROTOCOL = "test";

    /**
     * HTTP Protocol
     */
    public static final String HTTP_PROTOCOL = "http";

    /**
     * HTTPS Protocol
     */
    public static final String HTTPS_PROTOCOL = "https";

    /**
     * File Protocol
     */
    public static final String FILE_PROTOCOL = "file";

    /**
     * XQuery Protocol
     */
    public static final String XQUERY_PROTOCOL = "xquery";

    /**
     * User Protocol
     */
    public static final String USER_PROTOCOL = "user";

    /**
     * FTP Protocol
     */
    public static final String FTP_PROTOCOL = "ftp";

    /**
     * Admin Protocol
     */
    public static final String ADMIN_PROTOCOL = "admin";
    
    public static final String DEFAULT_USER_URI = USER_PROTOCOL + PROTOCOL_OPENER + "1";

	public static final String SMB_PROTOCOL = "smb";

	public static final String FEED_PROTOCOL = "feed";	
	
	public static final String CIFS_PROTOCOL = "cifs";	

    public static XSString constructURI(String protocol, CharArrayReference basename)
    {
        UnsyncStringBuffer buffer = new UnsyncStringBuffer();
        buffer.append(protocol);
        buffer.append(PROTOCOL_OPENER);
        buffer.append(basename);
        return new XSString(buffer);
    }

}
