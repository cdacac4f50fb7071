/*
 * Describes a query function implemented by a public Java method and connects it to query
 * compilation. The constructor makes the descriptor its own decorator and transformer.
 * translateArgs adds an Argument and a converter per parameter, and translate then gathers those
 * converters into one JavaCall step of the execution plan. verifyExists uses reflection to check
 * that the implementing method and its return class exist, reporting problems to the runtime
 * instead of throwing. identify and buildSignature give the name-table id and a readable signature
 * text.
 */
package com.drabenix.xquery.java;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.BindingMethod;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.FunctionCallExpression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.conversion.ArgumentConverter;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.functions.JavaCall;

import java.lang.reflect.Method;
import java.util.List;

public class JavaFunctionDescriptor extends FunctionDescriptor implements Decorator,Transformer {

	private final CharArrayReference m_descriptorId;
	private java.util.List m_allowedGroups;
	
	JavaFunctionDescriptor(CharArrayReference descriptorId) {
		m_descriptorId = descriptorId;
		// Both hook fields of the base class refer to this object, so whatever the base class
		// calls through them reaches getBase, translateArgs and translate here.
		m_decorator = this;
		m_transformer = this;
	}

	
	public final MetaReferenceSet getBase(ArgumentList arguments) {
		// The base is the same virtual base for every call, whatever the arguments.
		return StaticContext.getVirtualBase(); 
	}

	public final Provider[] translateArgs(ExecutionPlan executionPlan, ArgumentList arguments, SequenceType[] signature, 
											  SequenceType resultMetaType, Provider base) throws TLException { 
		assert executionPlan != null : "JavaFunctionDescriptor::translateArgs(): executionPlan is null.";
		assert signature != null : "JavaFunctionDescriptor::translateArgs(): signature is null.";
		assert arguments != null && arguments.getCount() == signature.length : "JavaFunctionDescriptor::translateArgs(): arguments is null.";

		// One provider per signature slot, and the assertion requires the argument count to equal
		// the signature length. Each slot holds the Argument, not its converter; the converter is
		// added to the plan right after it.
		Provider[] argumentProviders = new Provider[signature.length];
		for(int ii = 0; ii < signature.length; ii++) {
			Sequence argument = arguments.argumentAt(ii);
			JavaSequenceType argumentMetaType = (JavaSequenceType)signature[ii];
			BindingMethod bindingMethod = argumentMetaType.getBindingMethod();

			int argumentInputMode = FunctionCallExpression.argInputMode(argument);
			// construction of argument chain 
			Provider translatedArgument = argument.translate(executionPlan, base);
			Argument providerArgument = new Argument(arguments.getOwner().getLexicalValue(), argument.getLexicalValue(), translatedArgument, argumentMetaType, argumentInputMode);
			ArgumentConverter argumentConverter = bindingMethod.getConverter(argumentMetaType, providerArgument, true);
			executionPlan.add(providerArgument);
			executionPlan.add(argumentConverter);

			argumentProviders[ii] = providerArgument;
		}
		return argumentProviders;
	}
	
	public final Provider translate(ExecutionPlan executionPlan, ArgumentList arguments, Provider[] argumentProviders, SequenceType resultMetaType, Provider base) {
		ArgumentConverter[] argumentConverters = new ArgumentConverter[argumentProviders.length];
		
		for(int ii = 0; ii < argumentProviders.length; ii++) {
			// Relies on the provider after each Argument being the ArgumentConverter that
			// translateArgs added next to it; anything else fails this cast.
			ArgumentConverter argumentConverter = (ArgumentConverter)argumentProviders[ii].next();
			argumentConverters[ii] = argumentConverter;
		}

		JavaCall javaCall = new JavaCall(arguments.getOwner().getLexicalValue(), argumentConverters, (JavaSequenceType)resultMetaType, 0, this);
		executionPlan.add(javaCall);
		return javaCall;
	}

	public final boolean isJavaFunction() {
		return true;
	}

	public final boolean verifyExists(QueryRuntime runtime) throws TLException {
		assert getSignatures().length > 0 : "JavaFunctionDescriptor::verifyExists(): no signatures associated.";
		boolean result = true;

		SequenceType[] parameters = getSignatures()[0];// only the first signature of a java function is checked
		Class[] types = new Class[parameters.length];

		// Each parameter class comes from its binding method, e.g. a parameter bound to int gives
		// int.class, and getMethod then needs exactly this parameter list.
		for(int ii = 0; ii < parameters.length; ii++) {
			types[ii] = ((JavaSequenceType)parameters[ii]).getBinding();
		}

		try {
			Method method = m_implementor.getMethod(m_implementation, types);
			Class possibleReturn = method.getReturnType();
			Class expectedReturn = ((JavaSequenceType)m_returnType[0]).getBinding();

			// If the names differ too, the method counts as not found through the catch below. If
			// only the Class objects differ under one name, it is reported as a class version
			// mismatch.
			if (possibleReturn != expectedReturn) {
				if(!possibleReturn.getName().equals(expectedReturn.getName()))
					throw new NoSuchMethodException();
				runtime.error(QueryException.classVersionMismatch(possibleReturn.getName()));
				result = false;
			}
		} 
		catch(NoSuchMethodException x) {
			runtime.error(QueryException.functionImplementationNotFound(buildSignature(types)));
			result = false;
		} 
		catch(java.lang.NoClassDefFoundError e) {
			runtime.error(QueryException.requiredClassNotFound(e.getMessage(), buildSignature(types)));
			result = false;
		}

		return result;
	}


	public final CharArrayReference getDescriptorId() {
		return m_descriptorId;
	}

	public final java.util.List getAllowedGroups() {
		return m_allowedGroups;
	}

	public final void setAllowedGroups(java.util.List allowedGroups) {
		m_allowedGroups = allowedGroups;
	}

	/**
	 * Builds implementor, dot, implementation, the parameter class names and then the return class
	 * name, e.g. method bar with int and long parameters returning String ends in
	 * bar(int,long)java.lang.String.
	 */
	public String buildSignature(Class[] types) {
		UnsyncStringBuffer sb = new UnsyncStringBuffer();
		sb.append(m_implementor);
		sb.append('.');
		sb.append(m_implementation);
		sb.append('(');
		if(types.length > 0) {
			for(int ii = 0; ii < types.length; ii++) {
				sb.append(types[ii].getName());
				sb.append(',');
			}
			// Drops the trailing comma; with no types the loop is skipped and the list is just ().
			sb.deleteLastChar();
		}
		sb.append(')');
		sb.append(((JavaSequenceType)m_returnType[0]).getBinding().getName());

		return sb.toString();
	}


	public final int identify(QueryRuntime runtime) {
		// Registers the function name in the runtime name table and returns its unique id;
		// JavaMethod.construct resolves a descriptor from such an id.
		return runtime.getNameTable().add(getName()).getUniqueId();
	}
}
