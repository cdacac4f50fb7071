package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.NullIterator;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.util.regexp.RegularExpression;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.compiler.schema.SchemaCompiler;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.MappedNamespace;
import com.drabenix.xml.parser.PrefixMapping;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.XQueryArtifact;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryModule;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.XQueryVersion;
import com.drabenix.xquery.compile.ConstructorDescriptor;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.ItemTypeFactory;
import com.drabenix.xquery.dynamic.RegExp;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.framework.stored.ProcedureDescriptor;
import com.drabenix.xquery.framework.stored.StoredProcedure;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.generic.GenericQueriable;
import com.drabenix.xquery.internal.XQueryBufferAllocator;
import com.drabenix.xquery.module.InScopeModules;
import com.drabenix.xquery.module.userdefined.TransientModule;
import com.drabenix.xquery.streaming.ParserFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class QueryEnvironment extends AbstractQueryRuntime {

   public static final String NAME = "name";
   public static final String NAMESPACE = "namespace";
   public static final String ENVIRONMENT = "environment";
   public static final String BASE_URI = "base-uri";
   public static final String NAME_TABLE = "name-table";
   public static final String INDEX = "index";
   public static final String URI = "uri";
   public static final String PREFIX = "prefix";

   public static final String OPTION = "option";
   public static final String MODULE = "module";
   public static final String URL = "url";
   public static final String SCHEMA = "schema";
   public static final String LOCATIONS = "locations";
   public static final String LOCATION = "location";
   public static final String DEPENDENCY = "dependency";
   public static final String DYNAMIC = "dynamic";
   public static final String REGULAR_EXPRESSION = "regular-expression";
   public static final String VALUE = "value";
   public static final String FLAGS = "flags";
   public static final String VERSION = "version";

   public static final int GENERIC_QUERIABLE = 0;

   //
   // The following final variables should be initialized in each constructor that does not call another constructor
   //
   private final XQueryArtifact m_xqueryArtifact;

   private List<SchemaInfo> m_schemaMap;

   protected XQueryVersion m_xqueryVersion;
   protected final XQueryEngine m_xqueryEngine;
   protected final ExecutionContext m_executionContext;
   protected final QNameTable m_qNameTable;
   protected final PrefixMapping m_inScopeNamespaces;
   protected ValidationDocument m_inScopeSchemas;
   protected CharArrayReference m_baseURI;
   protected List<QueriableReference> m_queriables;
   protected List<ProcedureDescriptor> m_procedureDescriptors;
   protected SchemaCompiler m_schemaCompiler;
   protected final Map<QName, CharArrayReference> m_options;

   private Map<String, QueryEnvironmentExtensionInstance> m_extensions;
   private List<RegularExpression> m_regularExpressions;
   private List<SchemaInfo> m_importedSchemaURIs;
   private boolean m_usingDefaultGenericQueriable;

   private InScopeModules m_inScopeModules;
   protected CharArrayReference m_moduleNamespace;

    public QueryEnvironment(
            XQueryVersion qs_version,
            XQueryEngine xqueryEngine,
            XQueryArtifact xqueryArtifact,
            ExecutionContext execution_context,
            QNameTable qname_table,
            PrefixMapping in_scope_namespaces,
            ValidationDocument in_scope_schemas
    ) {
        m_xqueryVersion = qs_version;
        m_xqueryEngine = xqueryEngine;
        m_xqueryArtifact = xqueryArtifact;
        m_executionContext = execution_context;
        m_qNameTable = qname_table;
        m_inScopeNamespaces = in_scope_namespaces;
        m_inScopeSchemas = in_scope_schemas;
        m_queriables = new ArrayList<QueriableReference>();
        setupGenericQueriable();
        m_usingDefaultGenericQueriable = true;
        m_baseURI = null;
        m_options = new HashMap<QName, CharArrayReference>();

        m_inScopeModules = new InScopeModules();

        m_schemaMap = new ArrayList<SchemaInfo>();
    }

    protected QueryEnvironment(
            XQueryVersion qs_version,
            XQueryEngine xqueryEngine,
            XQueryArtifact xqueryArtifact,
            ExecutionContext execution_context,
            QNameTable qname_table,
            PrefixMapping in_scope_namespaces,
            ValidationDocument in_scope_schemas,
            List<QueriableReference> in_scope_queriables,
            InScopeModules inScopeModules
    ) {
        m_xqueryVersion = qs_version;
        m_xqueryEngine = xqueryEngine;
        m_xqueryArtifact = xqueryArtifact;
        m_executionContext = execution_context;
        m_qNameTable = qname_table;
        m_inScopeNamespaces = in_scope_namespaces;
        m_inScopeSchemas = in_scope_schemas;
        m_queriables = in_scope_queriables;
        m_baseURI = null;
        m_options = new HashMap<QName, CharArrayReference>();
        m_inScopeModules = inScopeModules;

        m_schemaMap = new ArrayList<SchemaInfo>();
    }


    protected QueryEnvironment(QueryEnvironment that)
    {
      //XQuery version is read-only
      m_xqueryVersion = that.m_xqueryVersion;
      //Next four are pass through readonly for the most part
      m_xqueryEngine = that.m_xqueryEngine;
      m_xqueryArtifact = that.m_xqueryArtifact;
      m_executionContext = that.m_executionContext;
      m_qNameTable = that.m_qNameTable;
      //PrefixMapping is QueryEnvironment "owned" to make changes to for namespace declarations
      m_inScopeNamespaces = that.m_inScopeNamespaces.copy();
      //Next four are shared with the source QueryEnvironment
      m_inScopeSchemas = that.m_inScopeSchemas; 
      // The extension map is shared, not copied, so instances created through either environment
      // are visible to both until clear() drops the reference.
      m_extensions = that.m_extensions;
      m_usingDefaultGenericQueriable = that.m_usingDefaultGenericQueriable;
      m_moduleNamespace = that.m_moduleNamespace;
      
      //List<SchemaInfo> imported; could be changed
      if (that.m_importedSchemaURIs != null)
        this.m_importedSchemaURIs = new ArrayList<SchemaInfo>(that.m_importedSchemaURIs);
      //List<ProcedureDescriptors> procedures; could be changed
      if (that.m_procedureDescriptors != null)
        this.m_procedureDescriptors = new ArrayList<ProcedureDescriptor>(that.m_procedureDescriptors);
      //List<RegularExpresion>; could be changed
      if (that.m_regularExpressions != null)
        this.m_regularExpressions = new ArrayList<RegularExpression>(that.m_regularExpressions);
     
      
      //List<QueriableReference> queriables, could be changed
      m_queriables = new ArrayList<QueriableReference>(that.m_queriables);
      
      //The base URI is shared
      m_baseURI = that.m_baseURI; 
      
      //Map<QName,CharArrayReference> m_options could be changed
      m_options = new HashMap<QName, CharArrayReference>(that.m_options);


      //InScopeModules inScopeModules could be changed
      m_inScopeModules = that.m_inScopeModules.copy();
      
      // Shallow copies: the lists are new, but the SchemaInfo, descriptor and regex objects are
      // shared with the source.
      m_schemaMap = new ArrayList<SchemaInfo>(that.m_schemaMap);
    }
    
    public QNameTable getNameTable()
    {
      return m_qNameTable;
    }
    
    public PrefixMapping getPrefixMapping()
    {
      return m_inScopeNamespaces;
    }
    
    @Override
    public XQueryArtifact getCaller()
    {
        return m_xqueryArtifact;
    }
    
    @Override
    public CharArrayReference getOption(final QName name)
    {
      return(m_options.get(name));
    }

    @Override
    public BufferAllocator getBufferAllocator()
    {
      return(getXQueryBufferAllocator());
    }
    
    @Override
    public Queriable getVirtualQueriable()
    {
      // Index GENERIC_QUERIABLE is the default generic queriable unless addQueriable replaced it,
      // in which case it is whatever queriable replaced it.
      return(getQueriable(QueryEnvironment.GENERIC_QUERIABLE).getQueriable());
    }
    
    @Override
    public Queriable getQueriable(final CharArrayReference uri) throws TLException
    {
      return(getXQueryEngine().getExecutionContext().getQueriable(this, uri));
    }

    @Override
    public Writeable getWriteable(final CharArrayReference uri) throws TLException
    {
      return(getXQueryEngine().getExecutionContext().getWriteable(this, uri));
    }

    @Override
    public Object getExternalObject(final String key) throws TLException
    {
	return m_executionContext.getExternalObject(key);
    }
 
    public final QueryEnvironmentExtensionInstance
        getExtension( final QueryRuntime qr
                    , final String extName
                    )
    {

        QueryEnvironmentExtension qee = null;
	QueryEnvironmentExtensionInstance result = null;

        // Lazy creation of the map: it exists only once some extension name resolved. While it is
        // null, every call repeats the static lookup.
        if (m_extensions == null) {

            // Hopefully there IS an extension... otherwise we get nothing and
            // wasted one lookup.
            qee = QueryEnvironmentExtension.getInstance(extName);

            // If the lookup fails, the map stays null and null is returned, so nothing is cached
            // for an unknown name.
            if ( qee != null ) {
                m_extensions = new HashMap<String, QueryEnvironmentExtensionInstance>();
            }


        } else if (m_extensions.containsKey(extName)) {

            // An instance for this extension already exists.
            result = m_extensions.get( extName );

        } else {

            // A name that was never resolved is looked up again on each call, because failures are
            // not stored in the map.
            qee = QueryEnvironmentExtension.getInstance( extName );

        }

	if ( result == null 
               && qee != null   ) {

            result = qee.newInstance( qr, this );

        }

        // The map is non-null here, because a result exists only when the map was found or created
        // above.
        if ( result != null ) {
            m_extensions.put( extName, result );
        }
        return result;

    }

    final public OutputSequence deserializeExtension( final String extensionNS ) {

	// Throws NullPointerException when no extension is registered under extensionNS.
	return getExtension( this, extensionNS ).deserialize( this );
    }


    public QueryEnvironment copy()
    {
      return(new QueryEnvironment(this));
    }

    public final Iterator<Map.Entry<QName, CharArrayReference>> getOptionValues()
    {
        return m_options.entrySet().iterator();
    }

    public final void verifyAccessRestrictions(QueryRuntime qr) throws TLException
    {
        m_inScopeModules.verifyAccessRestrictions(qr);
    }

    /**
     * Reset the environment to its initial state.
     */
    public final void clear()
    {

        // An unwind depth of -1 is passed to reset the namespace mappings to their initial level.
        m_inScopeNamespaces.unwind(this, -1);
        m_baseURI = null;
        
        // Compiled schemas go back to the built-in types only, and the recorded schema imports
        // are dropped.
        m_inScopeSchemas = BasicTypes.getInstance();
        m_schemaCompiler = null;
        m_schemaMap.clear();

        if (m_importedSchemaURIs != null)
            m_importedSchemaURIs.clear();
        m_extensions = null;
        // The queriable list is emptied before setupGenericQueriable(), whose assertion needs an
        // empty list. The default generic queriable is in use again afterwards.
        m_queriables.clear();
        setupGenericQueriable();
        m_usingDefaultGenericQueriable = true;

        if (m_regularExpressions != null)
            m_regularExpressions.clear();

        if (m_procedureDescriptors != null)
            m_procedureDescriptors.clear();

        if (m_inScopeModules != null)
            m_inScopeModules.clear();
    }

    //
    // Public accessors for this class:
    //
    @Override
    public final XQueryVersion getXQueryVersion()
    {
        return m_xqueryVersion;
    }

    public final void setXQueryVersion(final XQueryVersion qs_version)
    {
        m_xqueryVersion = qs_version;
    }

    /**
     * Gets the value of dynamic for the specified Queriable
     */
    public final boolean isQueriableDynamic(int id)
    {
        // A negative id counts as dynamic without touching the list. Ids at or above the count
        // throw IndexOutOfBoundsException.
        return (id < 0 || m_queriables.get(id).isDynamic());
    }

    public XQueryBufferAllocator getXQueryBufferAllocator()
    {
        return m_xqueryEngine.getBufferAllocator();
    }

    public final ExecutionContext getExecutionContext()
    {
        return m_executionContext;
    }

    public final QNameTable getQNameTable()
    {
        return m_qNameTable;
    }

    public final PrefixMapping getInScopeNamespaces()
    {
        return m_inScopeNamespaces;
    }

    @Override
    public final ValidationDocument getInScopeSchemas()
    {
        return m_inScopeSchemas;
    }

    public final InScopeModules getInScopeModules()
    {
        return(m_inScopeModules);
    }

    @Override
    public final CharArrayReference getBaseURI()
    {
        return m_baseURI;
    }
    
    public final void setBaseURI(final CharArrayReference baseURI)
    {
        assert(baseURI != null);
        m_baseURI = baseURI;
    }

    /**
     * Get the dependent Queriable with the specified ID.
     */
    public final QueriableReference getQueriable(int id)
    {
        return m_queriables.get(id);
    }

    /**
     * Get the reference to the Queriable with the specified URI.
     *
     * @return the reference for the queriable or <CODE>null</CODE> if the queriable is not in scope.
     */
    public final QueriableReference getQueriableReference(CharArrayReference uri)
    {
        QueriableReference qr = null;

        for (int x = 0, limit = m_queriables.size(); x < limit; x++) {
            final QueriableReference current = m_queriables.get(x);
            if (current.getURI().equals(uri)) {
                qr = current;
                break;
            }
        }

        return qr;
    }

    public final QueriableReference addQueriable(final CharArrayReference uri, final Queriable queriable, final boolean dynamic)
    {
        return addQueriable(uri, queriable, false, dynamic);
    }

    /**
     * Add a Queriable to the contained state.
     *
     * @param uri            the URI the Queriable is known by
     * @param replaceDefault <CODE>True</CODE> if the default generic queriable should be replaced.
     * @param dynamic        <CODE>True</CODE> if the module import is dynamic, otherwise <CODE>False</CODE>.
     * @return the reference to the added Queriable.
     * @see #clear()
     * @see #getQueriable(int)
     * @see #getQueriableCount()
     * @see #getQueriables()
     */
    public final QueriableReference addQueriable(final CharArrayReference uri, final Queriable queriable, boolean replaceDefault, final boolean dynamic)
    {
        // Remove this assert if we want to support it:
        assert (queriable != null);

        // The default generic queriable is replaced only while it is the sole entry. With other
        // queriables already added, replaceDefault has no effect and the new entry is appended.
        if (replaceDefault && m_usingDefaultGenericQueriable) {
            if (m_queriables.size() == 1) {
                m_queriables.clear();
                m_usingDefaultGenericQueriable = false;
            }
        }
        // The reference's id is the list position it takes, computed after the default generic
        // entry may have been dropped, so getQueriable(int) with that id finds it.
        final QueriableReference qr = new QueriableReference(this, m_queriables.size(), uri, queriable.getVersion(), queriable, dynamic);
        m_queriables.add(qr);

        return qr;
    }

    /**
     * Get an iterator over the registered queriable objects.
     *
     * @return an iterator over the registered queriable objects.
     */
    public final Iterator<QueriableReference> getQueriables()
    {
        return m_queriables.iterator();
    }
    
    public final int getQueriableCount()
    {
        return m_queriables.size();
    }

    /**
     * Retrieve the <CODE>FunctionDescriptor</CODE> associated with the specified <CODE>QName</CODE>
     * object.
     *
     * @param qr the query runtime.
     * @param fname a fully qualified name.
     * @param delay passed on to the function registry lookup.
     * @return a function descriptor or <CODE>null</CODE>.
     * @throws TLException
     */
    public FunctionDescriptor getFunctionDescriptor(final QueryRuntime qr, final QName fname, boolean delay) throws TLException
    {
        FunctionDescriptor fd = null;

        if (m_xqueryEngine != null) {
            // Lookup order: engine function registry, then extensions in map order, then
            // schema-type constructor functions, then in-scope modules. The first match wins.
            fd = m_xqueryEngine.getFunctionRegistry().getFunction(fname, delay);

            // Next try the extension functions:
            if (fd == null) {

                if (m_extensions != null) {
                   QueryEnvironmentExtensionInstance qeei = null;
		   // The loop stops at the first extension that supplies the function.
		   for ( Iterator extIter = m_extensions.values().iterator();
		               fd == null && extIter.hasNext();  ) {
                       qeei = (QueryEnvironmentExtensionInstance) extIter.next();
                       fd = qeei.getFunction( qr, fname );
		   }    

                }	
            }


            // Next check the type registry for constructor functions:
            if (fd == null) {

                final ItemType itype = ItemTypeFactory.lookupType(qr, fname);

                if (itype != null) {

                    final SchemaComponent schemaComponent = itype.getTypeComponent();

                    // The class id selects the behaviour: 3 reports a simple-type-required error,
                    // 4 builds a constructor. Any other id falls through to the module lookup.
                    // After the error is reported, fd stays null and the module lookup still runs.
                    if ( schemaComponent != null ) switch ( schemaComponent.getClassId() ) {
                        case 3: {
                            qr.error(TypeException.simpleTypeRequired(itype.toString()));
                            break;
                        }
                        case 4: {
                            fd = new ConstructorDescriptor(itype);
                            break;
                        }
                    }
                }
          }

        }

        // Module functions are checked last, even when no engine is set.
        if (fd == null) {
            fd = getInScopeModules().getFunction(fname);
        }

        return fd;
    }

    /**
     * Add a new <CODE>ProcedureDescriptor</CODE> to the state.
     *
     * @param pname the name of the procedure.
     * @return the object allocated.
     */
    public final ProcedureDescriptor addProcedureDescriptor(final QName pname) throws TLException 
    {
        assert (pname != null);

        if (m_procedureDescriptors == null)
            m_procedureDescriptors = new ArrayList<ProcedureDescriptor>();

        final StoredProcedure sp = (StoredProcedure)m_xqueryEngine.retrieveStoredQuery(pname.getLocalName());
        // A descriptor's id is its position in m_procedureDescriptors, and
        // getProcedureDescriptor(int) and getStoredProcedure(int) depend on that. Removing entries
        // would shift the ids.
        final ProcedureDescriptor pd = new ProcedureDescriptor(pname, sp, m_procedureDescriptors.size());
        m_procedureDescriptors.add(pd);

        return pd;
    }

    /**
     * Get the procedure descriptor associated with the specified name, adding one if none exists.
     */
    public final ProcedureDescriptor getProcedureDescriptor(QName name) throws TLException
    {
        ProcedureDescriptor retVal = null;

        if (m_procedureDescriptors != null) {
            for (ProcedureDescriptor entry : m_procedureDescriptors) {
                if (entry.getName().equals(name)) {
                    retVal = entry;
                    break;
                }
            }
        }

        if (retVal == null) {
            // A missing name is added rather than returned as null, so this lookup always grows
            // the list by one on a miss.
            retVal = addProcedureDescriptor(name);
        }

        return retVal;
    }

    /**
     * Retrieve a procedure descriptor using an identifier.
     */
    public final ProcedureDescriptor getProcedureDescriptor(int id)
    {
        // Throws NullPointerException if no descriptor was ever added, and
        // IndexOutOfBoundsException if the id is out of range.
        return m_procedureDescriptors.get(id);
    }

    /**
     * Retrieve the stored procedure specified by name.
     *
     * @param name the name associated with the procedure.
     * @return the stored procedure associated with the name.
     */
    public StoredProcedure getStoredProcedure(CharArrayReference name) throws TLException
    {
        return (StoredProcedure)m_xqueryEngine.retrieveStoredQuery(name);
    }

    public StoredProcedure getStoredProcedure(int id) throws TLException
    {
        ProcedureDescriptor pd = m_procedureDescriptors.get(id);
        return (StoredProcedure)m_xqueryEngine.retrieveStoredQuery(pd.getProcedureName());
    }

    /**
     * Store a new schema URI in the list of referenced schemas and include it in the schema compiler.
     *
     * @param qr    the query runtime.
     * @param uri   a non-<CODE>null</CODE> URI representing the namespace of a schema.
     * @param hints location hints where the schema may be located.
     */
    public CharArrayReference importSchema(final QueryRuntime qr, final CharArrayReference uri, final List<CharArrayReference> hints) throws TLException
    {
        assert (uri != null);
        
        final SchemaInfo si = new SchemaInfo(uri, hints);
        // Every import since the last clear() is recorded for render(), including duplicates.
        m_schemaMap.add(si);

        // The list and compiler are created together, so m_importedSchemaURIs is non-null whenever
        // m_schemaCompiler is set. getSchemaCompiler() keeps the same pairing.
        if (m_schemaCompiler == null) {

            m_importedSchemaURIs = new ArrayList<SchemaInfo>();
            m_schemaCompiler = new SchemaCompiler(qr);
            m_schemaCompiler.initialize(qr);

        }

        m_importedSchemaURIs.add(si);
        
        return m_schemaCompiler.include(qr, uri, hints);
    }

    public final Iterator<SchemaInfo> getSchemaURIs()
    {
        if (m_importedSchemaURIs != null)
            return m_importedSchemaURIs.iterator();

        return(NullIterator.getInstance());
    }

    public final void compileInScopeSchemas() throws TLException
    {
        if (m_schemaCompiler != null) {
            // Each extension receives the result of the previous one, starting from null, so the
            // order of the extension map decides the base types passed to compileAll.
            ValidationDocument in_compiling = null;

            if (m_extensions != null) {

                QueryEnvironmentExtensionInstance qeei = null;

                for (Iterator extIter = m_extensions.values().iterator();
                             extIter.hasNext();  ) {

                    qeei = (QueryEnvironmentExtensionInstance) extIter.next();
                    in_compiling = qeei.getBaseTypes( in_compiling );
                
                }
            }
            m_inScopeSchemas = m_schemaCompiler.compileAll(in_compiling);
        } else
            m_inScopeSchemas = BasicTypes.getInstance();
    }

    /**
     * Set query environment state values from a query runtime object.
     */
    public final void seed(final QueryRuntime qr)
    {
        assert (qr != null);

        // Add selected options:
        Iterator iter = XQueryOptions.iterator();
        // Only the option names listed by XQueryOptions are copied. Null values are skipped, so
        // they never replace an existing entry.
        while (iter.hasNext()) {
            final QName key = (QName) iter.next();
            final CharArrayReference value = qr.getOption(key);
            if (value != null) {
                m_options.put(key, value);
            }
        }
    }

    /**
     * Add the options in the query environment into the query context.
     */
    public final void populate(final QueryContext qc)
    {
        assert (qc != null);

        // Add selected options:
        Iterator iter = XQueryOptions.iterator();
        while (iter.hasNext()) {
            final QName key = (QName) iter.next();
            // Options already set on the context take precedence over this environment's values.
            if (qc.getOption(key) == null) {
                final CharArrayReference value = m_options.get(key);
                if (value != null) {
                    qc.setOption(key, value);
                }
            }
        }
    }

    /**
     * Retrieve a parser factory based on a specified MIME type from the XQuery engine.
     *
     * @param mime the MIME type associated with the intended target resource type.
     * @return the parser factory for the specified MIME type.
     */
    @Override
    public final ParserFactory getParserFactory(final CharArrayReference mime)
    {
        assert (mime != null);
        return m_xqueryEngine.getParserFactory(mime);
    }

    /**
     * Get an iterator describing all of the registered functions.
     *
     * @return an iterator over <CODE>FunctionDescriptor</CODE> object.
     */
    public final Iterator<FunctionDescriptor> getRegisteredFunctions()
    {
        return m_xqueryEngine.getFunctionRegistry().iterator();
    }

    public final OutputSequence getJavaDescriptorLoader(final QueryRuntime qr, final CharArrayReference nsUri)
    {
        return(m_xqueryEngine.getFunctionRegistry().getJavaDescriptorLoader(qr, nsUri));
    }

    public final XQueryEngine getXQueryEngine()
    {
        return m_xqueryEngine;
    }

    /**
     * Register a <CODE>RegularExpression</CODE> instance with the query environment.
     *
     * @param re a non-<CODE>null</CODE> regular expression instance.
     * @return the registry identifier associated with the registerd instance.
     */
    public final int register(RegularExpression re)
    {
        assert (re != null);
        if (m_regularExpressions == null) {
            m_regularExpressions = new ArrayList<RegularExpression>();
        }
        m_regularExpressions.add(re);
        // The id returned is the list index. For example, the third registration returns 2, and
        // retrieve(2) gets it back.
        return m_regularExpressions.size() - 1;
    }

    /**
     * Retrieve a registered <CODE>RegularExpression</CODE> instance.
     *
     * @param id the registry identifier associated with the registered instance.
     * @return the requested <CODE>RegularExpression</CODE> instance or <CODE>null</CODE>.
     */
    public final RegularExpression retrieve(int id)
    {
        // With no registrations this returns null. With some registrations, an out-of-range id
        // throws instead.
        return (m_regularExpressions != null) ? m_regularExpressions.get(id) : null;
    }

    /**
     * Get an iterator over the registered regular expressions.
     */
    public final Iterator<RegularExpression> regularExpressions()
    {
        if (m_regularExpressions != null) {
            return m_regularExpressions.iterator();
        }
        return NullIterator.getInstance();
    }

    /**
     * Import the specified module into the in-scope modules of this QueryEnvironment.
     *
     * @param module the module to import.
     */
    public final void importModule(final XQueryModule module) throws TLException
    {
        m_inScopeModules.importModule(module, m_qNameTable);
    }

    public final void setOption(final QName name, final CharArrayReference value)
    {
        // The value is stored as a copy, so later changes to the caller's buffer do not affect the
        // option. A null value is stored as a null entry, and render() then writes that entry with
        // null text.
        m_options.put(name, value != null ? value.copy(true) : null);
    }

    /**
     * Saves the state of the QueryEnvironment.
     *
     * @param os the sink for all data
     * @param depth the extrinsic depth of the data to be stored
     */
    public final void render(final OutputSequence os, int depth) throws TLException
    {
        final XSInteger tempInt = new XSInteger();
        // Names are interned in the output's table when it has one; otherwise a private table
        // keeps them consistent within this call.
        final QNameTable qnt = os.getNameTable() != null ? os.getNameTable() : new QNameTable();
        final QName name = qnt.get(null, NAME);
        final QName namespace = qnt.get(null, NAMESPACE);
        final QName environment = qnt.get(null, ENVIRONMENT);
        final QName baseURI = qnt.get(null, BASE_URI);
        final QName nameTable = qnt.get(null, NAME_TABLE);
        final QName index = qnt.get(null, INDEX);
        final QName uri = qnt.get(null, URI);
        final QName prefix = qnt.get(null, PREFIX);
        final QName option = qnt.get(null, OPTION);
        final QName module = qnt.get(null, MODULE);
        final QName schema = qnt.get(null, SCHEMA);
        final QName location = qnt.get(null, LOCATION);
        final QName url = qnt.get(null, URL);
        final QName dependency = qnt.get(null, DEPENDENCY);
        final QName dynamic = qnt.get(null, DYNAMIC);
        final QName regularExpression = qnt.get(null, REGULAR_EXPRESSION);
        final QName value = qnt.get(null, VALUE);
        final QName flags = qnt.get(null, FLAGS);
        final QName version = qnt.get(null, VERSION);

        // Render the environment node:
        int nodeId = 0;

        os.storeElement(++nodeId, null, environment, depth, null, false);

        if (m_baseURI != null) {
            os.storeAttribute(++nodeId, null, baseURI, m_baseURI, depth + 1, null, null, true);
        }

        // Render options:
        Iterator iter = getOptionValues();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            final QName key = (QName) entry.getKey();
            final CharArrayReference sentry = (CharArrayReference) entry.getValue();
            os.storeElement(++nodeId, null, option, depth + 1, null, false);
            os.storeAttribute(++nodeId, null, name, key.getClarkForm(), depth + 2, null, null, true);
            os.storeText(++nodeId, sentry, depth + 2, true);
        }

        // Render name table:
        os.storeElement(++nodeId, null, nameTable, depth + 1, null, false);

        // Names are rendered starting at index 1
        final int size = m_qNameTable.getSize();
        for (int i = 1; i <= size; i++ ) {
            final QName entry = m_qNameTable.get(i);
            tempInt.attachInteger( entry.getUniqueId());
            os.storeElement(++nodeId, null, name, depth + 2, null, false);
            os.storeAttribute(++nodeId, null, index, tempInt, depth + 3, null, null, true);
            os.storeText(++nodeId, entry.getClarkForm(), depth + 3, true);
        }

        // Render namespaces:
        Iterator iter1 = m_inScopeNamespaces.iterator();
        while (iter1.hasNext()) {
            final MappedNamespace entry = (MappedNamespace)iter1.next();
            // Only global, non-system mappings are written; built-in and local prefixes are left
            // out.
            if (entry.isGlobal() && !entry.isSystemMapped()) {
                os.storeElement(++nodeId, null, namespace, depth + 1, null, true);
                final CharArrayReference sentry = entry.getPrefix();
                // The prefix attribute is left out when the mapping has no prefix, for example a
                // default namespace.
                if (sentry != null)
                    os.storeAttribute(++nodeId, null, prefix, sentry, depth + 2, null, null, true);
                os.storeAttribute(++nodeId, null, uri, entry.getNamespaceURI(), depth + 2, null, null, true);
            }
        }

        // Render the schemas:
        for (SchemaInfo si : m_schemaMap) {

            final Iterator<CharArrayReference> hints = si.getHints();

            // The final flag is true only when there are no location hints, which appears to mark
            // the element as having no children.
            os.storeElement(++nodeId, null, schema, depth + 1, null, !hints.hasNext());
            os.storeAttribute(++nodeId, null, uri, si.getURI(), depth + 2, null, null, true);

            while (hints.hasNext()) {

                final CharArrayReference hint = hints.next();

                os.storeElement(++nodeId, null, location, depth + 2, null, true);
                os.storeAttribute(++nodeId, null, url, hint, depth + 3, null, null, true);

            }

        }

        if (m_extensions != null) {

            QueryEnvironmentExtensionInstance qeei = null;

            for (Iterator extIter = m_extensions.values().iterator();
                         extIter.hasNext();  ) {

                qeei = (QueryEnvironmentExtensionInstance) extIter.next();
                nodeId = qeei.serialize(os, depth, nodeId );
            
            }

        }
        
        // Render modules:
        Iterator iter4 = m_inScopeModules.iterator();
        while (iter4.hasNext()) {
            XQueryModule entry = (XQueryModule)iter4.next();
            // Only visible modules that were imported directly are written. Modules reached only
            // through other modules are left out.
            if (entry.isVisible() && m_inScopeModules.isImportedDirectly(entry.getTargetNamespace())) {
                // Only transient modules are rendered with their possible locations.
                if (entry.getTypeOfModule() != XQueryModule.Type.TRANSIENT_MODULE_TYPE) {
                    os.storeElement(++nodeId, null, module, depth + 1, null, true);
                    os.storeAttribute(++nodeId, null, uri, entry.getTargetNamespace(), depth + 2, null, null, true);
                } else {
                    Iterator locations = ((TransientModule)entry).getAllPossibleLocations().iterator();
                    if (!locations.hasNext()) {
                        os.storeElement(++nodeId, null, module, depth + 1, null, true);
                        os.storeAttribute(++nodeId, null, uri, entry.getTargetNamespace(), depth + 2, null, null, true);
                    } else {
                        os.storeElement(++nodeId, null, module, depth + 1, null, false);
                        os.storeAttribute(++nodeId, null, uri, entry.getTargetNamespace(), depth + 2, null, null, true);
                        while (locations.hasNext()) {
                            final CharArrayReference sentry = (CharArrayReference) locations.next();
                            os.storeElement(++nodeId, null, location, depth + 2, null, true);
                            os.storeAttribute(++nodeId, null, url, sentry, depth + 3, null, null, true);
                        }
                    }
                }
            }
        }

        // Render dependencies:
        for ( int m = 0; m < m_queriables.size(); m++ ) {
            QueriableReference current = m_queriables.get(m);
            os.storeElement(++nodeId, null, dependency, depth + 1, null, false);
            os.storeAttribute(++nodeId, null, uri, current.getURI(), depth + 2, null, null, true);
            os.storeAttribute(++nodeId, null, version, new CharString(Integer.toString(current.getQueriable().getVersion())), depth + 2,
                    null, null, true);
            os.storeAttribute(++nodeId, null, dynamic, new CharString(Boolean.toString(current.isDynamic())), depth + 2, null, null, true);
            current.getQueriable().saveState(os, depth + 2);
        }

        // Render regular expressions:
        for (Iterator iter2 = regularExpressions(); iter2.hasNext();) {
            RegularExpression re = (RegularExpression) iter2.next();
            os.storeElement(++nodeId, null, regularExpression, depth + 1, null, true);
            os.storeAttribute(++nodeId, null, value, re.getLiteralForm(), depth + 2, null, null, true);
            // Flags are written through RegExp.getFlags, so the value matches the flag form used
            // in regex literals.
            os.storeAttribute(++nodeId, null, flags, RegExp.getFlags(re.getFlags()), depth + 2, null, null, true);
        }

    }

    public final void setDeclaredModuleNamespace(CharArrayReference dmn)
    {
        m_moduleNamespace = dmn;
    }
    /**
     * Compile all child state components.
     */
    public final void compileAll(final QueryRuntime qr) throws TLException
    {
    	// Schemas are compiled before the extensions, and compileInScopeSchemas passes extension
    	// base types to the schema compiler first. compileExtensions() runs only the extension
    	// step.
    	compileInScopeSchemas();
        if (m_extensions != null) {

           QueryEnvironmentExtensionInstance qeei = null;


	   for ( Iterator extIter = m_extensions.values().iterator();
	               extIter.hasNext();  ) {
                qeei = (QueryEnvironmentExtensionInstance) extIter.next();
		qeei.compile();
           }
        }	
    }

    public final void compileExtensions() throws TLException
    {
        if (m_extensions != null) {

           QueryEnvironmentExtensionInstance qeei = null;


	   for ( Iterator extIter = m_extensions.values().iterator();
	               extIter.hasNext();  ) {
                qeei = (QueryEnvironmentExtensionInstance) extIter.next();
		qeei.compile();
           }
        }	
    }

    public final SchemaCompiler getSchemaCompiler(final QueryRuntime qr)
    {
        // The same lazy creation as in importSchema, so either entry point leaves the compiler and
        // the imported-URI list both initialized.
        if (m_schemaCompiler == null) {
            m_importedSchemaURIs = new ArrayList<SchemaInfo>();
            m_schemaCompiler = new SchemaCompiler(qr);
            m_schemaCompiler.initialize(qr);
        }

        return m_schemaCompiler;
    }

    /*************  PRIVATE METHODS ****************/

    /**
     * Set up the QueryEnvironment's Queriables registry with the generic virtual queriable as its
     * first entry.
     */
    private void setupGenericQueriable()
    {
        final Queriable gq = new GenericQueriable(CharArrayReference.NULL_REFERENCE);

        final QueriableReference qr = 
            new QueriableReference(this, QueryEnvironment.GENERIC_QUERIABLE, 
                                   CharArrayReference.NULL_REFERENCE, gq.getVersion(), gq, false);
        // The generic queriable must sit at index GENERIC_QUERIABLE (0), so it can only be added
        // to an empty list; clear() empties the list before calling this.
        assert (m_queriables.isEmpty()) : "QueryEnvironment::setupGenericQueriable(): virtual queriable not first.";
        m_queriables.add(qr);
    }

    public CharArrayReference getModuleNamespace()
    {
        return(m_moduleNamespace); 
    }
    
    public Iterator<SchemaInfo> getSchemas()
    {
        return(m_schemaMap.iterator()); 
    }

    //
    // Dependent imported schema:
    //
    public static final class SchemaInfo {

        private CharArrayReference m_uri;
        private List<CharArrayReference> m_hints;

        private SchemaInfo(CharArrayReference uri, List<CharArrayReference> hints) {

            assert (uri != null);
            m_uri = uri;
            // Hints may be null; getHints() then returns an empty iterator. The list is kept by
            // reference, so changes the caller makes later are visible here.
            m_hints = hints;

        }

        public final CharArrayReference getURI() {
            return m_uri;
        }

        public final Iterator<CharArrayReference> getHints() {

            final Iterator<CharArrayReference> result;

            if (m_hints != null) {
                result = m_hints.iterator();
            } else {
                result = NullIterator.getInstance();
            }

            return result;
        }

    }
    
}
