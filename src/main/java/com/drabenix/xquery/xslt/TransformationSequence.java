package com.drabenix.xquery.xslt;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.cache.Cache;
import com.drabenix.xquery.cache.CacheEntry;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.io.InputSequence;

import javax.xml.transform.TransformerException;

/**
 * <code>TransformationSequence</code> managers the XSLT transformation that is 
 * applied to XML serialized output.
 * <p/>
 */
public class TransformationSequence extends Cache {

    protected OutputSequence m_outputSequence;
    protected CacheEntry m_cacheEntry;
    protected SAXTransformation m_transformation;
    protected boolean m_isComplete;


    /**
     * Initialize the instance.
     * <p/>
     * @param queryRuntime query runtime
     * @param outputSequence input to be used as source
     * @param transformationURI stylesheet URI
     * @throws TLException
     */
    public TransformationSequence(QueryRuntime queryRuntime, OutputSequence outputSequence, CharArrayReference transformationURI) throws TLException {
        // Output is first collected in this cache and transformed into outputSequence only on
        // setComplete.
        super(queryRuntime);
        assert outputSequence != null : "TransformationSequence(): outputSequence is null.";
        m_outputSequence = outputSequence;
        m_cacheEntry = createCacheEntry(null, 1);
        // Uses the parallel-safe constructor, so the compiled transformer is not cached between
        // calls.
        m_transformation = new SAXTransformation(transformationURI);
    }


    /**
     * Handle an exception on the main result. The exception will be handled by 
     * the output sequence and not converted to a xml result representation. 
     * <p>
     * @param prio priority of the exception
     * @param te the exception
     * @exception TLException
     */
    public void notify(Priority prio, TLException te) throws TLException {
        // Exceptions go straight to the output sequence instead of being cached and transformed.
        m_outputSequence.notify(prio, te);
    }


    /**
     * Store a processing instruction.
     * <p>
     * @param nodeId node id
     * @param target target name
     * @param data instruction
     * @param depth node depth
     * @param separator white space between the target and the instruction
     * @param complete whether this is the last part of the PI
     * @exception TLException
     */
    public void storePI(int nodeId, 
                        CharArrayReference target, 
                        CharArrayReference data, 
                        int depth,
                        CharArrayReference separator, 
                        boolean complete)
            throws TLException {
        // Processing instructions at depth 0 are dropped. Only those inside an element are
        // cached.
        if (depth > 0) {
            super.storePI(nodeId, target, data, depth, separator, complete);
        }
    }


    public final void setComplete() throws TLException {
        // The guard makes a repeated call do nothing after the first completion.
        if (!m_isComplete) {
            // Order matters here: complete the cache, write the footers and end the entry before
            // the cached content is read back below.
            super.setComplete();
            m_cacheRenderer.putAllFooter();
            endCacheEntry(m_cacheEntry, true);
            
            InputSequence ris = null;
            try {
                ris = getVirtualSequence("", 0, 0, 1);
                // next() places ris on its first item, as OutputSequenceReader requires. An empty
                // cache skips the transform.
                if (ris.next()) {
                    m_transformation.transform(m_queryRuntime, m_outputSequence, ris);
                }
            }
            catch (TransformerException e) {
                // Transform failures are reported through the query runtime rather than rethrown
                // as TransformerException.
                m_queryRuntime.error(DynamicException.outboundTransformationFailure(e));
            }

            finally {
                // outputSequence is completed only when the virtual sequence was obtained. If
                // getVirtualSequence throws, it is not.
                if (ris != null) {
                    ris.end();
                    m_outputSequence.setComplete();
                }
                // The sequence is marked complete and closed even when the transform failed.
                m_isComplete = true;
                close();
            }
        }
    }
}
