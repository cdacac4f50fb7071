package com.drabenix.xquery.module;

import com.drabenix.error.TLException;
import com.drabenix.xquery.codegen.BindingMethod;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.FunctionCallExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.functions.Composer;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.functions.GenericDecorator;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.java.JavaSequenceType;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.conversion.ArgumentConverter;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.functions.ModuleCall;

/**
 * The ModuleFunctionDescriptor represents a function definition specific to a
 * built-in module. It acts as its own composer and transformer, translating
 * calls to the function into module call providers of the physical plan.
 * 
 */
public class ModuleFunctionDescriptor extends FunctionDescriptor implements Composer,Transformer {
	/**
	 * Reference to the XQuery module where this function originates from.
	 */
	protected final BuiltInModule m_xqueryModule;

	/**
	 * Flags whether this function is stateful or not.
	 */
	protected boolean m_isStateful;
	
	/**
	 * The extensibility type of this function.
	 */
	protected int m_extensibilityType;
	
	/**
	 * Creates a new ModuleFunctionDescriptor that is its own transformer and
	 * composer.
	 * 
	 * @param xqueryModule
	 *            the XQuery module where this function is from.
	 */
    public ModuleFunctionDescriptor(BuiltInModule xqueryModule) {
        setTransformer(this);
        setComposer(this);
        m_xqueryModule = xqueryModule;
        m_extensibilityType=0;
    }

	/**
	 * Cloning constructor.
	 * 
	 */
	protected ModuleFunctionDescriptor(ModuleFunctionDescriptor clone) {
		super(clone);
		m_xqueryModule = clone.m_xqueryModule;
		m_extensibilityType=clone.m_extensibilityType;
		m_isStateful = clone.m_isStateful;
	}

	/**
	 * @see com.drabenix.xquery.functions.Composer#compose
	 */
	public void compose(ExecutionPlan plan, ArgumentList args, Provider[] iterators, SequenceType requiredType,
			Provider invocator) throws TLException
	{   
		if (getTransformer()!=this) {
			Provider provider = getTransformer().translate(plan, args, iterators, requiredType, invocator);

			// Store the provider if not already in the plan.
			Expression.store(args.getOwner(), plan, provider);
		}
		else {
			translate(plan, args, iterators, requiredType, invocator, true);
		}
	}
	   
    /**
     * Handles the translation of all of the arguments into argument conversions.
     * These are then added to the plan so that their behavior be enacted upon during
     * execution.
     * 
	 * 
     * @param plan the active executable plan
     * @param args the arguments passed to this function
     * @param types the necessary types of the arguments
     * @return the amended arguments.
     * @throws TLException 
     */
    public Provider[] translateArgs(ExecutionPlan plan, ArgumentList args, SequenceType[] types, SequenceType requiredType, Provider invocator) throws TLException {
        assert plan != null;
        assert types != null;
        assert args != null;

		// When another transformer has replaced this one but this descriptor still composes,
		// argument translation is handed to that transformer so that its conversions match the
		// providers it will build.
		if (getTransformer()!=this && getComposer()==this) {
			// the transformer was replaced while this remains the composer
			return getTransformer().translateArgs(plan,args,types,requiredType, invocator);
		}
        
		// -- handle any variable arguments --
        Provider[] iterators;
        // A null final entry in types marks a variadic signature; it is only treated so when at
        // least one real parameter precedes it, so a lone null entry is not variadic.
        boolean isVarArgs = (types.length > 1) && (types[types.length-1] == null);
        // For types of length 3 with a null marker, this gives 2 declared parameters and 2 result
        // slots, the last of which holds all variadic arguments.
        int types_length=types.length - (isVarArgs ? 1 : 0);
        
        iterators = new Provider[types_length];
        
        int argsCount = args.getCount();
        for(int i=0;i<argsCount;++i){
        	Sequence sequence = args.argumentAt(i);
			// Every argument from the last declared parameter onward is variadic, including the
			// first one that fills that parameter.
			if(isVarArgs && i+1>=types_length){
                // -- variable arguments share the type of the last declared parameter
				// and are converted together once the last one is added.
				JavaSequenceType type = (JavaSequenceType)types[types.length-2];
				// Need to figure out if argument will be consumed or not.
				int inputMode = FunctionCallExpression.argInputMode(sequence);
				Provider iterator = sequence.translate(plan, invocator);
                Argument arg = new Argument(args.getOwner().getLexicalValue(), sequence.getLexicalValue(), iterator, type,inputMode);
                
                plan.add(arg);
                // Only one converter is built, after the final argument, so it covers all variadic
                // arguments; with 2 declared parameters and 5 arguments the count passed is 5-2+1
                // = 4.
                if( (i+1==argsCount) ){
                    ArgumentConverter converter = type.getBindingMethod().getConverter(type,arg,true,args.getCount()-types_length+1);
                    plan.add(converter);
                    // The result slot for the variadic parameter holds only the last Argument, so
                    // earlier variadic Arguments are reached only through the plan.
                    iterators[iterators.length-1] = arg;
                }
            }else{
            	JavaSequenceType type = (JavaSequenceType)types[i];
        		BindingMethod conversion = type.getBindingMethod();
				// Need to figure out if argument will be consumed or not.
				int inputMode = FunctionCallExpression.argInputMode(sequence);
				Provider iterator = sequence.translate(plan, invocator);
                Argument arg = new Argument(args.getOwner().getLexicalValue(), sequence.getLexicalValue(), iterator,  type,inputMode);
                // A module function may reset the sequence it is given (nodes:count does), so the
                // argument is marked resettable.
                arg.require(2);
                // The converter is created before the argument is added to the plan, but the
                // argument is still added first, so the plan keeps argument before converter.
                ArgumentConverter converter = conversion.getConverter(type,arg,true);
                plan.add(arg);
                plan.add(converter);
                iterators[i] = arg;
            }
        }
        return iterators;
    }
    
    /**
     * Translates a call to this function without composing it.
     */
	public final Provider translate(ExecutionPlan plan, ArgumentList args, Provider[] iterators, SequenceType requiredType, Provider invocator) {
	    return translate(plan, args, iterators, requiredType, invocator, false);
	}
	
	/**
	 * Protected factory method
	 * @param plan
	 * @param args
	 * @param iterators
	 * @param requiredType
	 * @param invocator
	 * @param isComposed
	 * @return the module call added to the plan
	 */
	protected Provider translate(ExecutionPlan plan, ArgumentList args, Provider[] iterators, SequenceType requiredType, Provider invocator, boolean isComposed) {
		ArgumentConverter[] converters = new ArgumentConverter[iterators.length];
		
		for(int index = 0; index != iterators.length; ++index) {
			// Each provider from translateArgs is expected to yield its ArgumentConverter as the
			// next element; the cast fails if anything else comes first.
			converters[index] = (ArgumentConverter)iterators[index].next();
		}

		Sequence owner = args.getOwner();
		// The type modifier is 8 when fn:data is applied to the owner expression, otherwise 4.
		int typeModifyer = (owner.isFNDataApplied()) ? 8 : 4;
		
	    ModuleCall call = new ModuleCall(owner.getLexicalValue(), m_xqueryModule, converters, (JavaSequenceType)requiredType,
	        typeModifyer, this, m_isStateful, this.m_extensibilityType, isComposed);
	    plan.add(call);
	    
	    // if composed, then we must state if we will be direct or I/O based.
	    if(isComposed && (!call.isDirectComposition()) ){
			Expression.store(owner, plan, call);
		}
	    
	    return call;
	}
	
	/**
     * @see com.drabenix.xquery.functions.FunctionDescriptor#copy()
	 */
	public FunctionDescriptor copy() {
		return new ModuleFunctionDescriptor(this);
	}

	/**
	 * @see com.drabenix.xquery.functions.FunctionDescriptor#getDecorator()
	 */
	public Decorator getDecorator() {
		if (m_decorator == null) {
			boolean retNodes = false;
			
			// The scan stops at the first null return type or at the first node type, so any
			// node-returning entry before a null one selects the generic decorator.
			for(int i = 0; !retNodes && (i < m_returnType.length) && (m_returnType[i] != null); ++i) {
				retNodes = m_returnType[i].isNode();
			}
			 
			// When no node type is found, m_decorator stays null and the scan runs again on every
			// call.
			if (retNodes) {
				m_decorator = GenericDecorator.getInstance();
			}
		}

		return m_decorator;
	}
	
	public final void markAsStateful(){
		m_isStateful = true;
	}
	
	public final void markExtensibilityType(int extensibilityType){
		this.m_extensibilityType=extensibilityType;
	}
}
