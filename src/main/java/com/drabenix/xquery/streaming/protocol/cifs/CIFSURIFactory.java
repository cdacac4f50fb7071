/*
 * Parses a cifs URL string into a CIFSURI. Domain, user and password are read by scanning for ';',
 * ':' and '@' before the first slash after the scheme, and the remaining slashes are walked to
 * split share, directory and file. When the URL names no user, credentials come from the network
 * info in system mode or when it is inherited, and otherwise from the runtime's credential store
 * keyed by host. A directory ending in '//' marks recursion, and '*' or '?' in the file name marks
 * wildcards. Any layout error raises MalformedURLException carrying the input text.
 */
package com.drabenix.xquery.streaming.protocol.cifs;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.util.log.Log;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.Credentials;
import com.drabenix.xquery.common.NTLMCredentials;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.internal.BaseContext;
import com.drabenix.xquery.streaming.protocol.file.fileset.FilesetNetworkInfo;

import java.net.MalformedURLException;

public final class CIFSURIFactory {
    // parse external form
    public static CIFSURI parse(String externalForm, QueryRuntime rt, FilesetNetworkInfo cred) throws MalformedURLException {
		return parse(new CharString(externalForm), rt, cred);
    }

    // parse external form
    public static CIFSURI parse(CharArrayReference externalForm, QueryRuntime rt, FilesetNetworkInfo cred) throws MalformedURLException {
        boolean valid = true;
        
		CharArrayReference domain = null;
        CharArrayReference host = null;
		CharArrayReference share = null;
		CharArrayReference dir = null;
        CharArrayReference file = null;
        CharArrayReference anchor = null;
		CharArrayReference user = null;
		CharArrayReference pwd = null;
        boolean usesRecursion = false;
        boolean usesWildcards = false;
        int pos = 0;

        CharArrayReference unescapedAbsoluteUrl = null;
        // The layout is read from the form as given; each component is decoded on its own
        // afterwards, and a component that fails to decode is kept as it is, so only an invalid
        // layout raises MalformedURLException.
        unescapedAbsoluteUrl = externalForm.copy(true);
        // A fully encoded form ("cifs%3A%2F%2Fhost%2Fshare...", kept by FilesetNetworkDescriptor
        // for its copies) shows its layout only once decoded: it is decoded whole, as before, and
        // its components are not decoded again.
        boolean decodeParts = Strings.equalsSubsequenceIgnoreCase(
                    unescapedAbsoluteUrl, 0, HEADER_EXPLICIT.length(), HEADER_EXPLICIT);
        if (!decodeParts) {
            try {
                unescapedAbsoluteUrl = URI.decode(externalForm);
            } catch (MalformedURLException ex) {
                // not decodable: the layout check below rejects it
            }
        }
            
        if (Strings.equalsSubsequenceIgnoreCase(
                    unescapedAbsoluteUrl,
                    0,
                    HEADER_IMPLICIT.length(), HEADER_IMPLICIT)) {
            pos = HEADER_IMPLICIT.length();
        } else if (Strings.equalsSubsequenceIgnoreCase(
                    unescapedAbsoluteUrl,
                    0,
                    HEADER_EXPLICIT.length(), HEADER_EXPLICIT)) {
			pos = HEADER_EXPLICIT.length();
		} else {
			valid = false;
		}

		if (valid) {
			// host share
			int sharePos = unescapedAbsoluteUrl.indexOf('/', pos);
            if (sharePos != -1) {
                // domain
                int uDelimit = unescapedAbsoluteUrl.indexOf(';', pos);
                if (uDelimit != -1 && uDelimit < sharePos) {
                    domain = decode(unescapedAbsoluteUrl.getSubSequence(pos, uDelimit), decodeParts);
                    pos = uDelimit + 1;
                }
                
                // view for user/pwd
                uDelimit = unescapedAbsoluteUrl.indexOf(':', pos);
                if (uDelimit != -1 && uDelimit < sharePos) {
                    user = decode(unescapedAbsoluteUrl.getSubSequence(pos, uDelimit), decodeParts);
                    pos = uDelimit + 1;
					int hDelimit = unescapedAbsoluteUrl.indexOf('@', pos);
                    if (hDelimit != -1 && hDelimit < sharePos) {
                        pwd = decode(unescapedAbsoluteUrl.getSubSequence(pos, hDelimit), decodeParts);
						pos = hDelimit + 1;
                    } else {
                        valid = false;
                    }
                } else {
                    int hDelimit = unescapedAbsoluteUrl.indexOf('@', pos);
                    if (hDelimit != -1 && hDelimit < sharePos) {
                        user = decode(unescapedAbsoluteUrl.getSubSequence(pos, hDelimit), decodeParts);
                        pos = hDelimit + 1;
                    }
                }

                if (valid) {
					// host
					host = decode(unescapedAbsoluteUrl.getSubSequence(pos, sharePos), decodeParts);
					
					// share
					int fileSlashPos = sharePos + 1;
					
					// access credential
					if ((user == null || user.length() == 0) && rt != null) {
						try{
							Object val = rt.getExternalObject("system-mode");
							Boolean system = val != null ? ((Boolean) val ): false;
						
							// A missing system-mode object counts as false. The credential store
							// is asked, by the decoded host, only if the network info left no user
							// name. A lookup error is logged, and any user found so far is kept.
							if (cred != null && cred != null && (system || cred.isInherited())) {
								user = cred.getUserName() != null ? new CharString(cred.getUserName()) : null;
								pwd =  cred.getPassword() != null ? new CharString(cred.getPassword()) : null;							
							}
							
							if (user == null || user.length() == 0) {
								Credentials credentials = (Credentials) rt.getExternalObject("credentials");
								if (credentials != null) {
									NTLMCredentials ntlmcred = credentials.get(host, NTLMCredentials.class);
									if (ntlmcred != null) {
										user = new CharString(ntlmcred.getUsername());
										pwd = new CharString(ntlmcred.getPassword());
									}
								}
							}
						}catch(TLException e) {
							if (m_log.isLoggingEnabledForError()) m_log.error("Cache Credential Error:" + e);
						}
					}
								
					sharePos = unescapedAbsoluteUrl.indexOf('/', fileSlashPos);
					if (sharePos != -1) {
						share = decode(unescapedAbsoluteUrl.getSubSequence(fileSlashPos, sharePos), decodeParts);
						// directory + file
						int dirPos = sharePos + 1;

						// directory + file
						int len = unescapedAbsoluteUrl.length();
						fileSlashPos = dirPos;
						int slashPos = dirPos;
						// Leaves fileSlashPos just past the last '/'. For "s/a/b/x.xml" this gives
						// directory /a/b/ and file x.xml; a URL ending in '/' gets an empty file.
						while (true) {
							slashPos = unescapedAbsoluteUrl.indexOf('/', slashPos);
							if (slashPos == -1) {
								break;
							} else {
								fileSlashPos = slashPos + 1;
								slashPos = slashPos + 1;
								if (slashPos >= len) {
									break;
								}
							}
						}

						//file
						file = unescapedAbsoluteUrl.getSubSequence(fileSlashPos, len);

						// dir
						if (fileSlashPos == dirPos) {
							dir = new CharString("/"); // no dir so we need at least the root
						} else {
							dir = unescapedAbsoluteUrl.getSubSequence(dirPos - 1, fileSlashPos);
						}
					} else {
						share = decode(unescapedAbsoluteUrl.getSubSequence(fileSlashPos, unescapedAbsoluteUrl.length()), decodeParts);
						dir = new CharString("/"); // no dir so we need at least the root
					}
				}
			}
		}

        if (valid) {
            if (file != null && file.length() > 0) {
                // check for wildcards
                if (decode(file, decodeParts).indexOf('*') != -1
                    || decode(file, decodeParts).indexOf('?') != -1) {
                    usesWildcards = true;
                }
                // check for anchor (before decoding)
                int anchorPos = file.indexOf('#');
                if (anchorPos != -1) {
                    anchor = file.getSubSequence(anchorPos, file.length());
                    file = file.getSubSequence(0, anchorPos);
                }
            }

            // A trailing '//' turns on recursion and drops one slash, so /a// becomes /a/. Any
            // other '//' in the directory, as in /a//b/, makes the URL invalid.
            if (dir != null && dir.length() >= 2) { // check last two chars + check '//' anywhere else
                CharArrayReference sub = dir.getSubSequence(dir.length() - 2, dir.length());
                if (sub != null && sub.equals("//")) {
                    usesRecursion = true;
                    dir = dir.getSubSequence(0, dir.length() - 1);
                }
                if (dir.toString().indexOf("//") != -1) {
                    valid = false;
                }
            }
        }
        
		CharArrayReference checkHost = host; 
		if (valid && (checkHost == null || checkHost.length() == 0 || share == null 
					  || ((dir == null || dir.length() == 0) && (file == null || file.length() == 0)))) {
			valid = false;
		}

        if (!valid) {
            throw new MalformedURLException(externalForm.toString());
        }

        // The directory, file and anchor are decoded only now, after the anchor and '//' checks
        // have run on their raw text.
        dir = decode(dir, decodeParts);
        file = decode(file, decodeParts);
        anchor = decode(anchor, decodeParts);
        
        return new CIFSURI(domain, host, share, dir, file, anchor, user, pwd, usesRecursion, usesWildcards, cred);
    }

    // Decodes one component unless told not to; a component that fails to decode is kept as it is.
    private static CharArrayReference decode(CharArrayReference part, boolean decodeParts) {
        // Null parts pass through unchanged, and so does every part of a form that was decoded
        // whole, so nothing is decoded twice.
        if (part == null || !decodeParts) {
            return part;
        }
        try {
            return URI.decode(part);
        } catch (MalformedURLException ex) {
            return part;
        }
    }

    /**
     * Stays null when the system context cannot supply a log, because the static block swallows
     * any Error.
     */
    private static Log m_log = null;

    static {
        try {
            m_log = BaseContext.getContext().getSystemLog();
        } catch (Error err) {}
    }

    private static final String HEADER_EXPLICIT = "cifs://";
    private static final String HEADER_IMPLICIT = "cifs:///";

}
