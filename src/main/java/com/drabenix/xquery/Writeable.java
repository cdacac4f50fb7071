package com.drabenix.xquery;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.update.UpdateProcessor;

/**
 * Defines the API used to write content, such as XML data.
 *
 */
public interface Writeable {

	/**
	 * Writing modes--Insert as the write operation. NOTE: The default write
	 * mode is "insert".
	 */
	public static final int INSERT = 0;

	/**
	 * Writing modes--Replace as the write operation.
	 */
	public static final int REPLACE = 1;

	/**
	 * Writing modes--Insert or replace as the write operation.
	 */
	public static final int INSERT_OR_REPLACE = 2;

	/**
	 * Writing modes--Partial update as the write operation.
	 */
	public static final int PARTIAL_UPDATE = 4;

	/**
	 * The class information.
	 */
	public static final ClassInfo CLASS = new ClassInfo(Writeable.class);

	/**
	 * The discover method information.
	 */
	public static final MethodInfo DISCOVER =
		new MethodInfo(CLASS, "discover", QName.class, Object.class);

	/**
	 * The isFeatureSupported method information.
	 */
	public static final MethodInfo IS_FEATURE_SUPPORTED =
		new MethodInfo(CLASS, "isFeatureSupported", new Class[] {
				QName.class,
				QName.class,
				Object.class },
				boolean.class);

	/**
	 * The getOutputSequence method information.
	 */
	public static final MethodInfo GET_OUTPUT_SEQUENCE =
		new MethodInfo(CLASS, "getOutputSequence", new Class[] {
				QueryRuntime.class,
				int.class,
				XSString.class },
				OutputSequence.class);

	/**
	 * The release method information.
	 */
	public static final MethodInfo RELEASE =
		new MethodInfo(CLASS, "release", new Class[] {
				QueryRuntime.class,
				OutputSequence.class },
				void.class);

	/**
	 * Gets the output sequence for the write operation
	 * 
	 * @param runtime The runtime engine
	 * @param option The update operation option
	 * @param reference The string value of the queriable being written to or <strong>null</strong>
	 * so as to handle issues related to being unable to statically determine the value
	 * @return The output sequence
	 * @throws TLException
	 */
	public OutputSequence getOutputSequence(QueryRuntime runtime, int option, XSString reference) throws TLException;

	/**
	 * Deletes a document with the specified name
	 * 
	 * @param runtime The runtime engine
	 * @param documentUri The URI of the document to delete
	 * @return true if the document was successfully deleted
	 * @throws TLException
	 */
	public boolean delete(QueryRuntime runtime, CharArrayReference documentUri) throws TLException;

	/**
	 * Deletes all node stores associated to this writeable
	 * 
	 * @param runtime The runtime engine
	 * @return true if all node stores were successfully deleted
	 * @throws TLException
	 */
	public boolean clear(QueryRuntime runtime) throws TLException;

    /**
     * Fetch an update processor associated to this writeable or return null
     * if updates are not supported.
     *
     * @return properly initialized update processor or null if unsupported.
     */
	public UpdateProcessor getUpdateProcessor(QueryRuntime runtime, Queriable queriable) throws TLException;

	/**
	 * Discovers configuration information from system path & property name
	 * @param className The classname
	 *
	 * @return discovered feature value
	 */
	public Object discover(QName className) throws TLException;

	/**
	 * Determines whether a specific feature is supported
	 * @param className The classname
	 * @param propertyName The property name
	 * @param value The object value to compare against
	 * @return true if the feature is supported
	 */
	public boolean isFeatureSupported(QName className, QName propertyName, Object value);

	/**
	 * Writes result instance to the output sequence
	 * @param runtime The runtime engine
	 * @param output The output sequence instance
	 * @param location The location URI
	 * @param options The target options settings
	 * @param writeable The writeable option settings
	 * @return The output sequence instance
	 * @throws TLException
	 */
	public OutputSequence targetDocument(
        QueryRuntime runtime,
        OutputSequence output,
        CharArrayReference location,
        TargetOptions options,
        XSString writeable)
    throws TLException;
	
	/**
	 * Releases the output sequence
	 *
	 * @param runtime The runtime engine
	 * @param output The output sequence instance
	 */
	public void release(QueryRuntime runtime, OutputSequence output);

	/**
	 * Ends the writing operation
	 * @param runtime The runtime engine
	 */
	public void end(QueryRuntime runtime);
	
	/**
	 * Whether the writeable is compatible with the input reference
     * @param runtime The runtime engine
	 * @param reference The reference
	 * @return true if compatible
	 * @throws TLException
	 */
	public boolean isCompatibleWith(QueryRuntime runtime, CharArrayReference reference) throws TLException;
	

}
