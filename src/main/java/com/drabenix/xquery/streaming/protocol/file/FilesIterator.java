package com.drabenix.xquery.streaming.protocol.file;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.dynamic.Strings;

import java.io.File;
import java.util.NoSuchElementException;

/**
 * UriIterator for an array of files.
 */
public class FilesIterator extends FileIterator {

    /** Array of file descriptors. */
    private final File                 m_files[];
    /** Index in the array that is still unchecked. */
    private int                        m_index;
    /**
     * URI assigned to the data given as m_files, so that each File
     * descriptor can be translated to a URI. Each file is hierarchically
     * appended to the root directory.
     */
    private final UnsyncStringBuffer   m_documentURI;
    /** Iterates over a single document that was given. */
    private final boolean              m_isDocument;
    
    /** Full protocol prefix of the file factory. */
    private String      m_protocolPrefix;
    /** File factory. */
    private FileFactory m_fileFactory;

    /**
     * Iterate over files in an array.
     * @param files to be returned one at a time;
     * @param isDocument Used primarily to set the actual file as a document
     *     (isDocument()).
     * @param factory file factory; a default one is used when null.
     */
    public FilesIterator(File[] files,
                         boolean isDocument,
                         FileFactory factory) {
    	m_fileFactory = factory;
        if (m_fileFactory == null) {
        	m_fileFactory = new FileFactoryImpl();
        }

        m_protocolPrefix = m_fileFactory.getProtocolFullPrefix();
        m_files   = files;
        m_documentURI = new UnsyncStringBuffer(m_protocolPrefix);
        
        
        // -1 means next() has not been called yet. hasNext and next compare index+1 against the
        // length.
        m_index   = -1; // Always increment before get
        m_isDocument = isDocument;
    }

    /**
     * Query if there is another member in the set.
     * @return <b>true</b> if there is another member in the set which has not
     * yet been reported by next(); <b>false</b> otherwise.
     */
    public boolean hasNext() {
        return m_index + 1 < m_files.length;
    }

    /**
     * Get the next element in the set.
     * @return next element in the set.
     */
    public Object next() {
        if (m_index + 1 >= m_files.length) {
            throw new NoSuchElementException();
        }
        // Returns the File itself. getDocumentURI reads the current index and builds the URI from
        // it.
        return m_files[++m_index];
    }

    /**
     * When this is a singleton (isDocument) then it is a document; otherwise
     * like a wildcard, ** really isn't a document.
     * @return <b>true</b> if the last next() retrieved an object that is a
     * document.
     */
    @Override
    public boolean isDocument() {
        return m_isDocument;
    }


    /**
     * Copy of this enumeration.
     * @param queryRuntime dynamic environment.
     * @return copy of this iterator.
     */
    @Override
    public FileIterable copy(QueryRuntime queryRuntime) {
        return new FilesIterator(m_files, m_isDocument, m_fileFactory);
    }

    /**
     * Reset the iterator to allow another pass through the data.
     */
    @Override
    public void reset() {
        m_index = -1;
    }

    /**
     * Get the URI associated with the current file.
     * @return URI associated with the current file, or null if there is none.
     */
    @Override
    public CharArrayReference getDocumentURI() {
        UnsyncStringBuffer returnValue = null;

        // A document iterator always reports its single file, even before next() is called.
        int index = (m_isDocument ? 0 : m_index);
        boolean isDefaultProtocol = m_fileFactory.isFileProtocol();
        if (index >= 0 && index < m_files.length) {
            // The shared buffer is returned and rewritten by every call, so callers must copy it
            // before the next call.
            returnValue = m_documentURI;
            if (isDefaultProtocol) {
            	// Keeps the protocol prefix and drops the previous path. For a non-default
            	// protocol the whole buffer is cleared, because the absolute path already carries
            	// the protocol.
            	m_documentURI.deleteLast(
                        m_documentURI.length()
                        - m_protocolPrefix.length());
            } else {
            	m_documentURI.deleteLast(
            			m_documentURI.length());
            }
            String fdFullAbsolutePath = m_files[index].getAbsolutePath();
            int startIndex = 0;
            int length     = fdFullAbsolutePath.length();
            // Drive letter "C:" is copied raw; the rest is encoded in one call with the flag set
            // to true, presumably so '\' separators survive.
            if (fdFullAbsolutePath.length() > 1
                && fdFullAbsolutePath.charAt(1) == ':') {
                // Windows drive letter
                m_documentURI.append(fdFullAbsolutePath, 0, 2);
                startIndex += 2;
                length -= startIndex;
                Strings.encodeForURI(m_documentURI,
                                     fdFullAbsolutePath,
                                     startIndex,
                                     length,
                                     true);
            } else {
                assert(fdFullAbsolutePath.charAt(0) == '/')
                                   : "We're assuming a Unix "
                                   + "style path of the form /<dir>*";

                // Scan past the leading '/'; for a non default protocol
                // skip the protocol prefix instead
            	int rootBaseIndex = 1;
                int segmentStartIndex = 1; // First characters past previous dir
                if (!isDefaultProtocol) {
                    rootBaseIndex = (m_fileFactory.getProtocol()
                				+ "://").length();
                    segmentStartIndex = 0;
                }

                // Each segment is encoded separately so '/' separators stay literal. E.g. "/a b/c"
                // gives "/a%20b/c".
                for (int currentIndex = rootBaseIndex; 
                     currentIndex < length;
                     currentIndex++) {
                    if (fdFullAbsolutePath.charAt(currentIndex) == '/') {
                        m_documentURI.append('/');
                        Strings.encodeForURI(m_documentURI,
                                             fdFullAbsolutePath,
                                             segmentStartIndex,
                                             currentIndex
                                                - segmentStartIndex,
                                             false);

                        segmentStartIndex = currentIndex + 1;
                    }
                }
                m_documentURI.append('/');
                Strings.encodeForURI(m_documentURI,
                                     fdFullAbsolutePath,
                                     segmentStartIndex,
                                     length - segmentStartIndex,
                                     false);
            }
        }
        return returnValue;
    }

    /**
     * Utility to get the portion of the fixed URI that is the common portion
     * of the final document URI;  having this is the only way to do an
     * unescape when concatenating the fixed portion and then the varaible
     * portion.  They should never need the variable portion of this as they
     * could use getDocumentURI, but to avoid the awkwardness of mixing escaped
     * and unescaped URI's, this returns the fixed / known base portion.
     * @returns Fixed portion of the string.
     */
    @Override
    public CharArrayReference getBasisURI() {
        // The fixed part is only the protocol prefix, taken from the prefix itself rather than
        // the shared buffer.
        return new UnsyncStringBuffer(m_protocolPrefix);
    }

    /**
     * Return the document URI of the current file without the protocol prefix.
     * @param uniqueId Copy of the unique id.
     */
    @Override
    public void getDocumentUniqueId(TypedValue uniqueId) {
        CharArrayReference sb = getDocumentURI();
        if (sb == null) {
            uniqueId.makeEmpty();
        } else {
            // Strips the protocol prefix. For a non-default protocol the buffer did not start with
            // the prefix, so this cuts the same number of chars off the path.
            uniqueId.attach(
                    sb.getSubSequence(m_protocolPrefix.length(),
                                      sb.length()));
        }
    }
}
