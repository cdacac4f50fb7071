package com.drabenix.xquery;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.ExecutionStack;
import com.drabenix.util.xml.OptionSource;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.io.InputSource;

import java.io.IOException;
import java.util.Iterator;

/**
 * This interface represents the XQuery virtual context
 *
 */
public interface QueryContext extends OptionSource {

	// dynamic context

	/**
	 * Gets the base URI. 
	 * 
	 * @return The query base URI
	 * @throws TLException
	 */
	public CharArrayReference getBaseURI() throws TLException;

	// logging

	/**
	 * Logs a message at the specified level
	 * @param level The logging level
	 * @param message The message to log
	 * @return true if successful
	 */
	public boolean log(int level, String message);

	/**
	 * Logs a message at the specified level
	 * @param level The logging level
	 * @param message The message to log
	 * @return true if successful
	 */
	public boolean log(int level, CharArrayReference message);

	/**
	 * Logs a message at the specified level
	 * @param level The logging level
	 * @param message The message to log
	 * @return true if successful
	 */
	public boolean log(int level, TLMessageEnabled message);

	/**
	 * Gets an iterator for the external variables
	 * @return An iterator for external variables
	 */
	public Iterator<ExternalVariable> getBindings();

	/**
	 * gets an input source for reading
	 * The parameter identification scheme is host language specific
	 * 
	 * @param parameterIdentifier
	 *            The identifier of an external parameter
	 * @return An InputSource object
	 * @throws IOException
	 */
	public InputSource getStream(int parameterIdentifier) throws IOException;

	/**
	 * gets the number of input streams available for reading
	 * @return The number of input streams
	 * @throws IOException
	 */
	public int getStreamCount() throws IOException;

    /**
     * Gets the context item or null if it does not exist.
     * 
     * @param runtime The query runtime
     * @return The context item
     */
	public Queriable getImplicitContext(QueryRuntime runtime);

	/**
	 * Gets an option associated to a given option name 
	 * 
	 * @param name The option name
	 * @return The option value associated to the option name
	 */
	public CharArrayReference getOption(QName name);

	/**
	 * Sets an option name/value pair 
	 * 
	 * @param name The option name
	 * @param value The option value
	 */
	public void setOption(QName name, CharArrayReference value);

	/**
	 * Gets the execution stack capturing the statement being executed and its line #
	 * 
	 * @return The execution stack
	 */
	public ExecutionStack getExecutionStack();

	/**
	 * Pre-loaded function module imports. 
	 * 
	 * @return An iterator of function module imports
	 */
	public Iterator<XQueryModule> getImplicitModuleImports();

    /**
     * Lookup external functions that are not described in the module scope hierarchy
     * but that still need to be resolved for execution.
     * 
     * @param functionName input
     * 
     * @return external function implementation
     */
	public FunctionDescriptor getExternalFunction(QName functionName);

    /**
     * Look up host objects that might be referenced from the XQuery.
     * 
     * @param handle input
     * 
     * @return Object for the host reference (null if not found)
     * 
     * @throws TLException
     */
	public Object getExternalObject(String handle) throws TLException;
	
}
