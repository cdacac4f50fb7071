/*
 * Represents an XQuery library module compiled from source: a compiler drives it through listener
 * callbacks that record its namespace and source, attach a query environment and static context,
 * load the generated backing class and register each function and variable the module declares.
 * Definitions are parsed against the shared static context, so argument and variable bindings made
 * there are visible to later parses. Definition callbacks read the query environment, the static
 * context and the backing instance, so the callbacks that set those must run first. It also writes
 * a description of itself as elements, and builds version checks that compare a recorded compile
 * time with the loaded module's.
 */
package com.drabenix.xquery.module.userdefined;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Filter;
import com.drabenix.util.FilterIterator;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.ExternalVariable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryArtifact;
import com.drabenix.xquery.XQueryMetaData;
import com.drabenix.xquery.XQueryModule;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.common.StandaloneQueryContext;
import com.drabenix.xquery.compile.ArgumentVariable;
import com.drabenix.xquery.compile.FunctionDefinition;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.prolog.VariableDefinition;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.UDMQueryProgram;
import com.drabenix.xquery.framework.PersistentClassLoader;
import com.drabenix.xquery.framework.Versioned;
import com.drabenix.xquery.language.LanguageParser;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.module.BuiltInModule;
import com.drabenix.xquery.module.XQueryModules;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Base class for all user-defined modules.
 */
public class UserDefinedModule extends BuiltInModule implements ModuleListener, CompiledModule, XQueryArtifact, XQueryMetaData
{
    /**
     * Starts uninitialized, with code visible and no static context of its own; the namespace can
     * be replaced later by beginModule.
     */
    public UserDefinedModule(CharArrayReference targetNamespace)
    {
        m_targetNamespace = targetNamespace;
        m_isCodeHidden = false;
        m_isInitialized = false;
        m_isLocalStaticContext = false;
    }

    /**
     * The target namespace doubles as the module's identity, the same value is() matches against.
     */
    public CharArrayReference getUniqueId()
    {
        return m_targetNamespace;
    }

    public XQueryMetaData getMetaData() throws TLException
    {
        return this;
    }

    /**
     * True only when a non-null id equals the target namespace and the kind equals "--module".
     */
    public boolean is(CharArrayReference uniqueId, CharArrayReference kind)
    {
        return uniqueId != null && uniqueId.equals(m_targetNamespace) && kind.equals("--module");
    }

    public SequenceType getReturnType()
    {
        return null;
    }

    /**
     * Delegates to the query environment, so this and the other environment-backed getters need
     * onQueryEnvironment to have run first, or they throw NullPointerException.
     */
    public ValidationDocument getInScopeSchemas()
    {
        return m_queryEnvironment.getInScopeSchemas();
    }

    public ExternalVariable[] getExternalVariables()
    {
        return null;
    }

    public CharArrayReference getXQuery()
    {
        return m_xqueryDefinition;
    }

    public QNameTable getNameTable()
    {
        return m_queryEnvironment.getNameTable();
    }

    /**
     * Wraps the in-scope module iterator so that only modules the filter accepts are returned.
     */
    public Iterator<XQueryModule> getModules(Filter<XQueryModule> filter) throws TLException
    {
        return new FilterIterator<XQueryModule>(m_queryEnvironment.getInScopeModules().iterator(), filter);
    }

    public Iterator<XQueryModule> getModules() throws TLException
    {
        return m_queryEnvironment.getInScopeModules().iterator();
    }

    /**
     * Passing a non-null static context here keeps onQueryEnvironment from creating a local one.
     */
    public void beginModule(CharArrayReference targetNamespace, CharArrayReference xqueryDefinition, StaticContext staticContext) throws TLException
    {
        m_targetNamespace   = targetNamespace;
        m_xqueryDefinition  = xqueryDefinition;
        m_staticContext     = staticContext;
    }

    /**
     * Tears down the static context only when onQueryEnvironment created it, so a context supplied
     * through beginModule stays in place.
     */
    public void endModule() throws TLException
    {
        m_isInitialized = true;

        if (m_isLocalStaticContext)
        {
            StaticContext.tearDown();
        }
    }

    /**
     * When no static context was supplied, a standalone one is created over this environment and
     * remembered as local so that endModule can tear it down.
     */
    public void onQueryEnvironment(QueryEnvironment queryEnvironment) throws TLException
    {
        m_queryEnvironment = queryEnvironment;

        if (m_staticContext == null)
        {
            StaticContext.create(new StandaloneQueryContext(), m_queryEnvironment);
            m_staticContext = StaticContext.getInstance();
            m_isLocalStaticContext = true;
        }
    }

    /**
     * Loads the generated class from its bytecode, hands the instance this module's environment
     * and registers it with the environment's queriables, so onQueryEnvironment must come first.
     */
    public void onGeneratedCode(CharArrayReference generatedClassName, byte[] generatedClassBytecode) throws TLException
    {
        m_instanceOfBackingGeneratedClass = (UDMQueryProgram)PersistentClassLoader.instantiate(generatedClassName, generatedClassBytecode);

        m_instanceOfBackingGeneratedClass.setQueryEnvironment(m_queryEnvironment);
        m_instanceOfBackingGeneratedClass.register(m_queryEnvironment.getQueriables());
    }

    /**
     * Binds each argument in the static context, parses the body against those bindings, then
     * registers a new function or adds an overload to an existing one with the same name.
     */
    public void onFunctionDefinition(CharArrayReference name, CharArrayReference description, CharArrayReference xquery, CharArrayReference classImplemenation, SequenceType returnType, SequenceType[] arguments, boolean hasForwardReferences) throws TLException
    {
        QNameTable nameTable = m_staticContext.getNameTable();

        List<ArgumentVariable> argumentVariables = new LinkedList<ArgumentVariable>();

        // Each argument is named by its type's alias and bound before parsing so references to it
        // in the body resolve.
        for (int i = 0; i < arguments.length; i++)
        {
            SequenceType type = arguments[i];
            QName qname       = nameTable.get(type.getAlias());

            ArgumentVariable argument = new ArgumentVariable(qname, type);
            argument.setLexicalValue(new XQueryExpression(type.getAlias()));
            argumentVariables.add(argument);

            m_staticContext.setBinding(argument);
        }

        LanguageParser parser = m_queryEnvironment.getXQueryVersion().newParser(m_staticContext);

        //  Remove the '{}' around the definition.
        CharArrayReference xb = xquery.getSubSequence(1, xquery.length() - 1);

        parser.initialize();
        Sequence body = (Sequence)parser.parse(xb);
        parser.destroy();

        QName fName       = nameTable.get(m_targetNamespace, name);
        // A function already registered under this name gets another overload instead of a second
        // registration.
        FunctionDefinition function = (FunctionDefinition)getFunction(name);

        if (function == null)
        {
            function = new UDMFunctionDefinition(this, fName, argumentVariables, body, returnType, this, 0);
            register(function);
        }
        else
        {
            // overload takes an array, so the list is copied across in order.
            int size = argumentVariables.size();
            ArgumentVariable v[] = new ArgumentVariable[size];

            for (int i = 0; i < size; i++)
            {
                v[i] = argumentVariables.get(i);
            }

            function.overload(returnType, v, body);
        }

        function.setName(null, fName);
        function.setDescription(description);
        function.setImplementation(classImplemenation.toString());
        // Needs onGeneratedCode to have run, or the backing instance is null here.
        function.setImplementor(m_instanceOfBackingGeneratedClass.getClass());
        function.setLexicalValue(arguments.length, xquery);
        function.markAsSimplified();

        // Forward references mark the overload with this arity as recursive.
        if (hasForwardReferences)
        {
            function.markAsRecursive(arguments.length);
        }
    }

    /**
     * Parses the variable body as given, with no braces removed, then registers it and binds it in
     * the static context so later parses can refer to it.
     */
    public void onVariableDefinition(CharArrayReference name, CharArrayReference description, CharArrayReference body, CharArrayReference classImplemenation, SequenceType type) throws TLException
    {
        // Only checked when assertions are enabled; otherwise a duplicate name is not rejected
        // here.
        assert(getVariable(name) == null) : "Variable should not already exist.";

        QName vName = m_staticContext.getNameTable().get(m_targetNamespace, name);

        LanguageParser parser = m_queryEnvironment.getXQueryVersion().newParser(m_staticContext);

        parser.initialize();
        Sequence sequence = (Sequence)parser.parse(body);
        parser.destroy();

        VariableDefinition variable = new VariableDefinition(this, vName, sequence, type, 0);

        variable.setName(null, vName);
        variable.setDescription(description);
        variable.setImplementation(classImplemenation.toString());
        variable.setImplementor(m_instanceOfBackingGeneratedClass.getClass());
        variable.setLexicalValue(0, body);
        variable.markAsSimplified();

        UDMVariable v = new UDMVariable(variable, sequence, this);

        register(v);

        m_staticContext.setBinding(v);
    }

    public Object getInstanceOfBackingGeneratedClass() throws TLException
    {
        return m_instanceOfBackingGeneratedClass;
    }

    //  INTERNAL METHODS ............................................................

    public CharArrayReference getXQueryDefinition()
    {
        return m_xqueryDefinition;
    }

    public void setLastCompiledTime(long lastCompiledTime)
    {
        m_lastCompiledTime = lastCompiledTime;
    }

    public long getLastCompiledTime()
    {
        return m_lastCompiledTime;
    }

    public boolean isInitialized()
    {
        return m_isInitialized;
    }

    /**
     * Writes a module element carrying version and namespace attributes, followed by an optional
     * definition, one importedModule per in-scope module and one schema per schema URI.
     */
    public void list(QueryRuntime runtime, OutputSequence output) throws TLException
    {
        assert(m_queryEnvironment != null) : "QueryEnvironment should be setup before we can list it.";

        QNameTable nameTable = runtime.getNameTable();
        QName m = nameTable.get(null, "module");
        QName d = nameTable.get(null, "definition");
        QName i = nameTable.get(null, "importedModule");
        QName s = nameTable.get(null, "schema");
        QName v = nameTable.get(null, "version");
        QName n = nameTable.get(null, "namespace");

        int level = 0;

        output.storeElement(level, null, m, 0, null, false);
        output.storeAttribute(level, null, v, new CharString("specification-version:1.0"), 1, null, null, true);
        output.storeAttribute(level, null, n, m_targetNamespace, 1, null, null, true);

        // The source is written only when present and not hidden.
        if (m_xqueryDefinition != null && !m_isCodeHidden)
        {
            output.storeElement(level, null, d, 1, null, false);
            output.storeText(level, m_xqueryDefinition, 2, true);
        }

        Iterator<XQueryModule> importedModules = m_queryEnvironment.getInScopeModules().iterator();

        while (importedModules.hasNext())
        {
            XQueryModule module = importedModules.next();

            output.storeElement(level, null, i, 1, null, false);
            output.storeText(level, module.getTargetNamespace(), 2, true);
        }

        Iterator<QueryEnvironment.SchemaInfo> schemas = m_queryEnvironment.getSchemas();

        while (schemas.hasNext())
        {
            CharArrayReference uri = schemas.next().getURI();

            output.storeElement(level, null, s, 1, null, false);
            output.storeText(level, uri, 2, true);
        }
    }

    public boolean isVisible()
    {
        return !m_isCodeHidden;
    }

    public XQueryModule.Type getTypeOfModule()
    {
        return XQueryModule.Type.USER_DEFINED_MODULE_TYPE;
    }

    /**
     * Set by onQueryEnvironment; null before that.
     */
    protected QueryEnvironment          m_queryEnvironment;
    protected UDMQueryProgram           m_instanceOfBackingGeneratedClass;
    /**
     * Only ever false in this class, and it is what isVisible() and list() test.
     */
    private boolean                     m_isCodeHidden;
    private CharArrayReference                    m_xqueryDefinition;

    private boolean                     m_isInitialized;
    private StaticContext               m_staticContext;
    /**
     * True only when onQueryEnvironment created the static context, which endModule then tears
     * down.
     */
    private boolean                     m_isLocalStaticContext;

    /**
     * Stays 0 until setLastCompiledTime is called; VersionCheck treats 0 as not compiled.
     */
    private long                        m_lastCompiledTime;

    public static final ClassInfo   CLASS                           = new ClassInfo(UserDefinedModule.class);
    /**
     * Describes the int, int, String overload of getVersionCheck, which returns Versioned.
     */
    public static final MethodInfo  GET_VERSION_CHECK               = new MethodInfo(CLASS, "getVersionCheck", new Class[] { int.class, int.class, String.class }, Versioned.class);

    /**
     * Rebuilds the 64-bit time from two halves; masking the low half stops sign extension, so high
     * 1 and low -1 give 0x1FFFFFFFF rather than -1.
     */
    public static Versioned getVersionCheck(int lastCompiledTimeHigh, int lastCompiledTimeLow, String targetNamespace)
    {
        return getVersionCheck((((long)lastCompiledTimeHigh) << 32) | (((long)lastCompiledTimeLow) & 0xFFFFFFFFL), targetNamespace);
    }

    public static Versioned getVersionCheck(long lastCompiledTime, String targetNamespace)
    {
        return new VersionCheck(lastCompiledTime, targetNamespace);
    }

    private static final class VersionCheck implements Versioned
    {
        VersionCheck(long lastCompiledTime, String targetNamespace)
        {
            m_lastCompileTime = lastCompiledTime;
            m_moduleNamespace = new CharString(targetNamespace);
        }

        /**
         * Passes only when the module is loaded, has a nonzero compile time, and was not compiled
         * after the recorded time: recorded 500 accepts 400, rejects 600 and rejects 0.
         */
        public final boolean verify(QueryEnvironment queryEnvironment)
        {
            ModuleListener module = (ModuleListener)XQueryModules.getModule(m_moduleNamespace);

            return module != null && module.getLastCompiledTime() != 0 && module.getLastCompiledTime() <= m_lastCompileTime;
        }

        private final long m_lastCompileTime;
        private final CharArrayReference m_moduleNamespace;
    }
}
