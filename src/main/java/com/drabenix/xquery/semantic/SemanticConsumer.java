package com.drabenix.xquery.semantic;

import com.drabenix.error.TLException;

/**
 * Interface implemented by the component consuming 
 * semantic information
 */
public interface SemanticConsumer
    {
    /**
     * Returns <code>true</code> if a given semantic is 
     * important to the caller.
     * 
     * @param info The semantic info being probed.
     * @return <code>true</code> if the client is interested in the semantic info.
     */
    boolean isOfInterest(SemanticInfo info);
    
    /**
     * Stores semantic information into the model.
     * <p>
     * The information must not be released by the 
     * user of this API.
     * 
     * @param info The semantic info being probed.
     * @param value the typed value
     * @throws TLException 
     */
    void onSemanticInfo(SemanticInfo info, Object value) throws TLException;
    }
