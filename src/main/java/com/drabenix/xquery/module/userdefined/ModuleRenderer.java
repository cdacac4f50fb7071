package com.drabenix.xquery.module.userdefined;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSLong;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.framework.DefaultSystemContext;

/**
 * This class provides an implementation of the ModuleListener 
 * interface which will render out the compiled module to an 
 * OutputSequence.
 * 
 */
public class ModuleRenderer implements ModuleListener
{
    /**
     * These local names become the element and attribute names of the rendered module document, so
     * changing one changes the persisted format.
     */
    public static final String FUNCTIONS = "functions";
    public static final String NAMESPACE = "namespace";
    public static final String CODE = "code";
    public static final String CLASS_NAME = "class-name";
    public static final String FUNCTION = "function";
    public static final String NAME = "name";
    public static final String IMPLEMENTATION = "implementation";
    public static final String IS_RECURSIVE = "is-recursive";
    public static final String EXPRESSION = "expression";
    public static final String DESCRIPTION = "description";
    public static final String ARGUMENTS = "arguments";
    public static final String RETURNS = "returns";
    public static final String ARGUMENT = "argument";
    public static final String TYPE = "type";
    public static final String VARIABLE = "variable";
    public static final String XQUERY_DEFINITION = "xquery-definition";
    public static final String VERSION = "version";
    public static final String LAST_COMPILED_TIME = "last-compiled";

    /**
     * Resolved once in the constructor so each render call reuses the same interned QName instead
     * of looking it up again.
     */
    private final QName m_functionsQName;
    private final QName m_namespaceQName;
    private final QName m_xqueryDefinitionQName;
    private final QName m_codeQName;
    private final QName m_classNameQName;
    private final QName m_functionQName;
    private final QName m_nameQName;
    private final QName m_implementationQName;
    private final QName m_isRecursiveQName;
    private final QName m_descriptionQName;
    private final QName m_expressionQName;
    private final QName m_argumentsQName;
    private final QName m_returnsQName;
    private final QName m_argumentQName;
    private final QName m_typeQName;
    private final QName m_variableQName;
    private final QName m_version;
    private final QName m_lastCompiledTime;

    
    /**
     * Declared on the root element so schema-typed QNames in the Clark-form type strings have a
     * bound prefix.
     */
    public static final CharString XML_SCHEMA_URI = new CharString( "http://www.w3.org/2001/XMLSchema" );
    public static final CharString XML_SCHEMA_PREFIX = new CharString( "xs" );
    
    
    private OutputSequence m_outputSequence;
    /**
     * Running node counter shared by every store call; each node takes the next value, so
     * callbacks must run in document order on a single thread.
     */
    private int m_nodeID;
    /**
     * Scratch buffer reused for type strings; it is cleared after each use so text does not carry
     * over between attributes.
     */
    private UnsyncStringBuffer m_stringBuffer;
    
    /**
     * Constructor.  
     */
    public ModuleRenderer( OutputSequence outputSequence, QNameTable qNameTable )
    {
        m_outputSequence = outputSequence;
        m_nodeID = 0;
        m_stringBuffer = new UnsyncStringBuffer();
        
        // All names are in no namespace, since a null URI is passed.
        m_functionsQName = qNameTable.get(null, FUNCTIONS );
        m_namespaceQName = qNameTable.get(null, NAMESPACE );
        m_xqueryDefinitionQName = qNameTable.get( null, XQUERY_DEFINITION );
        m_codeQName = qNameTable.get( null, CODE );
        m_classNameQName = qNameTable.get( null, CLASS_NAME );
        m_functionQName = qNameTable.get( null, FUNCTION );
        m_nameQName = qNameTable.get( null, NAME );
        m_implementationQName = qNameTable.get( null, IMPLEMENTATION );
        m_isRecursiveQName = qNameTable.get( null, IS_RECURSIVE );
        m_descriptionQName = qNameTable.get( null, DESCRIPTION );
        m_expressionQName = qNameTable.get( null, EXPRESSION );
        m_argumentsQName = qNameTable.get( null, ARGUMENTS );
        m_returnsQName = qNameTable.get( null, RETURNS );
        m_argumentQName = qNameTable.get( null, ARGUMENT );
        m_typeQName = qNameTable.get( null, TYPE );
        m_variableQName = qNameTable.get( null, VARIABLE );
        m_version = qNameTable.get( null, VERSION );
        m_lastCompiledTime = qNameTable.get( null, LAST_COMPILED_TIME );
    }

       
    /**
     * Callback run at the beginning (before onFunctionDefinition) of a module
     *
     *
     * @param namespace CharArrayReference
     * @param xqueryDefinition CharArrayReference
     * @param context
     * @throws TLException
     */
    public void beginModule( CharArrayReference namespace, CharArrayReference xqueryDefinition, StaticContext context )
                                        throws TLException
    {
        //create a top level element to group all of the functions and code.
        m_outputSequence.storeElement( ++m_nodeID, null, m_functionsQName, 0, null, false );
        
        //store the namespace attribute
        m_outputSequence.storeAttribute( ++m_nodeID, null, m_namespaceQName, namespace, 1, null, null, true );

        //store the namespace declaration for schema-type qnames
        m_outputSequence.storeNamespace( ++m_nodeID, XML_SCHEMA_PREFIX, XML_SCHEMA_URI, 1, null, true );

        //store the xquery definition
        m_outputSequence.storeElement( ++m_nodeID, null, m_xqueryDefinitionQName, 1, null, false );
        // Depth numbers give nesting: 0 is the root functions element, 1 its children, 2 their
        // content, and so on.
        m_outputSequence.storeText( ++m_nodeID, xqueryDefinition, 2, true );
    }

    
    /**
     * Marks the output finished; callbacks that arrive after this still write to a sequence
     * already flagged complete.
     */
    public void endModule() throws TLException
    {
        m_outputSequence.setComplete();
    }

    
    /**
     * Notify listener of global QueryEnvironment associated with this static
     * context (and thus this module).
     *
     *
     * @param environment QueryEnvironment
     * @throws TLException
     */
    public void onQueryEnvironment( QueryEnvironment environment ) throws TLException
    {
        // The environment renders itself at depth 1, as a direct child of the root, and does not
        // use this class's node counter.
        environment.render( m_outputSequence, 1 );
    }
    
    
    /**
     * Callback used to notify the listeners of the bytes that make up the generated 
     * class for this module.
     *
     * @param className CharArrayReference
     * @param bytes byte[]
     * @throws TLException
     */
    public void onGeneratedCode( CharArrayReference className, byte[] bytes ) 
                                throws TLException
    {
                                		
        //store the code element with the passed code
        m_outputSequence.storeElement( ++m_nodeID, null, m_codeQName, 1, null, false );
        
        //store the name attribute
        m_outputSequence.storeAttribute( ++m_nodeID, null, m_classNameQName, className, 2, null, null, true );
        
        //store the bytes of the code
        m_outputSequence.storeBinary( ++m_nodeID, null, bytes, 0, bytes.length, 2, true );
    }

    
    /**
     * Callback used to notify the listeners of a function definition in order
     * to populate a descriptor for the module.
     * 
     * @param name fully-qualified name CharArrayReference
     * @param description javadoc description CharArrayReference
     * @param expression evaluatable XQuery expression
     * @param implementation possibly null fully-qualified java class name
     * @param returnType SequenceType for the return value (cannot be null)
     * @param argumentTypes the types of the arguments (cannot be null)
     * @param isRecursive Indicates if the function might be recursive
     * @throws TLException
     */
    public void onFunctionDefinition( 
            CharArrayReference name,
            CharArrayReference description,
            CharArrayReference expression,
            CharArrayReference implementation,
            SequenceType       returnType,
            SequenceType[]     argumentTypes, 
            boolean            isRecursive ) throws TLException
    {

        //store the function element
        m_outputSequence.storeElement( ++m_nodeID, null, m_functionQName, 1, null, false );
        
            //store the name attribute
            m_outputSequence.storeAttribute( ++m_nodeID, null, m_nameQName, name, 2, null, null, true );
            //store the implementation attribute
            m_outputSequence.storeAttribute( ++m_nodeID, null, m_implementationQName, implementation, 2, null, null, true );
            //store the isRecursive attribute
            m_outputSequence.storeAttribute( ++m_nodeID, null, m_isRecursiveQName, XSBoolean.getBoolean( isRecursive ), 2, null, null, true );
            
            //store the description
            m_outputSequence.storeElement( ++m_nodeID, null, m_descriptionQName, 2, null, false );
                // A null description still produces an empty description element, so readers can
                // rely on the element always being present.
                if( description != null )
                    m_outputSequence.storeText( ++m_nodeID, description, 3, true );
                    
            //store the expression
            m_outputSequence.storeElement( ++m_nodeID, null, m_expressionQName, 2, null, false );
                // Unlike description, expression is written without a null check, so callers must
                // supply it.
                m_outputSequence.storeText( ++m_nodeID, expression, 3, true );
            
            //store the argument types
            m_outputSequence.storeElement( ++m_nodeID, null, m_argumentsQName, 2, null, false );
                // The return type goes into the arguments element's returns attribute rather than
                // a separate element.
                returnType.toStringClarkForm( DefaultSystemContext.getInstance(), m_stringBuffer );
                m_outputSequence.storeAttribute( ++m_nodeID, null, m_returnsQName, m_stringBuffer, 3, null, null, true );
                // Clearing here keeps the return type text out of the first argument's type
                // string.
                m_stringBuffer.clear();
                
                // Each argument is rendered at depth 3 inside arguments, with name and type
                // attributes at depth 4.
                for( int index = 0; index < argumentTypes.length; ++index )
                {
                    // EMPTY entries are skipped, so the number of argument elements can be smaller
                    // than argumentTypes.length.
                    if( argumentTypes[ index ] != SequenceType.EMPTY )
                    {
                        CharArrayReference alias = argumentTypes[ index ].getAlias();
                        // An argument with no alias is still given a name attribute, using the
                        // null reference value.
                        if( alias == null ) alias = CharString.NULL_REFERENCE;
                        
                        // Arguments are closed immediately (last flag true) because they only
                        // carry attributes.
                        m_outputSequence.storeElement( ++m_nodeID, null, m_argumentQName, 3, null, true );
                            m_outputSequence.storeAttribute( ++m_nodeID, null, m_nameQName, alias, 4, null, null, true );
                            argumentTypes[ index ].toStringClarkForm( DefaultSystemContext.getInstance(), m_stringBuffer );
                            m_outputSequence.storeAttribute( ++m_nodeID, null, m_typeQName, m_stringBuffer, 4, null, null, true );
                            m_stringBuffer.clear();
                    }
                }
    }

    
    /**
     * Callback used to notify the listeners of a variable definition in order
     * to populate a descriptor for the module.
     *
     * @param name fully-qualified variable name CharArrayReference
     * @param description javadoc description CharArrayReference
     * @param expression evaluatable XQuery expression
     * @param implementation fully-qualified java class name which
     * implements the XQuery expression
     * @param valueType sequence type (cannot be null)
     * @throws TLException
     */
    public void onVariableDefinition( 
            CharArrayReference name,
            CharArrayReference description,
            CharArrayReference expression,
            CharArrayReference implementation,
            SequenceType       valueType   ) throws TLException
    {
        //store the variable element
        m_outputSequence.storeElement( ++m_nodeID, null, m_variableQName, 1, null, false );
        
            //store the name attribute
            m_outputSequence.storeAttribute( ++m_nodeID, null, m_nameQName, name, 2, null, null, true );
            
            //store the type attribute
            valueType.toStringClarkForm( DefaultSystemContext.getInstance(), m_stringBuffer );
            // For variables the type sits directly on the variable element at depth 2, unlike
            // functions, which nest their types under arguments.
            m_outputSequence.storeAttribute( ++m_nodeID, null, m_typeQName, m_stringBuffer, 2, null, null, true );
            // Cleared so the next type string starts from an empty buffer.
            m_stringBuffer.clear();
            
            //store the implementation attribute
            m_outputSequence.storeAttribute( ++m_nodeID, null, m_implementationQName, implementation, 2, null, null, true );
            
            //store the description
            m_outputSequence.storeElement( ++m_nodeID, null, m_descriptionQName, 2, null, false );
            // Description is written with no null check here, unlike in onFunctionDefinition.
            m_outputSequence.storeText( ++m_nodeID, description, 3, true );
                    
            //store the expression
            m_outputSequence.storeElement( ++m_nodeID, null, m_expressionQName, 2, null, false );
            m_outputSequence.storeText( ++m_nodeID, expression, 3, true );
    }

    
    
    /**
     * Callback used to notify the listeners of the last compiled time.
     *
     * @param time long
     * @throws TLException
     */
    public void setLastCompiledTime( long time ) throws TLException
    {
        // The time is wrapped as an xs:long value so the attribute is stored with that typed value
        // rather than as plain text.
        XSLong t = new XSLong();
        t.attach( time );
        //store the version element
        m_outputSequence.storeElement( ++m_nodeID, null, m_version, 1, null, true );
        m_outputSequence.storeAttribute( ++m_nodeID, null, m_lastCompiledTime, t, 2, null, null, true );
    }
    
    /**
     * Not used in this implementation.
     * 
     * @return long
     */
    public long getLastCompiledTime()
    {
        // The renderer only writes; it keeps no compile time to report.
        return 0;
    }
}
