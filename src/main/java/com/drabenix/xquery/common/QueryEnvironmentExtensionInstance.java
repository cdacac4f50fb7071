package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.functions.FunctionDescriptor;

/**
 * Extension functionality for the query environment.
 */
public abstract class QueryEnvironmentExtensionInstance
{
    /**
     * Each instance is bound to one extension, runtime and environment for its whole life; all
     * three are final and may be null if the caller passes null.
     */
    private final QueryEnvironmentExtension m_queryEnvironmentExtension;
    private final QueryRuntime m_queryRuntime;
    private final QueryEnvironment m_queryEnvironment;

    /**
     * Initializes a new instance.
     *
     * @param queryEnvironmentExtension The query environment extension.
     * @param queryRuntime The query runtime.
     * @param queryEnvironment The query environment.
     */
    protected QueryEnvironmentExtensionInstance(QueryEnvironmentExtension queryEnvironmentExtension, QueryRuntime queryRuntime,
             QueryEnvironment queryEnvironment)
    {
        m_queryEnvironmentExtension = queryEnvironmentExtension;
        m_queryRuntime = queryRuntime;
        m_queryEnvironment = queryEnvironment;
    }

    /**
     * Serializes extension content.
     *
     * @param outputSequence The output sequence.
     * @param baseContentType The base content type.
     * @param expectedNodes The expected nodes.
     *
     * @return The mask of generated content.
     *
     * @throws TLException When an error occurs.
     */
    public final int serialize(OutputSequence outputSequence, int baseContentType, int expectedNodes) throws TLException
    {
        // Delegates to the extension with the runtime captured at construction, not one supplied
        // per call.
        return m_queryEnvironmentExtension.serialize(this, m_queryRuntime, outputSequence, baseContentType, expectedNodes);
    }

    /**
     * Resolves a function.
     *
     * @param queryRuntime The query runtime.
     * @param qName The function name.
     *
     * @return A function descriptor when successful, otherwise null.
     *
     * @throws TLException When an error occurs when resolving the function.
     */
    public FunctionDescriptor getFunction(QueryRuntime queryRuntime, QName qName) throws TLException
    {
        // Default resolves nothing; subclasses override to contribute functions, and callers treat
        // null as "not provided by this extension".
        return null;
    }

    /**
     * Provides additional base types from the extension.
     *
     * @param baseValidationContext The base validation document.
     *
     * @return An extension- or original validation context.
     */
    public ValidationDocument getBaseTypes(ValidationDocument baseValidationContext)
    {
        // Default adds no types and hands back the caller's document unchanged.
        return baseValidationContext;
    }

    /**
     * Compiles the extension; does nothing by default.
     */
    public void compile() throws TLException
    {
    }

    /**
     * Deserializes the query environment through the extension.
     *
     * @param queryRuntime The query runtime.
     *
     * @return The new output sequence.
     */
    public OutputSequence deserialize(QueryRuntime queryRuntime)
    {
        // Unlike serialize, this uses the runtime passed in rather than the stored one, so the two
        // may differ.
        return getQueryEnvironmentExtension().deserialize(queryRuntime, this);
    }

    /**
     * Gets the query environment extension.
     *
     * @return The query environment extension.
     */
    protected final QueryEnvironmentExtension getQueryEnvironmentExtension()
    {
        return m_queryEnvironmentExtension;
    }

    /**
     * Gets the query runtime.
     *
     * @return The query runtime.
     */
    protected final QueryRuntime getQueryRuntime()
    {
        return m_queryRuntime;
    }

    /**
     * Gets the query environment.
     *
     * @return The query environment.
     */
    protected final QueryEnvironment getQueryEnvironment()
    {
        return m_queryEnvironment;
    }

}
