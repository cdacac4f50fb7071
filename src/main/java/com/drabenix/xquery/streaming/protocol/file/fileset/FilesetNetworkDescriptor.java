package com.drabenix.xquery.streaming.protocol.file.fileset;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.internal.BaseContext;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.streaming.StreamDescriptor;
import com.drabenix.xquery.streaming.protocol.cifs.CIFSDescriptor;
import com.drabenix.xquery.streaming.protocol.file.FileIterable;

import java.net.MalformedURLException;

/**
 * FilesetNetworkDescriptor -- describes a fileset on a network share.
 */
public class FilesetNetworkDescriptor extends CIFSDescriptor {

    
    /**
     * Creates a descriptor that uses the given pattern sequence to define the
     * file set.
     * 
     * @param patterns the pattern sequence.
     */
    public FilesetNetworkDescriptor(final FilesetIterator patterns) {
        super(CharArrayReference.NULL_REFERENCE, patterns, BaseContext.getContext());
    }

    /**
     * Creates a descriptor that uses the given pattern sequence to define the
     * file set.
     * 
     * @param contentObject contentObject's URI (determines protocol)
     * @param patterns the pattern sequence.
     */
    public FilesetNetworkDescriptor(final CharArrayReference contentObject,
                             final FilesetIterator patterns) {
        super(contentObject, patterns, BaseContext.getContext());
    }

    /**
     * Constructor creates a file set for the given URI.
     * 
     * @param contentObject contentObject's URI (determines protocol).
     * @param collection the set of pattern definitions for the set.
     */
    public FilesetNetworkDescriptor(final CharArrayReference contentObject,
                             final FileIterable collection) {
        super(contentObject, collection, BaseContext.getContext());
    }

    /**
     * Creates a new instance from an existing descriptor.
     */
    protected FilesetNetworkDescriptor(final FilesetNetworkDescriptor proto, final boolean frame,
        final QueryRuntime queryRt) {
        super(proto, frame, proto.m_target, queryRt);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StreamDescriptor newInstance(final QueryRuntime queryRt,
                                        final boolean frame) {
        return new FilesetNetworkDescriptor(this, frame, queryRt);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void targetDocument(final QueryRuntime queryRt, final CharArrayReference uri) throws TLException {
        // Relative URIs are resolved against the share prefix, and absolute ones are fully encoded
        // into the reused target buffer.
        CharArrayReference localUri = uri;
        try {
            localUri = URI.decode(uri);
            if (URI.isRelative(localUri)) {
                if (m_target == null || m_networkInfoLen < 0) {
                    m_target = new UnsyncStringBuffer("cifs:///");
                    if (m_fileSetNetworkInfo != null) {
                        m_target = new UnsyncStringBuffer(m_fileSetNetworkInfo.getFullPrefix().toString());
                    }
                    // The prefix length is kept so later relative URIs can cut the buffer back to
                    // just the prefix.
                    m_networkInfoLen = m_target.getLength(); 
                } else {
                    // Drops the previous document's path and keeps the prefix.
                    m_target.deleteLast(m_target.length() - m_networkInfoLen);
                }
                // The buffer is changed in place, so the next call's trimming depends on this
                // append.
                localUri = m_target.append(localUri); 

            } else {
                if (m_target == null) {
                    m_target = new UnsyncStringBuffer();
                } else {
                    m_target.setLength(0); // clear string buffer
                }
                // The encoded form is kept for copies (newInstance); the decoded URI is targeted.
                URI.encodeFully(m_target, localUri); 
                m_networkInfoLen = -1;
            }
        } catch (final MalformedURLException e) {
            // On failure the message shows the decoded URI when decoding succeeded, and the raw
            // one otherwise.
            throw QueryIOException.malformedUri(e, localUri.toString());
        }
        super.targetDocument(queryRt, localUri);
    }

    private UnsyncStringBuffer m_target;
    private int m_networkInfoLen;
}
