package com.drabenix.xquery.framework.stored;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.framework.XQueryExecutionUnit;

/**
 * Execution unit representing the execution of a stored procedure.
 *
 */
public class ProcedureExecutionUnit extends XQueryExecutionUnit {

	private CharArrayReference m_procedureName;
	
	/**
	 * Construct an ProcedureExecutionUnit
	 * 
	 * @param dynamicContext context <b>in</b>
	 * @param procedureName the name of the stored procedure being executed.
	 */
	protected ProcedureExecutionUnit(DynamicContext dynamicContext, CharArrayReference procedureName) {
		// The unit has no query text of its own and is described by the procedure name instead.
		super(dynamicContext, CharArrayReference.NULL_REFERENCE);
		
		m_procedureName = procedureName;
	}

	/**
	 * Describes this unit by the name of the stored procedure.
	 */
	@Override
	protected CharArrayReference getDescription() {
		// For a procedure named p the description is "Stored Procedure, name = p".
		UnsyncStringBuffer returnValue = new UnsyncStringBuffer();
		returnValue.append("Stored Procedure, name = ");
		returnValue.append(m_procedureName);
		return returnValue; 
	}
}
