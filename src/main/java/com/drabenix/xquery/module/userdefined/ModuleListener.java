package com.drabenix.xquery.module.userdefined;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.SequenceType;

/**
 * Notification interface invoked by the compiler upon completion of compilation.
 * 
 */
public interface ModuleListener {

    /**
     * Notifies the ModuleListener to start processing the module.
     * 
     * @param namespace the CharArrayReference containing the namespace for the module
     * @param moduleDefinition the CharArrayReference containing the module definition
     * @param staticContext the StaticContext that contains the static decoration for
     * compiling the module
     * @throws TLException
     */
    void beginModule(CharArrayReference namespace, CharArrayReference moduleDefinition, StaticContext staticContext) throws TLException;

    /**
     * Notifies the ModuleListener to end processing the module.
     * 
     * @throws TLException
     */
    void endModule() throws TLException;

    /**
     * Notifies the ModuleListener of the current QueryEnvironment on beginning
     * of compilation.
     * 
     * @param queryEnvironment the QueryEnvironment
     * @throws TLException
     */
    void onQueryEnvironment(QueryEnvironment queryEnvironment) throws TLException;

    /**
     * Notifies the ModuleListener of the generated Java bytecode for the module.
     * 
     * @param uniqueId the CharArrayReference containing the local unique id of the generated code
     * @param bytecode the bytecode
     * @throws TLException
     */
    void onGeneratedCode(CharArrayReference uniqueId, byte[] bytecode) throws TLException;

    /**
     * Notifies the ModuleListener that a user defined function has been defined.
     * 
     * @param name the local name of the function
     * @param description the description of the function
     * @param lexicalForm the lexical form of the function declaration
     * @param implementation the CharArrayReference naming the class that implements the function
     * @param returnType the return type of the function
     * @param signature the array of sequence types representing the input arguments
     * @param recursive true if the function is recursive, false otherwise
     * @throws TLException
     */
    void onFunctionDefinition(CharArrayReference name, CharArrayReference description, CharArrayReference lexicalForm, CharArrayReference implementation, SequenceType returnType, SequenceType[] signature, boolean recursive)
            throws TLException;

    /**
     * Notifies the ModuleListener that a global variable has been defined.
     * 
     * @param name the local name of the variable
     * @param description the description of the variable
     * @param lexicalForm the lexical form used in the definition
     * @param implementation the CharArrayReference naming the class that implements the variable
     * @param explicitType the declared type of the variable
     * @throws TLException
     */
    void onVariableDefinition(CharArrayReference name, CharArrayReference description, CharArrayReference lexicalForm, CharArrayReference implementation, SequenceType explicitType) throws TLException;

    /**
     * Notifies the ModuleListener of the last compilation time of the query.
     * The time is set to the local clock of the target system
     * as precise as possible (i.e. System.currentTimeMillis())
     *
     * @param lastCompiledTime
     * @throws TLException
     */
    void setLastCompiledTime(long lastCompiledTime) throws TLException;

    /**
     * Returns the last compilation time of the query.
     * The time is set to the local clock of the target system
     * as precise as possible (i.e. System.currentTimeMillis())
     *
     * @return long
     */
    long getLastCompiledTime();

}
