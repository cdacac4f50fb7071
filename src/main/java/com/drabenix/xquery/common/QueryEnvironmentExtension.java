package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.framework.deployment.ObjectDeploymentListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of named query environment extensions, filled from deployment properties when the class
 * is first loaded and shared by every caller in the JVM.
 */
public abstract class QueryEnvironmentExtension
{
    private static final Map<String, QueryEnvironmentExtension> EXTENSIONS = new HashMap<String, QueryEnvironmentExtension>();

    static
    {
        // Each deployment property whose key starts with the prefix below registers its value
        // under the rest of the key, so "query-environment.extension.foo" registers as "foo".
        XQueryEngine.getDeploymentProperties(new ObjectDeploymentListener()
        {
            public String getPrefix()
            {
                return "query-environment.extension.";
            }

            protected void onProperty(String suffix, Object value)
            {
                // The cast throws ClassCastException if a configured value is not a
                // QueryEnvironmentExtension, which aborts class initialization.
                QueryEnvironmentExtension.register(suffix, (QueryEnvironmentExtension) value);
            }
        });
    }

    /**
     * Gets a new instance for the specified runtime and query environment.
     *
     * @param queryRuntime The XQuery runtime.
     * @param queryEnvironment The query environment.
     *
     * @return A new query environment instance.
     */
    public abstract QueryEnvironmentExtensionInstance newInstance(QueryRuntime queryRuntime, QueryEnvironment queryEnvironment);

    /**
     * Serializes the query environment to an output sequence.
     *
     * @param queryEnvironmentInstance The query environment instance.
     * @param queryRuntime The XQuery runtime.
     * @param outputSequence The output sequence.
     * @param baseContentType The base content type.
     * @param expectedNodes The expected nodes.
     *
     * @return The mask of generated content.
     *
     * @throws TLException When an error occurs.
     */
    public abstract int serialize(QueryEnvironmentExtensionInstance queryEnvironmentInstance, QueryRuntime queryRuntime, OutputSequence outputSequence,
            int baseContentType, int expectedNodes) throws TLException;

    /**
     * Deserializes the query environment.
     *
     * @param queryRuntime The XQuery runtime.
     * @param queryEnvironmentInstance The query environment instance.
     *
     * @return The output sequence.
     */
    public abstract OutputSequence deserialize(QueryRuntime queryRuntime, QueryEnvironmentExtensionInstance queryEnvironmentInstance);

    /**
     * Gets the instance registered for the specified name, or null.
     *
     * @param name The name of the query environment extension.
     *
     * @return The query environment extension instance, or null if the specified named extension does not exist.
     */
    public static synchronized QueryEnvironmentExtension getInstance(String name)
    {
        // Returns null for names that were never registered, including a null name.
        return EXTENSIONS.get(name);
    }

    /**
     * Registers the specified extension as the instance for the specified name.
     *
     * @param name The name of the extension.
     * @param queryEnvironmentExtension The implementation of the extension.
     */
    public static synchronized void register(String name, QueryEnvironmentExtension queryEnvironmentExtension)
    {
        // Duplicate names are only caught when assertions are enabled; otherwise the later
        // registration silently replaces the earlier one.
        assert !EXTENSIONS.containsKey(name);

        EXTENSIONS.put(name, queryEnvironmentExtension);
    }

}
