package com.drabenix.xquery.framework.stored;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryStatement;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.FunctionCallExpression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Composer;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.functions.ProcedureCall;

/**
 * Describes a stored procedure function.
 * 
 */
public class ProcedureDescriptor extends FunctionDescriptor
	implements Decorator, Transformer, Composer {

	/**
	 * Index value associated with this stored procedure.
	 */
	protected int m_index;
	
	/**
	 * The time when the stored procedure function was last compiled. This compile time is passed on
	 * to the procedure call in order to make sure that what was compiled is what's being used.
	 */
	private final long m_lastCompiledTime;
	
	/**
	 * Reference to the StoredProcedure that produced this function when the stored
	 * procedure was compiled.
	 */
	private StoredProcedure m_storedProcedure;
	
	/**
	 * An array of a single sequence type for item()* used as the return type for all stored procedure functions.
	 */
	protected static final SequenceType[] ITEM_STAR_ARRAY = { ImmutableSequenceType.ITEM_STAR };
	
	/**
	 * Construct a ProcedureDescriptor with the specified characteristics. This
	 * is used to wrap a local stored procedure.
	 * 
	 * @param name the name of the procedure
	 * @param index index of the procedure in the procedures table.
	 * @param storedProcedure stored procedure implementation
	 */
	public ProcedureDescriptor(QName name, StoredProcedure storedProcedure, int index) {
		this(name, storedProcedure);
		m_index = index;
	}
		
	/**
	 * Construct a ProcedureDescriptor with the specified characteristics. This
	 * is used to wrap a local stored procedure.
	 * 
	 * @param name the name of the procedure
	 * @param storedProcedure stored procedure implementation
	 */
	public ProcedureDescriptor(QName name, StoredProcedure storedProcedure) {

		// Initialize the decorator, transformer and composer
		// to "this" since they can be the same object in a
		// ProcedureDescriptor.
		m_decorator = this;
		m_transformer = this;
		m_composer = this;
		m_name = name;
		// Every stored procedure is typed as returning item()*, whatever its body yields.
		m_returnType = ITEM_STAR_ARRAY; // all procedures return items
		
		// Get the signatures of the stored procedure.
		SequenceType[] originalSignature = storedProcedure.getExternalVariableTypes();
		SequenceType[] signature = new SequenceType[originalSignature.length];

		for (int i = 0; i < originalSignature.length; i++) {
			// Parameter types are reduced to their built-in types, so a call is checked only
			// against those.
			signature[i] = originalSignature[i].getBuiltInType();
		}
		
		// A single signature built from the external variable types
		m_signatures = new SequenceType[][] { signature };
		
		// Include the compilation time of the stored procedure that generated this.
		m_lastCompiledTime = storedProcedure.getLastCompiled();
		
		// Remember the stored procedure that generated this
		this.m_storedProcedure = storedProcedure;
	}

	protected ProcedureDescriptor() {
		super();
		// Used by GenericProcedureDescriptor; -1 marks a procedure with no compile time.
		m_lastCompiledTime = -1;
	}

	/**
	 * Returns an indication as to whether this procedure descriptor
	 * represents a procedure that exists. This implementation always
	 * returns true; GenericProcedureDescriptor returns false.
	 * 
	 * @return an indication as to whether this procedure descriptor
	 * represents a procedure that exists.
	 */
	public boolean exists() {

		return true;
	}
	
	/**
	 * Returns the last compile time for this procedure.
	 * 
	 * @return the last compile time for this procedure.
	 */
	public final long getLastCompileTime() {
		return m_lastCompiledTime;
	}

	/**
	 * Returns the index value of the procedure. That is, 
	 * its position in the procedures table. 
	 * 
	 * @return the index value of the procedure.
	 */
	public int getIndex() {
		return m_index;
	}
	
	/**
	 * Returns the name of this stored procedure as a character array reference (without any namespace) 
	 * 
	 * @return the name of the stored procedure.
	 */
	public CharArrayReference getProcedureName() {
		// Only the local name is returned; two procedures whose names differ only in namespace
		// give the same value here.
		return m_name.getLocalName();
	}

	/**
	 * Returns the virtual base since a procedure call has no intrinsic connection to a source
	 * of data.
	 * 
	 * @param args the argument list for the procedure call.
	 * 
	 * @return the virtual MetaReferenceSet.
	 * 
	 * @throws TLException
	 */
	public MetaReferenceSet getBase(ArgumentList args) throws TLException {
		return StaticContext.getVirtualBase();
	}
	
    /**
     * Translate the arguments.
     * @param plan the execution plan for the function call.
     * @param arguments  an ArgumentList containing the arguments to the function call.
     * @param signature  an array of SequenceType objects containing the signature of the function call.
     * @param returnType a SequenceType object containing the return type for the function call.
     * @param context the Provider from which the arguments are to be evaluated.
     * @return an Array of Provider objects.
     * @throws TLException 
     */
	public Provider[] translateArgs(ExecutionPlan plan, ArgumentList arguments,
			SequenceType[] signature, SequenceType returnType, Provider context) throws TLException {
		
		assert plan != null;
		assert signature != null;
		// The count is also checked at run time below, so a mismatch raises a query error when
		// assertions are off.
		assert arguments != null && arguments.getCount() == signature.length;
		
		Provider[] translatedArgs = new Provider[signature.length];
		
		// If the number of arguments is incorrect, throw an exception
		if (arguments.getCount() != signature.length)
			throw QueryException.incorrectNumberOfProcedureArguments(m_name.toString(),
					signature.length, arguments.getCount());

		// Loop through arguments
		for (int i = signature.length - 1; i >= 0; i--) {
			
			// Get the argument at index i
			Sequence argument = arguments.argumentAt(i);
			
			// Get the type of the result at argument position i.
			final SequenceType paramType = signature[i];
			
			// Determine the input mode in which the sub-provider is to be used.
			final int inputMode = FunctionCallExpression.argInputMode(argument);
	
			// Translate the argument into the subProvider that will
			// give an item or sequence value to the Param.
			Provider subProvider = argument.translate(plan, context);
			
			// Create a provider for the stored procedure parameter.
			Argument argumentProv = new Argument(arguments.getOwner()
					.getLexicalValue(), argument.getLexicalValue(),
					subProvider, paramType, inputMode);
			
			// Imbed a dynamic type check operation if necessary.
			if (AnalysisTools.isDynamicCheckRequired(argument
					.getSequenceType(), paramType)) {
				argumentProv.requireDynamicTypeCheck();
			}
			// Add the argument provider to the exec plan.
			plan.add(argumentProv);
			
			// Save in translated arguments.
			translatedArgs[i] = argumentProv;
		}
		
		// Done
		return translatedArgs;
	}

	/**
	 * Translate the call to a physical plan.
	 * @param plan the execution plan for the procedure call.
	 * @param arguments knowledge of the arguments with which to proceed.
	 * @param args the results of the translation of each argument.
	 * @param returnType the return type of this procedure call.
	 * @param context current physical context
	 * @return the provider of the values.
	 * @throws TLException 
	 */
	public Provider translate(ExecutionPlan plan, ArgumentList arguments, Provider[] args,
			SequenceType returnType, Provider context) throws TLException {
		
		// Create a procedure call provider.
		ProcedureCall call = new ProcedureCall(arguments.getOwner()
				.getLexicalValue(), m_name, args, m_signatures[0],
				returnType, m_lastCompiledTime);

		// Add the new provider to the execution plan.
		plan.add(call);
		
		return call;
	}

	/**
	 * Translate the call to a physical plan.
	 * @param plan the execution plan for the procedure call.
	 * @param arguments knowledge of the arguments with which to proceed.
	 * @param args the results of the translation of each argument.
	 * @param returnType the return type of this procedure call.
	 * @param context current physical context
	 * @throws TLException 
	 */
	public void compose(ExecutionPlan plan, ArgumentList arguments, Provider[] args,
			SequenceType returnType, Provider context) throws TLException {
		// Translate the call and mark it for composition.
		((ProcedureCall )translate(plan, arguments, args, returnType, context)).markForCompose();
	}

	/**
	 * Return this procedure description as an XQuery statement. 
	 * @return an XQueryStatement representation of this procedure description.
	 */
	@Override
	public XQueryStatement asStatement() {
		// Null for descriptors built by the protected constructor, including
		// GenericProcedureDescriptor.
		return m_storedProcedure;
	}

}
