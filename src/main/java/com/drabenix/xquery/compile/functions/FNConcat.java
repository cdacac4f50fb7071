package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.FunctionCallExpression;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ImmutableSequenceType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.functions.Argument;
import com.drabenix.xquery.plan.physical.functions.Concat;

/**
 * Wrapper class for all string concatenation functions (e.g., fn:concat)
**/
public class FNConcat implements Simplifier, Transformer {

    // Namespace QName of the function associated with this class:
    public final static QName NAME = new QName(Namespaces.FN_URI,
					       new CharString("concat"));

    private final static FNConcat INSTANCE = new FNConcat();
    public static FNConcat getInstance() {
        return INSTANCE;
    }

    /* A private, immutable, static-type instance of the string type. */
    final static SequenceType XS_STRING =
	new SequenceType(BaseAtomicType.XS_STRING, -4);
	
    private FNConcat() {
        // Allow nobody else to create this instance.
    }


    // Results of at least this length are not folded into a literal:
    private static final int SIZE_THRESHOLD = 20000;

    /**
     * Simplifies this invocation if all the arguments are static.
     * 
     * @param arguments
     *            The actual arguments passed to the function.
     * @return a literal containing the return value of this invocation.
     */
    public Sequence simplify(ArgumentList arguments) throws TLException {
        int count = arguments.getCount();
	StaticContext context = StaticContext.getInstance();

        // Optimize the trivial case.
        if (count == 0)
            return LiteralExpression.ZERO_LENGTH_STRING;

        // Ensure that every argument is of static type xs:string or
        // xdt:untypedAtomic:
	if(StaticContext.isNov2003())
        {
            // The type check runs only in Nov2003 mode; each argument must be untyped or match
            // xs:string?, and the loop stops at the first failure.
            boolean conforms = true;
            for (int i = 0; conforms && i < count; i++) {
                SequenceType type = arguments.argumentAt(i).getSequenceType();
                
                // Report a static error if the static type of the argument is
                // other than a sequence type of (), xs:string?, or
                // xdt:untypedAtomic?
                conforms = type.isUntyped() || type.matchesItemType(BaseAtomicType.XS_STRING, true);
            }
            
            // The error is reported but simplification goes on.
            if(!conforms)
                context.error(TypeException.invalidFunctionArguments(
                              NAME.toString(), "( xs:string, xs:string, ... )",
                              arguments.getSignature().toString()));
        }
        
        /*
         * Implement the operation as the concatenation of the incoming
         * sequences.
         */
        if(arguments.isStatic())
        {
            Sequence sequence = arguments.argumentAt(0);
            // An empty first argument counts as the empty string, so concat((), "a") folds to "a".
            if (sequence.getCount() == 0)
                sequence = LiteralExpression.ZERO_LENGTH_STRING;

            // Do not create new expression:
            if(count == 1)
                return sequence;
            
            // Grab the old value and put it into the new one:
            TypedValue value =
                ((LiteralExpression) sequence).getValue();
                
            // One buffer is reused for every cast; this is valid only because Strings.concat
            // copies its content into result before the next cast overwrites it.
            XSString buffer = new XSString();

            // Ensure that the item is a string:
            if (!sequence.getSequenceType().matchesItemType(BaseAtomicType.XS_STRING,
                true)) {
                buffer.castFrom(value);
                value = buffer;
            }

            // Start the result with a copy of the first item:
            XSString result = new XSString(value);
                    
            // Empty arguments add nothing and are skipped.
            for(int index = 1; index < count; ++index) {
                // Get the argument at this index, if it has no value, continue
                sequence = arguments.argumentAt(index);
                if (sequence.getCount() == 0)
                    continue;

                value =
                    ((LiteralExpression) sequence).getValue();

                // Ensure that the item is a string:
                if (!sequence.getSequenceType().matchesItemType(BaseAtomicType.XS_STRING,true)) {
                    buffer.castFrom(value);
                    value = buffer;
                }

                // Concatenate the value to the current result:
                Strings.concat(result, result, (XSString) value);
            }
            
            // check on how large the result is
            if(result.length() < SIZE_THRESHOLD)
                return new LiteralExpression(result);
        }
        
        return null;
    }


    /**
     * Translate the arguments to Argument statements.
     * 
     * @param plan
     *            The execution plan currently under construction.
     * @param arguments
     *            The arguments passed to this function.
     * @param types
     *            The static sequence types of the arguments.
     * @param target
     *            The target sequence type expected from this expression.
     * @param inscope
     *            Any active let variables depended on by this expression.
     * @returns an array of (possibly) stored sub-plans to reference as the
     *          arguments to this expression.
     */
    public Provider[] translateArgs(ExecutionPlan plan, ArgumentList arguments,
            SequenceType[] types, SequenceType target, Provider inscope)
            throws TLException {
      XQueryExpression           expression = arguments.getOwner().getLexicalValue();
      int count = arguments.getCount();
      
      // Each argument becomes its own Argument statement typed xs:string?, and translate() casts
      // the inputs back to Argument[].
      Argument[] returns = new Argument[count];
      for(int index = 0; index < count; ++index) {
		  
        // Cache the argument:
        Sequence argument = arguments.argumentAt(index);
        
        // Translate a single argument:
        returns[index] = new Argument(expression, argument.getLexicalValue(), argument.translate(plan, inscope), ImmutableSequenceType.OPTIONAL_STRING,
            FunctionCallExpression.argInputMode(argument));
            
        // Add it to the plan:
        plan.add(returns[index]);
            
      }
      
      return returns;
      
    }

    /**
     * Translates this FNConcat expression to a Concat Statement in the plan.
     * 
     * @param plan
     *            The execution plan currently under construction.
     * @param arguments
     *            The original arguments to this function.
     * @param inputs
     *            The translated arguments of this function.
     * @param target
     *            The externally expected sequence type for this expression.
     * @param inscope
     *            Any active let variables depended on by this expression.
     * @return a plan Statement performing this operation.
     */
    public Provider translate(ExecutionPlan plan, ArgumentList arguments,
					  Provider[] inputs, SequenceType target,
					  Provider inscope) {

        // Add the concatenate statement to the plan:
        return (Provider) plan.add(new Concat(arguments.getOwner().getLexicalValue(), (Argument[])inputs));
     }
}
