/*
 * Provides a Writeable base whose hook methods all do nothing: getUpdateProcessor and discover
 * return null, isFeatureSupported and isCompatibleWith return false, and release and end are
 * empty. Only targetDocument does work. It binds the target name into the supplied XSString and
 * then hands off to getOutputSequence with the write option taken from targetOptions.
 */
package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.TargetOptions;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.update.UpdateProcessor;

public abstract class AbstractWriteable implements Writeable
{
	//-----------------------------------------------------------------------------------------------
	//	public interface Writeable :
	public UpdateProcessor getUpdateProcessor(QueryRuntime runtime, Queriable queriable) throws TLException { return null; }
	public Object discover(QName discoverType) throws TLException { return null; }
	public boolean isFeatureSupported(QName discoverType, QName feature, Object context) { return false; }
	public boolean isCompatibleWith(QueryRuntime runtime, CharArrayReference target) throws TLException { return false; }
	public void release(QueryRuntime runtime, OutputSequence seq)   {}
	public void end(QueryRuntime runtime)  {}
	
	public OutputSequence targetDocument(QueryRuntime runtime, OutputSequence sequence, CharArrayReference target, TargetOptions targetOptions, XSString nameObject) throws TLException 
	{
		// The name object is bound to target before the call, so getOutputSequence receives the
		// target's name through nameObject.
		nameObject.attach(target);
		return getOutputSequence(runtime, targetOptions.getWriteOption(), nameObject);
	}
}
