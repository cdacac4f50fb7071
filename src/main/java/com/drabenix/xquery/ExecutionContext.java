/*
 * Declares what a running query obtains from its surroundings: queriables and writeables found by
 * URI, an implicit context queriable, options by QName, and a log. It also supplies Java function,
 * procedure and page services, access control contexts built from file paths, named external
 * objects and an event processor. Lookups that may fail throw TLException.
 */
package com.drabenix.xquery;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Log;
import com.drabenix.util.ntask.Processor;
import com.drabenix.util.xml.OptionSource;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.common.AccessControlContext;
import com.drabenix.xquery.framework.ProcedureManager;
import com.drabenix.xquery.java.JavaFunctionManager;
import com.drabenix.xquery.paging.PageService;

/*
 * Defines the contract for objects containing information
 * about the execution context of an XQuery expression.
 */
public interface ExecutionContext extends OptionSource {
	/*
	 * Returns the base URI of this execution context
	 */
	CharArrayReference getBaseURI();
	
	Queriable getQueriable(QueryRuntime rt, CharArrayReference uri) throws TLException;

	/**
	 * Takes no runtime or URI, unlike getQueriable, and declares no exception.
	 */
	Queriable getImplicitContext();
	
	CharArrayReference getOption(QName optionName);
	
	Log getLog();
	
	Writeable getWriteable(QueryRuntime rt, CharArrayReference uri) throws TLException;
	
	JavaFunctionManager getJavaFunctionManager() throws TLException;
	
	ProcedureManager getProcedureManager() throws TLException;
	
	PageService getPageService();
	
	/**
	 * Declares no TLException, unlike the URI and manager lookups.
	 */
	AccessControlContext newAccessControlContext(String[] aclFilePaths);
	
	Object getExternalObject(String extObjName) throws TLException;
	
	Processor getEventProcessor();
}
