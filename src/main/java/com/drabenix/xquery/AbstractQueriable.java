/*
 * Supplies a default for each Queriable method so a subclass overrides only what it backs with
 * data. By default there is no URI, schema, property, document or feature support, and the object
 * is neither a document nor a collection. Loading and targeting return null, saveState and release
 * do nothing, and refresh keeps the same object.
 */
package com.drabenix.xquery;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.semtex.NullOutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.common.QueryTargetOptions;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;

public abstract class AbstractQueriable implements Queriable {
	public AbstractQueriable() {
	}
	
	/**
	 * -1 differs from VERSION_NO_LONGER_VALID, which is Integer.MIN_VALUE, so the default version
	 * does not mark cached data as stale.
	 */
	public int getVersion() {
		return -1;
	}
	
	public CharArrayReference getURI() {
		return null;
	}
	
	public SchemaDefinition getSchemaDefinition() {
		return null;
	}
	
	public DocumentStatus documentExists(QueryRuntime runtime, CharArrayReference uri) throws TLException {
		return DocumentStatus.DOES_NOT_EXIST;
	}
	
	public InputSequence loadCollection(QueryRuntime runtime, LoadOptions options) throws TLException {
		return null;
	}
	
	public InputSequence loadDocument(QueryRuntime runtime, LoadOptions loadOptions) throws TLException {
		return null;
	}
	
	public XQueryFeatureSupport isFeatureSupported(QName feature, QName subFeature, Object argument) {
		return XQueryFeatureSupport.NO_SUPPORT;
	}
	
	public void saveState(OutputSequence oseq, int version) throws TLException {
		
	}
	
	/**
	 * Returns the NullOutputSequence instance rather than null, so callers can use the result
	 * without a null check.
	 */
	public OutputSequence loadState(QueryEnvironment env) throws TLException {
		return NullOutputSequence.getInstance();
	}
	
	public Object discover(QName feature) throws TLException {
		return null;
	}
	
	public boolean isDocument(QueryRuntime runtime) {
		return false;
	}
	
	public boolean isCollection(QueryRuntime runtime) {
		return false;
	}
	
	public Queriable refresh(QueryRuntime runtime, ExecutionContext context) throws TLException {
		return this;
	}
	
	public InputSequence targetDocument(QueryRuntime runtime, InputSequence inSequence,
			CharArrayReference pathInput, QueryTargetOptions options) throws TLException {
		return null;
	}
	
	/**
	 * The result goes into the caller's value, which is emptied, rather than being returned.
	 */
	public void getProperty(QueryRuntime runtime, TypedValue value, QName feature) throws TLException {
		value.makeEmpty();
	}
	
	public Object getProperty(QName feature) throws TLException {
		return null;
	}
	
	public void release(InputSequence inSequence) {
		
	}
}
