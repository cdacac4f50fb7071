package com.drabenix.xquery.generic;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.AbstractQueriable;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.DocumentStatus;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.common.QueryTargetOptions;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.io.OutputSequenceProvider;
import com.drabenix.xquery.io.ProxiedIOSequence;

/**
 * Create XQueriable XML data source from a specific XML source.
 */
public class GenericQueriable extends AbstractQueriable implements OutputSequenceProvider
{
    //
    // Members
    //
    protected CharArrayReference     m_uri;
    /**
     * Only the four-argument constructor sets this; every other constructor leaves it null.
     */
    protected QNameTable             m_nameTable;
    protected GenericSchemaDefinition     m_genericSchemaDefinition;
    /**
     * May be null; next, provide, getDocumentURI, release and isAggregated all treat a null
     * provider as having no documents.
     */
    protected OutputSequenceProvider m_outputSequenceProvider;

    /**
     * Public constructors.
     * Construct an empty XQueriable from which to load new data.
     *
     * @param uri the URI of the XQueriable
     */
    public GenericQueriable(CharArrayReference uri)
    {
        this(uri,
             new GenericSchemaDefinition(),
             null);
    }

    /**
     * Public constructors.
     * Construct an XQueriable from a specific XML instance source.
     *
     * @param uri the URI of the XQueriable
     * @param outputSequenceProvider the provider of the XML instance
     */
    public GenericQueriable(CharArrayReference            uri,
                         OutputSequenceProvider outputSequenceProvider)
    {
        this(uri,
             new GenericSchemaDefinition(),
             outputSequenceProvider);
    }

    /**
     * Public constructors.
     * Construct an XQueriable from a specific XML instance source.
     *
     * @param uri the URI of the XQueriable
     * @param nameTable nameTable for the XML data
     * @param outputSequenceProvider the provider of the XML instance
     */
    public GenericQueriable(CharArrayReference            uri,
                         QNameTable                    nameTable,
                         OutputSequenceProvider outputSequenceProvider)
    {
        this(uri,
             nameTable,
             new GenericSchemaDefinition(),
             outputSequenceProvider);
    }

    /**
     * Public constructors.
     * Construct an XQueriable from a specific XML instance source.
     *
     * @param uri the URI of the XQueriable
     * @param genericSchemaDefinition the schema definition for use with the XML data
     * @param outputSequenceProvider the provider of the XML instance
     */
    public GenericQueriable(CharArrayReference             uri,
                         GenericSchemaDefinition genericSchemaDefinition,
                         OutputSequenceProvider  outputSequenceProvider)
    {
        m_uri                   = uri;
        m_genericSchemaDefinition       = genericSchemaDefinition;
        m_outputSequenceProvider = outputSequenceProvider;
    }

    /**
     * Public constructors.
     * Construct an XQueriable from a specific XML instance source.
     *
     * @param uri the URI of the XQueriable
     * @param nameTable nameTable for the XML data
     * @param genericSchemaDefinition the schema definition for use with the XML data
     * @param outputSequenceProvider the provider of the XML instance
     */
    public GenericQueriable(CharArrayReference             uri,
                         QNameTable                    nameTable,
                         GenericSchemaDefinition genericSchemaDefinition,
                         OutputSequenceProvider  outputSequenceProvider)
    {
        m_uri                   = uri;
        m_genericSchemaDefinition       = genericSchemaDefinition;

        m_nameTable             = nameTable;
        m_outputSequenceProvider = outputSequenceProvider;
    }

    /**
    * Get the version identifier.
    * This version identifier is used for checking compatibility with
    * saved state when loading a saved query.
    *
    * @return an integer identifier for the load/save state format
    */
    @Override
    public final int getVersion()
    {
        // Saved query state is checked against this number, so changing the saved format should
        // change it.
        return 1;
    }

    /**
     * Get the URI of this queriable.
     * @return the URI
     */
    @Override
    public final CharArrayReference getURI()
    {
        return m_uri;
    }

    /**
     * Get the schema definition of this queriable.
     * @return the schema definition
     */
    @Override
    public final SchemaDefinition getSchemaDefinition()
    {
        return m_genericSchemaDefinition;
    }

    /**
     *  Test if this object provides aggregated instances
     *  in terms of a collection of XML documents.
     *  Return <code>false</code> if there is no output sequence provider,
     *  otherwise delegate to it.
     */
    @Override
    public final boolean isAggregated()
    {
        return m_outputSequenceProvider != null && m_outputSequenceProvider.isAggregated();
    }

   /**
     * Create a new InputSequence representing a collection document source.
     *
     * @param queryRuntime QueryRuntime instance that is the context from which this source
     *                     is being defined.
     * @param options      load options; not used by this implementation.
     *
     * @return InputSequence that allows matching over this collection.
     */
    @Override
    public InputSequence loadCollection(QueryRuntime  queryRuntime,
                                        LoadOptions   options) throws TLException
    {
        // queryRuntime is only checked by an assertion, so the check is skipped when assertions
        // are disabled.
        assert queryRuntime != null :
            "GenericQueriable::loadCollection(): queryRuntime is null.";

        // Use canned InputSequence for now.
        //
        return new ProxiedIOSequence(queryRuntime,
                                     this.newOutputSequenceProvider(),
                                     m_genericSchemaDefinition);
    }

    /**
     * Create a new InputSequence representing a root document source.
     *
     * @param queryRuntime QueryRuntime instance that is the context from which this source
     *                     is being defined.
     * @param options      load options; not used by this implementation.
     *
     */
    @Override
    public InputSequence loadDocument(QueryRuntime  queryRuntime,
                                      LoadOptions   options) throws TLException
    {
        assert queryRuntime != null :
            "GenericQueriable::loadDocument(): queryRuntime is null.";

       return new ProxiedIOSequence(queryRuntime,
                                     this.newOutputSequenceProvider(),
                                     m_genericSchemaDefinition);
    }

   /**
     * Targeting a document is not supported by this queriable.
     *
     * @param queryRuntime  the query runtime.
     * @param inputSequence The input sequence to work on.
     * @param path          The path of the document to be targeted.
     * @param options       The options on how the document should be targeted.
     * @throws UnsupportedOperationException always.
     */
    @Override
    public InputSequence targetDocument(QueryRuntime     queryRuntime,
                                        InputSequence    inputSequence,
                                        CharArrayReference  path,
                                        QueryTargetOptions options) throws TLException
    {
        throw new java.lang.UnsupportedOperationException("targetDocument");
    }

    /**
     * Terminate the document for the current {@link InputSequence}.
     * Nothing to do in this implementation.
     * @param inputSequence
     */
    @Override
    public void release(InputSequence inputSequence)
    {
        // nothing to do
    }

   /**
    * Query whether a feature is supported.
    *
    *  @param feature the feature, defined in {@link XQueryFeatures}.
    *  @param name a qualified name
    *  @param value the feature value, e.g. a content type
    *  @return An enumerated support state.
    */
    @Override
    public XQueryFeatureSupport isFeatureSupported(QName  feature,
                                                QName  name,
                                                Object value)
    {
        XQueryFeatureSupport support = XQueryFeatureSupport.NO_SUPPORT;

        // Take care of boolean features here.
        //
        if(feature == XQueryFeatures.NODE_ITERATION ||
            feature == XQueryFeatures.COMPLEMENT_NAMESPACE)
        {
            support = XQueryFeatureSupport.FULL_SUPPORT;
        }

        // Take care of named feature values (e.g. content types)
        //
        else if(feature == XQueryFeatures.STREAMING_CONTENT_TYPE && value != null)
        {
            // Only ContentType.AUTO is supported for streaming; any other value, or a null value,
            // gives NO_SUPPORT.
            if(value.equals(ContentType.AUTO))
            {
                support = XQueryFeatureSupport.FULL_SUPPORT;
            }
            //Default to NO_SUPPORT
        }

        return support;
    }

   /**
    * Output the state of this software to an XML instance.
    *
    * {@link com.drabenix.xml.io.OutputSequence}
    *
    * @param out the XML instance {@link com.drabenix.xml.io.OutputSequence} to
    * which this object should output itself
    * @param level the level of recursion
    *
    * @exception TLException
    */
    @Override
    public void saveState(OutputSequence out, int level) throws TLException
    {
        // Delegate the work to an internal object. This object will output information.
        if(m_genericSchemaDefinition != null)
        {
            m_genericSchemaDefinition.saveState(out,level);
        }
    }

   /**
    * Return an output sequence that loads back the saved state of this object.
    *
    * @param environment the query environment providing the name table.
    *
    * @return the output sequence receiving the saved state, or null if there
    * is no schema definition.
    */
    @Override
    public OutputSequence loadState(QueryEnvironment environment) throws TLException
    {
        // Delegate the work to an internal object. This object will input information.
        OutputSequence outputSequence = null;
        if(m_genericSchemaDefinition != null)
        {
            outputSequence = m_genericSchemaDefinition.loadState(environment);
        }
        return outputSequence;
    }

   /**
    * Return a flag indicating whether this
    * queriable holds the specified document.
    */
    @Override
    public DocumentStatus documentExists(QueryRuntime         queryRuntime,
                                         CharArrayReference username) throws TLException
    {
        // Every name is reported as available, whatever document is asked for.
        return DocumentStatus.AVAILABLE;
    }

    /**
     * Return an updated queriable. This implementation does not change the data.
     *
     * @param queryRuntime The queryRuntime.
     * @param ec           The execution context.
     * @return this queriable.
     */
    @Override
    public Queriable refresh(QueryRuntime queryRuntime, ExecutionContext ec) throws TLException
    {
        return this;
    }

    /**
     * Queriable application-specific meta-data provider interface.
     *
     * @return this queriable.
     */
    @Override
    public Object discover(QName datum) throws TLException
    {
        // The datum is ignored; every lookup returns this queriable.
        return this;
    }

   /**
    * Return an flag indicaiting whether this object is a queriable document,
    * i.e., can be targeted by name for extraction into an {@link XMLSource}.
    *
    * @return a flag indicating if this object is a queriable document
    */
    @Override
    public boolean isDocument(QueryRuntime queryRuntime)
    {
        return true;
    }

    /**
     * Return an flag indicaiting whether this object is a queriable collection of
     * documents, i.e., can be targeted by name for extraction into an {@link XMLSource}.
     *
     * @return a flag indicating if this object is a queriable document collection
     */
    @Override
    public boolean isCollection(QueryRuntime queryRuntime)
    {
        return true;
    }

   /**
    * Advance the provider to the next document.
    *
    * @param queryRuntime the query runtime.
    * @return false if there is no provider or no further document.
    */
    @Override
    public final boolean next(QueryRuntime queryRuntime) throws TLException
    {
        return m_outputSequenceProvider != null && m_outputSequenceProvider.next(queryRuntime);
    }

    /**
     * Pump the provider and write out the current document.
     */
    @Override
    public void provide(QueryRuntime queryRuntime, OutputSequence out) throws TLException
    {
        if(m_outputSequenceProvider != null)
        {
            m_outputSequenceProvider.provide(queryRuntime, out);
        }
    }

   /**
     * Get the name of the current physical document.
     * Return null if there is no output sequence provider.
     */
    @Override
    public final CharArrayReference getDocumentURI() throws TLException
    {
        return (m_outputSequenceProvider != null) ? m_outputSequenceProvider.getDocumentURI() : null;
    }

    /**
     * Release this instance
     */
    @Override
    public final void release() throws TLException
    {
        if(m_outputSequenceProvider != null)
        {
            m_outputSequenceProvider.release();
        }
    }

   /**
    * Return the specific OutputSequenceProvider that implements the recursive
    * pump interface for getting XML data from this queriable. The current
    * implemention return 'this' (which implements the OutputSequenceProvider
    * interface.
    *
    * @return an XML pump
    */
    protected OutputSequenceProvider newOutputSequenceProvider()
    {
        // Subclasses can override this to give the load methods a different pump.
        return this;
    }
    protected final GenericSchemaDefinition getGenericSchemaDefinition()
    {
        return m_genericSchemaDefinition;
    }

}
