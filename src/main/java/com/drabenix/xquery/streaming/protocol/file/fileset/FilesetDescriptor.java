package com.drabenix.xquery.streaming.protocol.file.fileset;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.streaming.StreamDescriptor;
import com.drabenix.xquery.streaming.protocol.file.FileDescriptor;
import com.drabenix.xquery.streaming.protocol.file.FileIterable;
import com.drabenix.xquery.streaming.protocol.file.VolumeResolver;

/**
 * FileDescriptor implementation for a fileset.
 */
public class FilesetDescriptor extends FileDescriptor
{
    /**
     * Reused buffer for turning relative targets into file:/// URIs.
     */
    private UnsyncStringBuffer m_target;

    /**
     * Create a default descriptor, eg: if a query does not target a document, we could
     * choose to define a default fileset to operate on.
     **/
    public FilesetDescriptor(FilesetIterator iter)
    {
        super(CharArrayReference.NULL_REFERENCE, iter);
    }

    public FilesetDescriptor(CharArrayReference id, FilesetIterator iter)
    {
        super(id, iter);
    }

    public FilesetDescriptor(VolumeResolver resolver, CharArrayReference id, FileIterable baseIter)
    {
        super(resolver, id, baseIter);
    }

    /**
     * Make sure the target filename is not relative.
     */
    @Override
    public void targetDocument(QueryRuntime qr, CharArrayReference target) throws TLException
    {
        if (URI.isRelative(target))
        {
            if (m_target == null)
            {
                m_target = new UnsyncStringBuffer("file:///");
            }
            else
            {
                m_target.deleteLast(m_target.length() - "file:///".length());
            }
            // The passed reference is replaced by the shared buffer, so the value handed to super
            // changes on the next relative call.
            target = m_target.append(target);
        }
        super.targetDocument(qr, target);
    }

    @Override
    public StreamDescriptor newInstance(QueryRuntime qr, boolean force)
    {
        return new FilesetDescriptor(qr, this, force);
    }

    /**
     * Copy constructor used by newInstance; m_target starts null and is rebuilt on first relative
     * target.
     */
    protected FilesetDescriptor(QueryRuntime qr, FilesetDescriptor fd, boolean force)
    {
        super(qr, fd, force);
    }
}
