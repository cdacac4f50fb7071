/*
 * Holds a CIFS location split into domain, host, share, directory, file and anchor, plus an
 * optional user and password, and rebuilds its string forms on demand. Every string form is
 * assembled by getURIPath; getBase, getSmbBase and getPath cache their result, while the forms
 * without the file are rebuilt on each call. bind stores the parts, derives the start-directory
 * list once from a built string, and creates the file factory. getFileIterator hands that list and
 * factory to a plain, wildcard-filtered or recursive iterator, and can drain the result into a
 * sorted list.
 */
package com.drabenix.xquery.streaming.protocol.cifs;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.AbstractUrl;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.common.URL;
import com.drabenix.xquery.streaming.protocol.file.DirectoryIterator;
import com.drabenix.xquery.streaming.protocol.file.FileIterator;
import com.drabenix.xquery.streaming.protocol.file.FilesIterator;
import com.drabenix.xquery.streaming.protocol.file.RecursiveDirectoryIterator;
import com.drabenix.xquery.streaming.protocol.file.WildcardFilter;
import com.drabenix.xquery.streaming.protocol.file.fileset.FilesetNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CIFSURI extends AbstractUrl implements URL {
    /**
     * Assigns the other instance's directory array itself, so bind does not rebuild the list. The
     * cached strings start empty and are rebuilt from the parts on first use. The network info
     * passed in, not the other instance's, is stored and used for the new file factory.
     */
    public CIFSURI(CIFSURI rhs, FilesetNetworkInfo cred) {
        super(rhs);
        bind(rhs.m_domain, rhs.m_host, rhs.m_share, rhs.m_directory, rhs.m_file, rhs.m_anchor, rhs.m_userName, rhs.m_password,
             rhs.m_usesRecursion, rhs.m_usesWildcards, rhs.m_directories, cred);
    }

    // Sets up CIFS URI. Accepts fileset network info
    public CIFSURI(CharArrayReference domain, CharArrayReference host, CharArrayReference share, 
				   CharArrayReference directory, CharArrayReference file, CharArrayReference anchor, 
				   CharArrayReference userName, CharArrayReference password, boolean usesRecursion, 
				   boolean usesWildcards, FilesetNetworkInfo credentials) {
		bind(domain, host, share, directory, file, anchor, userName, password, usesRecursion, usesWildcards, null, credentials);
    }

    public final CharArrayReference getBase() {
        if (m_base == null) {
            // Cached on first use, so it never picks up later changes to the parts.
            m_base = getURIPath(true, true, true, false);
        }
        return m_base;
    }
    
    /**
     * Uses the smb scheme and drops the recursion slash. It keeps the user part even when network
     * info is attached, and writes a lone '@' after a domain that has no user name.
     */
    public final CharArrayReference getSmbBase() {
        if (m_smbBase == null) {
            m_smbBase = getURIPath(true, true, false, true);
        }
        return m_smbBase;
    }

    /**
     * Has no user info, so the user name and password never appear in this form.
     */
    public final CharArrayReference getPath() {
        if (m_path == null) {
			m_path = getURIPath(false, true, true, false);
        }
        return m_path;
    }

    public final CharArrayReference getDomain() { return m_domain; }

    public final CharArrayReference getHost() { return m_host; }

    public final CharArrayReference getShare() { return m_share; }

    public final CharArrayReference getDirectory() { return m_directory; }

    public final CharArrayReference getFile() { return m_file; }

    public final CharArrayReference getAnchorRef() { return m_anchor; }

    public final CharArrayReference getUserName() { return m_userName; }

    public final CharArrayReference getPassword() { return m_password; }
    
    public final FilesetNetworkInfo getNetworkInfo() { return m_fileSetNetworkInfo; }
    
    public String getProtocol() { return "cifs"; }

    public String getProtocolPrefix() { return CIFS_PROTOCOL_PREFIX; }
    
    public CharArrayReference asString() { return getBase(); }

    public CIFSURI copy() { return new CIFSURI(this, m_fileSetNetworkInfo); }

    /**
     * Frees each part that is set and nulls its field, so a second call does nothing for those
     * fields; the directory list is dropped without freeing.
     */
    public void release() {
        if (m_domain != null) {
            m_domain.release();
            m_domain = null;
        }
        if (m_host != null) {
            m_host.release();
            m_host = null;
        }
        if (m_share != null) {
            m_share.release();
            m_share = null;
        }
        if (m_directory != null) {
            m_directory.release();
            m_directory = null;
        }
        if (m_file != null) {
            m_file.release();
            m_file = null;
        }
        if (m_userName != null) {
            m_userName.release();
            m_userName = null;
        }
        if (m_password != null) {
            m_password.release();
            m_password = null;
        }
        if (m_base != null) {
            m_base.release();
            m_base = null;
        }
        m_directories = null;
    }

    public final boolean usesRecursion() { return m_usesRecursion; }

    public final boolean usesWildcards() { return m_usesWildcards; }

    /**
     * When the runtime reports system mode or the network info is inherited, the copy's user name
     * and password are replaced by the network info's, or by null where it has none. The copy
     * builds its strings lazily, so they show the new credentials, while its directory list is
     * this instance's array.
     */
    public final CIFSURI copy(QueryRuntime rt) {
        CIFSURI result = copy();
        Boolean system = false;
        try {
            system = ((Boolean) rt.getExternalObject("system-mode"));
        } catch (TLException e) {
            assert false: "Ignore, by contract only.";
        }
        if ((system != null && system) ||  (m_fileSetNetworkInfo != null && m_fileSetNetworkInfo.isInherited())) {
            String user = (m_fileSetNetworkInfo != null ? m_fileSetNetworkInfo.getUserName() : null);
            String pwd = (m_fileSetNetworkInfo != null ? m_fileSetNetworkInfo.getPassword() : null);
            
            result.m_userName = (user != null ? new CharString(user) : null);
            result.m_password = (pwd !=  null ? new CharString(pwd) : null);
        }
        return result;
    }

    public final String[] getDirectories() { return m_directories; }

    /**
     * Recursion with wildcards passes the file name as a wildcard filter, plus the array length,
     * to the recursive iterator. Recursion alone passes no filter. Wildcards alone filter a
     * directory iterator after it is created. The archive flag reaches only the non-recursive
     * iterators.
     */
    public FileIterator getFileIterator(QueryRuntime rt, boolean archive) throws TLException {
        FileIterator result;
        if (usesRecursion()) {
            if (usesWildcards()) {
                if (!m_isWildcardLast) {
                    throw QueryException.userError(" -- UNSUPPORTED -- wildcards in sub-directories with recursion -- work in progress");
                }
                String[] dirs = getDirectories();
                int len = dirs.length;
                result = new RecursiveDirectoryIterator(dirs, len,
                                                        new WildcardFilter(getFile().toString()), m_CIFSFileFactory, rt);
            } else {
                // recursion without wildcard
                result = new RecursiveDirectoryIterator(getDirectories(), null, m_CIFSFileFactory, rt);
            }
        } else if (usesWildcards()) {
            if (!m_isWildcardLast) {
                throw QueryException.userError(" -- UNSUPPORTED -- wildcards in sub-directories -- work in progress");
            }
            String[] dirs = getDirectories();
            result = DirectoryIterator.create(dirs, dirs.length, archive, m_CIFSFileFactory, rt);
            result.applyFilter(new WildcardFilter(getFile().toString()));
        } else {
            result = DirectoryIterator.create(getDirectories(), archive, m_CIFSFileFactory, rt);
        }
        // With the stable-collection option on, the iterator is drained and its files are sorted
        // by their natural ordering. They are then replayed through a file-array iterator that
        // keeps the document flag, giving a repeatable order.
        if (rt != null && XQueryOptions.getBooleanOption(rt, XQueryOptions.STABLE_FILE_COLLECTION, false)) {
            List lst = new ArrayList();
            while (result.hasNext()) {
                lst.add(result.nextFile());
            }
            Collections.sort(lst);
            return new FilesIterator(
                                     (File[]) lst.toArray(new CIFSFile[lst.size()]),
                                     result.isDocument(),
                                     m_CIFSFileFactory);
        }
        return result;
    }


    // gets URL without file part
    public final CharArrayReference getURIWithoutFile() {
        // bind uses this as the start directory when the file name holds wildcards.
        return getURIPath(true, false, true, false);
    }

    public final CharArrayReference getURIDirectoryWithoutRecursion() {
        // Also drops the recursion slash, so a recursive URI whose full form ends in /d//x gives
        // .../d/ here.
        return getURIPath(true, false, false, false);
    }
    public final CIFSFileFactory getCIFSFileFactory() {
        return m_CIFSFileFactory;
    }

    // protocol, domain, user info and host
    public UnsyncStringBuffer getFullPrefix(boolean userInfo) {
        UnsyncStringBuffer result = new UnsyncStringBuffer();

        // if this is in the fileset we ignore the user info
        boolean fileSetCredentials = userInfo && m_fileSetNetworkInfo != null;

        result.append("cifs");
        result.append("://");
        if (m_domain != null && m_domain.length() > 0) {
            result.append(m_domain);
            result.append(';');
        }
        if (userInfo && !fileSetCredentials) {
            if (m_userName != null && m_userName.length() > 0) {
                result.append(m_userName);
                if (m_password != null && m_password.length() > 0) {
                    result.append(':');
                    result.append(m_password);
                }
                result.append('@');
            }
        }
        if (m_host != null) {
            result.append(m_host);
        }
        return result;
    }


    public String toString() {
        return getBase().toString();
    }
    
    public String toSmbString() {
        return getSmbBase().toString();
    }

    /**
     * Writes, in order: the scheme, the domain with ';', user info ending in '@', the host, '/',
     * the share, the directory, the recursion slash, then the file with its anchor. The parsed
     * directory already starts and ends with '/', so no separator is added around it. The
     * recursion '/' restores the '//' that the parser removed, so directory /a/ gives /a//.
     */
    private UnsyncStringBuffer getURIPath(boolean userInfo, boolean file, boolean recursion, boolean smb) {
        // if this is in the fileset we ignore the user info
        boolean fileSetCredentials = !smb && userInfo && m_fileSetNetworkInfo != null;

        UnsyncStringBuffer result = new UnsyncStringBuffer();
        // use smb prefix for smb string if necessary, otherwise cifs
        if (smb) {
            result.append("smb");
        } else {
            result.append("cifs");
        }
        result.append("://");
        if (m_domain != null && m_domain.length() > 0) {
            result.append(m_domain);
            result.append(';');
        }
        if (userInfo && !fileSetCredentials) {
            if (m_userName != null && m_userName.length() > 0) {
                result.append(m_userName);
                if (m_password != null && m_password.length() > 0) {
                    result.append(':');
                    result.append(m_password);
                }
                result.append('@');
            } else if (smb && m_domain != null && m_domain.length() > 0) {
                // If there is a domain, there still may or may not be a username. If there is none, 
                // we can construct an empty user name delimited by '@', indicating domain-only...
                result.append('@');
            }
        }
        if (m_host != null) {
            result.append(m_host);
        }
        result.append('/');
        if (m_share != null) {
            result.append(m_share);
        }
        if (m_directory != null) {
            result.append(m_directory);
        }
        if (m_usesRecursion && recursion) {
            result.append('/');
        }
        // The anchor is written only together with the file, so forms without the file drop it
        // too.
        if (m_file != null && file) {
            result.append(m_file);
            if (m_anchor != null) {
                result.append(m_anchor);
            }
        }
        return result;
    }
	
    /**
     * Unless a list is given, derives a one-entry directory list: the form without the file when
     * wildcards are used, otherwise the full form. A trailing null entry is added when recursion
     * is on. Deriving calls toString, which fills the base cache, so the network info has to be
     * stored first because it decides whether user info appears.
     */
    private void bind(CharArrayReference domain, CharArrayReference host, CharArrayReference share, 
					  CharArrayReference directory, CharArrayReference file, CharArrayReference anchor, 
					  CharArrayReference userName, CharArrayReference password, boolean usesRecursion, 
					  boolean usesWildcards, String[] dirs, FilesetNetworkInfo cred ) {
        m_domain = domain;
		m_host = host;
		m_share = share;
		m_directory = directory;
		m_file = file;
		m_anchor = anchor;
		m_userName = userName;
		m_password = password;
		m_usesRecursion = usesRecursion;
		m_usesWildcards = usesWildcards;
		m_fileSetNetworkInfo = cred;
				
        if (dirs != null) {
            m_directories = dirs;
        } else {
            // directories
            if (m_usesWildcards) {
                // without the file
                if (m_usesRecursion) {
                    m_directories = new String[] { getURIWithoutFile().toString(), null };
                } else {
                    m_directories = new String[] { getURIWithoutFile().toString() };
                }
            } else if (m_usesRecursion) {
                m_directories = new String[] { toString(), null };
            } else {
                m_directories = new String[] { toString() };
            }
            // strip anchor if present
            int anchorIndex = m_directories[0].indexOf('#');
            if (anchorIndex != -1) {
                m_directories[0] = m_directories[0].substring(0, anchorIndex);
            }
        }

        m_CIFSFileFactory = new CIFSFileFactory(m_fileSetNetworkInfo);
    }

    // private data
    private CharArrayReference m_domain;
    private CharArrayReference m_host;
    private CharArrayReference m_share;
    private CharArrayReference m_directory;
    private CharArrayReference m_file;
    private CharArrayReference m_anchor;
    private CharArrayReference m_userName;
    private CharArrayReference m_password;
    private UnsyncStringBuffer m_base;
    private UnsyncStringBuffer m_path;
    private boolean m_usesRecursion;
    private boolean m_usesWildcards;
    /**
     * Start directories for the iterators; the second entry is null when recursion is on.
     */
    private String[] m_directories;
    private boolean m_isWildcardLast = true;
    private CIFSFileFactory m_CIFSFileFactory = null;
    private UnsyncStringBuffer m_smbBase;
    private FilesetNetworkInfo m_fileSetNetworkInfo;

    // public data
    public static final String CIFS_PROTOCOL_PREFIX =  "cifs://";

}
