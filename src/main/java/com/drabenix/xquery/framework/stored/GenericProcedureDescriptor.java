package com.drabenix.xquery.framework.stored;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;

/**
 * A ProcedureDescriptor used when a stored procedure that does not exist is
 * referenced in a query.
 * 
 */
public class GenericProcedureDescriptor extends ProcedureDescriptor {
    	
	/**
	 * The function descriptor's index value does not yet exist.
	 */
	public static final int NONEXISTENT_INDEX = -1;
	
	/**
	 * Construct a GenericProcedureDescriptor for the function with the given
	 * QName.
	 * 
	 * @param name
	 *            the QName of the function
	 */
	public GenericProcedureDescriptor(QName name) {
		// Describes a procedure that was not found, so the index stays NONEXISTENT_INDEX and no
		// stored procedure is attached.
		this.m_name = name;
		m_index = NONEXISTENT_INDEX;
		m_decorator = this;
		m_transformer = this;
		m_returnType = ITEM_STAR_ARRAY;
	}
	
	@Override
	public boolean exists() {
		return false;
	}
	
	/**
	 * Sets the argument count for the stored procedure.
	 * 
	 * @param count
	 *            the argument count for the stored procedure.
	 */
	public final void setArgumentCount(int count) {
		// Builds exactly one signature of count item()* arguments; a count of zero gives one empty
		// signature, and a negative count throws NegativeArraySizeException.
		SequenceType[][] signatures = new SequenceType[1][];
		SequenceType[] argumentTypes = new SequenceType[count];
		for(int i = 0; i < count; ++i)
			argumentTypes[i] = ImmutableSequenceType.ITEM_STAR;
		signatures[0] = argumentTypes;
		
		m_signatures = signatures;
	}
	
	/**
	 * Returns the SequenceType that corresponds to the returned value
	 * from a stored procedure.
	 * 
	 * @param argumentTypes
	 *            the types of the function's arguments.
	 * @return the SequenceType that corresponds to the returned value from a
	 *         stored procedure.
	 */
	@Override
	public final SequenceType getReturnType(SequenceType[] argumentTypes) {
		// The argument types are ignored because a procedure that does not exist can only be typed
		// as item()*.
		return ImmutableSequenceType.ITEM_STAR;
	}
}
