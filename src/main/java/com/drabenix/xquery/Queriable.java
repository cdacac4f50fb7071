package com.drabenix.xquery;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.common.QueryTargetOptions;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;

/**
 * A source of XML data that a query can read as a document or a collection. Implementations report
 * a version so caches can detect change.
 */
public interface Queriable {
	/* a version number that signifies that the underlying
	 * data has changed, and that all cached objects referring
	 * to this queriable are no longer valid.
	 */
	int VERSION_NO_LONGER_VALID = Integer.MIN_VALUE;
	
	/* metadata for code generation
	 */
	ClassInfo CLASS = new ClassInfo(Queriable.class);
	
	/**
	 * Reflection-style descriptors for generated code. Each name and signature must match the
	 * declared method below, or generated calls will not resolve.
	 */
	MethodInfo DISCOVER = new MethodInfo(CLASS, "discover", QName.class, Object.class);
	
	MethodInfo LOAD_DOCUMENT = new MethodInfo(CLASS, "loadDocument", new Class[]{QueryRuntime.class, LoadOptions.class}, InputSequence.class);
	
	MethodInfo LOAD_COLLECTION = new MethodInfo(CLASS, "loadCollection", new Class[]{QueryRuntime.class, LoadOptions.class}, InputSequence.class);
	
	MethodInfo GET_URI = new MethodInfo(CLASS, "getURI", CharArrayReference.class);
	
	/*
	 * Returns the internal version indicating the current status
	 * of this Queriable, which is used to maintain the cache
	 * coherency for data derived from this Queriable.
	 */
	int getVersion();
	
	/* returns the URI that this Queriable represents
	 */
	CharArrayReference getURI();
	
	/* returns the schema definition corresponding to this
	 * Queriable, if any
	 */
	SchemaDefinition getSchemaDefinition();
	
	/*
	 * indicates whether the indicated document exists in the
	 * current queriable
	 */
	DocumentStatus documentExists(QueryRuntime rt, CharArrayReference uri) throws TLException;
	
	/*
	 * Opens an InputSequence allowing navigation through this
	 * queriable object as a collection.
	 * 
	 * @return  an open InputSequence at its start
	 */
	InputSequence loadCollection(QueryRuntime rt, LoadOptions options) throws TLException;
	
	/*
	 * Opens an InputSequence allowing navigation through a document
	 * of this queriable object
	 * 
	 * @return  an open InputSequence at its start
	 */
	InputSequence loadDocument(QueryRuntime rt, LoadOptions options) throws TLException;
	
	/**
	 * The third argument's meaning depends on the feature being asked about.
	 */
	XQueryFeatureSupport isFeatureSupported(QName name, QName subject, Object arg);
	
	/**
	 * stateVersion selects the serialised format written to oseq.
	 */
	void saveState(OutputSequence oseq, int stateVersion) throws TLException;
	
	OutputSequence loadState(QueryEnvironment env) throws TLException;

	Object discover(QName featureName) throws TLException;
	
	boolean isDocument(QueryRuntime rt);
	
	boolean isCollection(QueryRuntime rt);
	
	/**
	 * Returns the Queriable to use from now on, which may be a new object rather than this.
	 */
	Queriable refresh(QueryRuntime queryRuntime, ExecutionContext context) throws TLException;
	
	InputSequence targetDocument(QueryRuntime rt, InputSequence input, CharArrayReference pathSpec, QueryTargetOptions options) throws TLException;
	
	/**
	 * Writes the property into value. The default implementation empties it for unknown names.
	 */
	void getProperty(QueryRuntime rt, TypedValue value, QName propertyName) throws TLException;
	
	Object getProperty(QName propertyName) throws TLException;
	
	/**
	 * Hands back a sequence obtained from this Queriable's load or target methods.
	 */
	void release(InputSequence inSequence);
}
