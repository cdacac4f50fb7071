package com.drabenix.xquery.semantic;

import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

/**
 * Interface implemented by the semantic model of the query engine.
 * <p>
 * A semantic model is an output sequence that sends semantic information
 * to a consumer.
 */
public interface SemanticModel extends OutputSequence
    {
    /**
     * Initializes the model.
     * 
     * @param queryRuntime      the query runtime
     * @param consumer          the semantic consumer
     */
    void initialize(QueryRuntime queryRuntime, SemanticConsumer consumer);
    
    /**
     * Refreshes the model, e.g. because the options changed.
     */
    void refresh();
    
    /**
     * Returns <code>true</code> if this model an be used with a given annotation model.
     * 
     * @param annotationModel the annotation model to test
     * @return <code>true</code> if this model an be used with the 
     * given annotation model
     */
    boolean isCompatibleWith(Class<? extends SemanticModel> annotationModel);
    }
