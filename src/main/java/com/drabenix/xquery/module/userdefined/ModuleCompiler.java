package com.drabenix.xquery.module.userdefined;

import com.drabenix.error.TLException;
import com.drabenix.error.xq.CompilationErrorsException;
import com.drabenix.error.xq.IllegalModuleVariableException;
import com.drabenix.error.xq.InvalidModuleDefinitionException;
import com.drabenix.error.xq.NonDeterministicVariableException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.BasicTypes;
import com.drabenix.xml.parser.PrefixMapping;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryVersion;
import com.drabenix.xquery.codegen.UDMClassInstance;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.common.StandaloneQueryContext;
import com.drabenix.xquery.compile.ExternalVariableExpression;
import com.drabenix.xquery.compile.FunctionDefinition;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.prolog.GlobalVariable;
import com.drabenix.xquery.compile.prolog.PrologVariable;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.io.XQueryAutoDetectionStream;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.language.XQueryParser;
import com.drabenix.xquery.plan.UDFExecutionPlan;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Compiles XQuery library modules to Java bytecode.
 */
public class ModuleCompiler {
    private StaticContext m_staticContext;

    private QueryEnvironment m_queryEnvironment;

    private FunctionDefinition[] m_variableFunctionDefinitionList;

    private UDFExecutionPlan[][] m_functionExecutionPlans;

    private UDFExecutionPlan[][] m_variableExecutionPlans;

    private byte[] m_bytecode;

    private CharArrayReference m_uniqueId;

    private CharArrayReference m_xqueryModuleDefinition;

    private boolean m_checkForDuplicates;

    private QueryRuntime m_parentRuntime;

    /** The module's own location: the base URI of its relative imports (null if unknown). */
    private CharArrayReference m_baseURI;

    /**
     * Initializes the ModuleCompiler object.
     *
     * @param parentRuntime the current QueryRuntime
     * @param checkForDuplicates true if we check for duplicate function/var declarations, false if we do not
     */
    public void initialize(QueryRuntime parentRuntime, boolean checkForDuplicates) {
        m_parentRuntime = parentRuntime;
        // Keeps the parent runtime so compile errors and warnings can be logged; the other
        // overload leaves it null, which silences them.
        initialize(parentRuntime.getXQueryVersion(), parentRuntime.getXQueryEngine(), checkForDuplicates);
    }

    /**
     * Initializes the ModuleCompiler object.
     *
     * @param xqueryVersion the xquery version to support when compiling the library module
     * @param xqueryEngine the XQueryEngine to use
     * @param checkForDuplicates true if we check for duplicate function/var declarations, false if we do not
     */
    public void initialize(XQueryVersion xqueryVersion, XQueryEngine xqueryEngine, boolean checkForDuplicates) {
        m_queryEnvironment = new QueryEnvironment(xqueryVersion, xqueryEngine, null, xqueryEngine.getExecutionContext(),
                                                  new QNameTable(), new PrefixMapping(), BasicTypes.getInstance());
        m_uniqueId = m_queryEnvironment.getXQueryEngine().getUniqueId();
        m_checkForDuplicates = checkForDuplicates;
    }

    /**
     * Compiles the XQuery module from the bytes contained in inputStream.
     *
     * @param inputStream the InputStream to read and compile
     * @param listener the ModuleListener to be notified of various events during compilation.
     * @throws TLException
     */
    public void compile(InputStream inputStream, ModuleListener listener) throws TLException {
        try {
            compile(XQueryAutoDetectionStream.autoDetect(inputStream), listener);
        }
        catch(IOException ie) {
            throw new TLException(ie);
        }
    }

    /**
     * Compiles the XQuery module from the characters contained in reader.
     * 
     * @param reader the Reader to read and compile 
     * @param listener the ModuleListener to be notified of various events during compilation.
     * @throws TLException
     */
    public void compile(Reader reader, ModuleListener listener) throws TLException {
        m_xqueryModuleDefinition = readFromReader(reader);
        compile(m_xqueryModuleDefinition, listener);
    }

    /**
     * Compiles the XQuery module from the contents of moduleDefinition.
     * 
     * @param moduleDefinition the CharArrayRerference containing the XQuery module to be compiled
     * @param listener the ModuleListener to be notified of various events during compilation.
     * @throws TLException
     */
    public void compile(CharArrayReference moduleDefinition, ModuleListener listener) throws TLException {
        m_xqueryModuleDefinition = moduleDefinition;
        // The static context is thread-bound; tearDown in finally clears it even when compilation
        // fails.
        StaticContext.create(new StandaloneQueryContext(m_baseURI), m_queryEnvironment);

        try {
            m_staticContext = StaticContext.getInstance();
            processModuleRepresentation(m_xqueryModuleDefinition, listener);
        }
        finally {
            StaticContext.tearDown();
        }
    }

    public void setBaseURI(CharArrayReference baseURI) {
        m_baseURI = baseURI;
    }

    /**
     * Returns the QueryEnvironment object used for compiling the module.
     * 
     * @return the current QueryEnvironment object
     */
    public QueryEnvironment getQueryEnvironment() {
        return m_queryEnvironment;
    }

    /**
     * Processes the XQuery library module definition.
     *
     * @param queryText the XQuery string containing the module
     * @param listener the ModuleListener to be notified of various events during compilation.
     * @throws TLException
     */
    private void processModuleRepresentation(CharArrayReference queryText, ModuleListener listener) throws TLException {
        XQueryParser parser = new XQueryParser(m_staticContext);
        //   Parse the module definition
        parser.initialize();
        parser.markAsModuleParser(m_checkForDuplicates);
        parser.parse(queryText);
        parser.destroy();
        // A text without a module namespace is not a library module and is rejected with its full
        // text.
        if (m_queryEnvironment.getModuleNamespace() == null) {
            InvalidModuleDefinitionException ime = new InvalidModuleDefinitionException();
            ime.setArguments(queryText.toString());
            throw ime;
        }

        //   Do error checking for compilation
        m_staticContext.compileInScopeSchemas();
        m_staticContext.getQueryEnvironment().compileExtensions();

        // Order matters: variables must be resolved before compiling, compiling before decoration
        // is marked complete, and plans before bytecode.
        prepareVariablesAndFunctions();
        compileAllFunctionsAndVariables();
        setDecorationComplete();

        generateExecutionPlans();
        generateBytecode();
        notifyListener(listener);
    }

    /**
     * Prepares all global variables and functions.
     *
     * @throws TLException
     */
    private void prepareVariablesAndFunctions() throws TLException {
        Iterator it = StaticContext.getInstance().getGlobals();
        List list = new ArrayList();

        if (it.hasNext()) {
            for (; it.hasNext();) {
                PrologVariable var = (PrologVariable)it.next();
                // External variables are rejected in library modules because nothing could supply
                // their values.
                if (var.isExternal()) {
                    IllegalModuleVariableException ive = new IllegalModuleVariableException();
                    ive.setArguments(((ExternalVariableExpression)var).getUnresolvedName().toString());
                    throw ive;
                }
                var.resolveAndBind();
                list.add(((GlobalVariable)var).getBackingDefinition());
            }

            m_variableFunctionDefinitionList = new FunctionDefinition[list.size()];
            list.toArray(m_variableFunctionDefinitionList);
        }
        else {
            m_variableFunctionDefinitionList = new FunctionDefinition[0];
        }
    }

    /**
     * Compiles all global variables and declared functions.
     *
     * @throws TLException
     */
    private void compileAllFunctionsAndVariables() throws TLException {
        for (int i = 0; i < m_variableFunctionDefinitionList.length; i++) {
            try {
                // Errors are logged and compilation goes on, so one pass reports every faulty
                // definition; the error count check below then fails the module.
                m_variableFunctionDefinitionList[i].compile();
            }
            catch (TLException exception) {
                if (m_parentRuntime != null) {
                    m_parentRuntime.log(8, exception);
                }
            }
        }

        for (Iterator it = m_staticContext.getFunctionDefinitions(); it.hasNext();) {
            try {
                ((FunctionDefinition)it.next()).compile();
            }
            catch (TLException exception) {
                if (m_parentRuntime != null) {
                    m_parentRuntime.log(8, exception);
                }
            }
        }

        if (m_staticContext.getErrorCount() != 0) {
            // Thrown when any definition had errors, after all of them were attempted.
            throw new CompilationErrorsException(m_queryEnvironment.getModuleNamespace().toString());
        }
    }

    /**
     * Sets the decoration to complete on all global variables and declared
     * functions.
     */
    private void setDecorationComplete() {
        for (int i = 0; i < m_variableFunctionDefinitionList.length; i++) {
            m_variableFunctionDefinitionList[i].decorationComplete();
        }

        for (Iterator it = m_staticContext.getFunctionDefinitions(); it.hasNext();) {
            ((FunctionDefinition)it.next()).decorationComplete();
        }
    }

    /**
     * Generates query execution plans for all functions/variables defined.
     *
     * @throws TLException
     */
    private void generateExecutionPlans() throws TLException {
        m_variableExecutionPlans = new UDFExecutionPlan[m_variableFunctionDefinitionList.length][];
        for (int i = 0; i < m_variableFunctionDefinitionList.length; i++) {
            FunctionDefinition function = m_variableFunctionDefinitionList[i];
            m_variableExecutionPlans[i] = function.getExecutionPlans(m_staticContext, m_uniqueId);
        }

        Iterator it = m_staticContext.getFunctionDefinitions();
        int i = 0;
        // Sized from the function count, which must match the number of items the iterator yields.
        UDFExecutionPlan[][] list = new UDFExecutionPlan[m_staticContext.getFunctionDefinitionCount()][];
        while (it.hasNext()) {
            FunctionDefinition function = (FunctionDefinition)it.next();
            list[i++] = function.getExecutionPlans(m_staticContext, m_uniqueId);
        }
        m_functionExecutionPlans = list;
    }

    /**
     * Generates Java bytecode for all query plans.
     *
     * @throws TLException
     */
    private void generateBytecode() throws TLException {
        // Variable plans come first and function plans after them; generated code relies on this
        // index order.
        UDFExecutionPlan[][] allPlans = new UDFExecutionPlan[m_variableExecutionPlans.length +
                                                             m_functionExecutionPlans.length][];
        System.arraycopy(m_variableExecutionPlans, 0, allPlans, 0, m_variableExecutionPlans.length);
        System.arraycopy(m_functionExecutionPlans, 0, allPlans, m_variableExecutionPlans.length,
                         m_functionExecutionPlans.length);
        UDMClassInstance udm = new UDMClassInstance(m_uniqueId, allPlans);
        m_bytecode = udm.generate();
    }

    /**
     * Notifies the listener of all bits necessary to cache the compilation
     * results.
     *
     * @param listener the ModuleListener to be notified
     * @throws TLException
     */
    private void notifyListener(ModuleListener listener) throws TLException {
        listener.beginModule(m_queryEnvironment.getModuleNamespace(), m_xqueryModuleDefinition, m_staticContext);
        listener.onQueryEnvironment(m_queryEnvironment);
        listener.onGeneratedCode(m_uniqueId, m_bytecode);

        //---------------------------------------------------------------------------------
        //   Walk functions and global variables and report each one to the listener
        //

        for (Iterator fIt = m_staticContext.getFunctionDefinitions(); fIt.hasNext();) {
            FunctionDefinition function = (FunctionDefinition)fIt.next();
            SequenceType[][] signatures = function.getSignatures();

            for (int i = 0; i < signatures.length; i++) {

                listener.onFunctionDefinition(function.getName().getLocalName(), function.getDescription(),
                                              function.getLexicalValue(signatures[i].length), 
                                              new CharString(function.getImplementation()),
                                              function.getReturnType(signatures[i]), 
                                              signatures[i], 
                                              function.isRecursive(signatures[i].length));
            }
        }

        for (Iterator vIt = m_staticContext.getGlobals(); vIt.hasNext();) {
            GlobalVariable var = (GlobalVariable)vIt.next();
            QName name = var.getName();
            int i;
            // find the backing definition of this variable
            for (i = 0; i < m_variableFunctionDefinitionList.length; i++) {
                if (m_variableFunctionDefinitionList[i].getName().equals(name)) {
                    break;
                }
            }

            XQueryExpression lexicalValue = var.getBoundSequence().getLexicalValue();

            // warn about non-deterministic initializers
            if (!m_variableFunctionDefinitionList[i].isDeterministic()) {
                NonDeterministicVariableException ne = new NonDeterministicVariableException();
                ne.setArguments(lexicalValue.toString(), name.getLocalName().toString());
                if (m_parentRuntime != null) {
                    m_parentRuntime.warning(ne);
                }
            }

            listener.onVariableDefinition(name.getLocalName(), 
                                          lexicalValue, 
                                          lexicalValue, 
                                          new CharString(m_variableFunctionDefinitionList[i].getImplementation()),
                                          var.getExplicitType());
        }

        listener.setLastCompiledTime(System.currentTimeMillis());
        listener.endModule();
        //---------------------------------------------------------------------------------
    }

    /**
     * Reads the contents of the Reader into a CharArrayReference object.
     *
     * @param reader the Reader to be read into the CharArrayReference object
     * @return the CharArrayReference into which the contents of reader were
     * placed.
     * @throws TLException
     */
    private static CharArrayReference readFromReader(Reader reader) throws TLException {
        UnsyncStringBuffer buffer = new UnsyncStringBuffer();

        // Reads in 512-character chunks until end of stream; an empty reader yields an empty
        // buffer.
        char contents[] = new char[512];
        try {
            int len;
            while ((len = reader.read(contents)) != -1) {
                buffer.write(contents, 0, len);
            }
            buffer.flush();
            buffer.close();
        }
        catch (IOException e) {
            throw new TLException(e);
        }

        return buffer;
    }
}
