package com.drabenix.xquery;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.ExecutionStack;
import com.drabenix.util.log.Log;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xml.parser.ParserContext;
import com.drabenix.xml.types.TypeContext;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.streaming.ParserFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * This interface defines XQuery runtime attributes and methods available to consuming applications.
 *
 */
public interface QueryRuntime extends ParserContext, TypeContext  {
	
	/**
	 * The class information.
	 */
	public static final ClassInfo CLASS = new ClassInfo(QueryRuntime.class);

	/**
	 * The getInScopeSchemas method info.
	 */
	public static final MethodInfo GET_IN_SCOPE_SCHEMAS = new MethodInfo(CLASS, "getInScopeSchemas", ValidationDocument.class);
	
	/**
	 * The getNameTable method info.
	 */
	public static final MethodInfo GET_NAME_TABLE = new MethodInfo(CLASS, "getNameTable", QNameTable.class);

	/**
	 * Gets the runtime XQuery engine
	 * 
	 * @return The XQuery engine
	 */
	public XQueryEngine getXQueryEngine();
	
	/**
	 * Gets the runtime XQuery version
	 * 
	 * @return The XQuery version
	 */
	public XQueryVersion getXQueryVersion();

	/**
	 * Logs a message
	 * 
	 * @param level The level at which the message is to be logged
	 * @param msgInfo The message information to be logged
	 *
	 * @throws TLException
	 */
    public void log(int level, TLMessageEnabled msgInfo) throws TLException;
	
	/**
	 * Gets the base URI for the XQuery runtime scope
	 * @return CharArrayReference for the base URI
	 * @throws TLException
	 */
	public CharArrayReference getBaseURI() throws TLException;
	
	/**
	 * The number of streams available
	 * 
	 * @return The number of streams available
	 * @throws TLException
	 */
	public int getUserStreamCount() throws TLException;
	
	/**
	 * gets an input byte stream for reading
	 * The parameter identification scheme is host language specific
	 * 
	 * @param parameterIdentifier
	 *            The identifier of an external parameter
	 * @return An InputStream object
	 * @throws IOException
	 */
	public InputStream getUserStream(int parameterIdentifier) throws IOException;
	
	/**
	 * Gets the current schemas in scope, if any
	 *
	 * @return the current schemas in scope, or null if none
	 */
	public ValidationDocument getInScopeSchemas();
	
	/**
	 * Gets the queriable associated to the input URI
	 * 
	 * The caller of this method is responsible for ensuring that the URI specified refers to a resource within the runtime scope and that there are no duplicates  
	 * 
	 * @param uri The queriable's URI
	 * @return The queriable associated to the input URI
	 * @throws TLException
	 */
	public Queriable getQueriable(CharArrayReference uri) throws TLException;
	
	/**
	 * Gets the writeable associated to the input URI
	 * 
	 * The caller of this method is responsible for ensuring that the URI specified refers to a resource within the runtime scope and that there are no duplicates  
	 * 
	 * @param uri The writeable's URI
	 * @return The writeable associated to the input URI
	 * @throws TLException
	 */
	public Writeable getWriteable(CharArrayReference uri) throws TLException;
	
	/**
	 * Traces user invocation information
	 * @param msg Trace message
	 * @throws TLException
	 */
	public void trace(CharArrayReference msg) throws TLException;
	
	/**
	 * Gets the parser factory for the given class URI
	 * @param classUri The class URI
	 * @return The parser factory
	 */
	public ParserFactory getParserFactory(CharArrayReference classUri);
	
	/**
	 * Internal logging at the fatal level
	 * @param fatal The fatal exception to log
	 * @throws TLException
	 */
	public void fatal(TLException fatal) throws TLException;

	/**
	 * Internal logging at the error level
	 * @param error The error exception to log
	 * @throws TLException
	 */
	public void error(TLException error) throws TLException;
	
	/**
	 * Internal logging at the warning level
	 * @param warn The warning exception to log
	 * @throws TLException
	 */
	public void warning(TLException warn) throws TLException;
	
	/**
	 * Internal logging at the information level
	 * @param info The information exception to log
	 * @throws TLException
	 */
	public void info(TLException info) throws TLException;
	
	/**
	 * Internal logging at the debug level
	 * @param debug The debug exception to log
	 * @throws TLException
	 */
	public void debug(TLException debug) throws TLException;
	
	/**
	 * Gets the system log
	 * @return The system log
	 */
	public Log getSystemLog();
	
	/**
	 * Gets the virtual queriable
	 * @return The virtual queriable
	 */
	public Queriable getVirtualQueriable();
	
	/**
	 * Gets the calling expression in the invocation stack
	 * @return The calling expression in the invocation stack
	 */
	public XQueryArtifact getCaller();
	
	/**
	 * Gets the execution stack capturing the statement being executed and its line #
	 * 
	 * @return The execution stack
	 */
	public ExecutionStack getExecutionStack();
	
    /**
     * Looks up a host object referenced from the XQuery.
     * 
     * @param handle The host object handle
     * @return The host object
     * @throws TLException
     */
	public Object getExternalObject(String handle) throws TLException;

}
