/*
 * Describes an external query variable by QName and sequence type; init takes the runtime and type
 * context and returns a variable whose getValue gives one item.
 */
package com.drabenix.xquery;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.Item;
import com.drabenix.xml.types.TypeContext;
import com.drabenix.xquery.compile.types.SequenceType;

public interface ExternalVariable {
	public QName getName();
	public SequenceType getType();
	
	public ExternalVariable init(QueryRuntime rt, TypeContext typeContext) throws TLException;
	
	public Item getValue();
	
	public void release();
}
