/*
 * Describes a data source built on a generic schema definition and shared as a template. It
 * reports fixed capabilities, answers meta-node lookups and state saving through the schema
 * definition, and makes per-runtime instances through newInstance. The calls here that check
 * documents, load, target or release data throw UnsupportedOperationException. Callers must first
 * get an instance for their runtime and call those methods on it.
 */
package com.drabenix.xquery.binding;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.AbstractQueriable;
import com.drabenix.xquery.DocumentStatus;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.common.QueryTargetOptions;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;

/**
 * Queriable backed by a generic schema definition. Loading and targeting operations must be called on a per-runtime
 * instance created by {@link #newInstance(QueryRuntime)}.
 */
public class DynamicQueriable extends AbstractQueriable
{
    /**
     * The public constructor leaves this at 0 until setIndex; the copy constructor carries it over
     * to per-runtime instances.
     */
    private int m_index;

    private final GenericSchemaDefinition m_schemaDefinition;

    /**
     * Holds unique ids of features and subfeatures alike, filled once in the static block below.
     */
    private static final BitVector SUPPORTED_FEATURES = new BitVector();

    static
    {
        SUPPORTED_FEATURES.set(XQueryFeatures.COLLECTION_STATISTICS.getUniqueId());
        SUPPORTED_FEATURES.set(XQueryFeatures.DOCUMENT_COUNT.getUniqueId());
        SUPPORTED_FEATURES.set(XQueryFeatures.STREAMING_CONTENT_TYPE.getUniqueId());
        SUPPORTED_FEATURES.set(XQueryFeatures.NODE_ITERATION.getUniqueId());
    }

    public DynamicQueriable(GenericSchemaDefinition schemaDefinition)
    {
        m_schemaDefinition = schemaDefinition;
    }

    protected DynamicQueriable(DynamicQueriable dynamicQueriable)
    {
        assert (dynamicQueriable != null) : "DynamicQueriable(): dynamicQueriable is null.";
        // Copies the index and shares the template's schema definition object.
        m_index = dynamicQueriable.m_index;
        m_schemaDefinition = dynamicQueriable.m_schemaDefinition;
    }

    public int getVersion()
    {
        return 1;
    }

    public CharArrayReference getURI()
    {
        return null;
    }

    public final SchemaDefinition getSchemaDefinition()
    {
        return m_schemaDefinition;
    }

    public DocumentStatus documentExists(QueryRuntime runtime, CharArrayReference uri) throws TLException
    {
        throw new UnsupportedOperationException("must be called on dynamic instance");
    }

    public InputSequence loadCollection(QueryRuntime runtime, LoadOptions loadOptions) throws TLException
    {
        throw new UnsupportedOperationException("must be called on dynamic instance");
    }

    public InputSequence loadDocument(QueryRuntime runtime, LoadOptions loadOptions) throws TLException
    {
        throw new UnsupportedOperationException("must be called on dynamic instance");
    }

    public XQueryFeatureSupport isFeatureSupported(QName featureName, QName subfeatureName, Object additionalParameter)
    {
        XQueryFeatureSupport support = XQueryFeatureSupport.NO_SUPPORT;

        // Full support needs the feature's id in the set and, when a subfeature is given, its id
        // as well, checked in the same set. For example, NODE_ITERATION with DOCUMENT_COUNT as
        // subfeature gets full support, while any name outside the four set ids gets none.
        if (SUPPORTED_FEATURES.test(featureName.getUniqueId()) && ((subfeatureName == null) || SUPPORTED_FEATURES.test(subfeatureName.getUniqueId())))
        {
            support = XQueryFeatureSupport.FULL_SUPPORT;
        }

        return support;
    }

    public final void saveState(OutputSequence state, int saveMode) throws TLException
    {
        // With a null schema definition, saving does nothing and loadState returns null.
        if (m_schemaDefinition != null)
        {
            m_schemaDefinition.saveState(state, saveMode);
        }
    }

    public final OutputSequence loadState(QueryEnvironment environment)
    {
        return (m_schemaDefinition != null) ? m_schemaDefinition.loadState(environment) : null;
    }

    public Object discover(QName uri) throws TLException
    {
        // Returns this template for any uri, as refresh does for any runtime and context.
        return this;
    }

    public boolean isDocument(QueryRuntime runtime)
    {
        return true;
    }

    public boolean isCollection(QueryRuntime runtime)
    {
        return true;
    }

    public Queriable refresh(QueryRuntime runtime, ExecutionContext context) throws TLException
    {
        return this;
    }

    public InputSequence targetDocument(QueryRuntime runtime, InputSequence targetSequence, CharArrayReference bindTarget, QueryTargetOptions queryOptions) throws TLException
    {
        throw new UnsupportedOperationException("must be called on dynamic instance");
    }

    public void release(InputSequence inputSequence)
    {
        throw new UnsupportedOperationException("must be called on dynamic instance");
    }

    public final DynamicQueriable newInstance(QueryRuntime runtime)
    {
        // Each call builds a new instance from this template, tied to the given runtime.
        return new DynamicQueriableInstance(this, runtime);
    }

    public final MetaNode getMetaNode(int handle)
    {
        // Unlike saveState and loadState, this has no null check, so it requires a schema
        // definition.
        return m_schemaDefinition.getMetaNode(handle);
    }

    public final int getIndex()
    {
        return m_index;
    }

    public final void setIndex(int index)
    {
        m_index = index;
    }
}
