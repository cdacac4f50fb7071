package com.drabenix.xquery.plan.physical.regexp;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.regexp.RegularExpression;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.dynamic.RegExp;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * This is the physical plan translation of a call to <code>fn:matches()</code>. The string is
 * matched against the regular expression and the boolean result is saved and returned as the
 * value of the step.
 */
public class Matches extends AbstractRegExpStep {

	/** The result variable for the regular expression matching operation. */
	private VarReference m_resultVar;
	
	/**
	 * The same local name is used for all instances of this class.
	 */
	private static final CharArrayReference LOCAL_NAME = new CharString( "matches" );
	
	/** The name of the sole attribute needed to resolve the function expression. */
	private static final String EXPRESSION = "regular-expression";
	
	/**
	 * The constructor for all instances of this class with a regular expression from the query text.
	 * @param expression
	 * @param arguments the non-empty argument list for the step.
	 */
	public Matches( final XQueryExpression expression, final Provider[] arguments ) {
		super( expression, arguments );
	}
	
	/**
	 * The constructor for all instances of this class with a statically compiled regular
	 * expression.
	 * 
	 * @param expression
	 * @param regExpIndex an index to the compiled regular expression produced at compile time
	 * @param arguments the non-empty argument list for the step.
	 */
	public Matches( final XQueryExpression expression, final int regExpIndex, final Provider[] arguments ) {
		super( expression, regExpIndex, arguments );
	}
		
	/**
	 * Print the expression, distinguishing static from dynamic regular expressions.
	 * @param nameTable the namespace table
	 * @param outputSequence the output stream
	 * @param depth the current depth in the tree
	 * @throws TLException in case of a write error
	 */
	public final void render( final QNameTable nameTable, final OutputSequence outputSequence, final int depth ) throws TLException {
		// Each stored element or attribute takes the next bias value: the element gets 1 and the
		// optional attribute gets 2.
		int bias = 0;
		
		/*
		 * Print the regular expression step.
		 */
		 outputSequence.storeElement( ++bias, Physical.NAMESPACE_PREFIX,
			nameTable.get( Physical.NAMESPACE_URI, LOCAL_NAME ), depth, null, true );

		/*
		 * Print the static regular regular expression if there is one.
		 */
		final RegularExpression regExp = getRegularExpression();
		// A dynamic expression has no literal form at compile time, so only the element is
		// written.
		if( regExp != null ) {
			 outputSequence.storeAttribute( ++bias, null,
				nameTable.get( null, EXPRESSION ), regExp.getLiteralForm(), depth + 1, null, null, true );
		}
}

	/**
	 * Allocate the local register for the resulting value.
	 * 
	 * @param cache
	 *            The compiler cache.
	 */
	public void setup( final CompilerCache cache ) {
		super.setup( cache );
		// Type 12 matches getType(), so the register holds the boolean result of RegExp.MATCHES.
		m_resultVar = VarReference.create( XMLTypes.getClassInfo( 12 ), cache );
	}

	public final short getStackUsage() {
		// Both stack counts are zero because render leaves only the loaded result and push reloads
		// it from the register.
		return 0;
	}

	public final short getStackNetUsage() {
		return 0;
	}

	/**
	 * Write the instructions to get the regular expression, match against it and store the result.
	 * 
	 * @param compilerCache the compiler cache
	 * @param byteCodeOutputStream the output stream
	 * @return the byte code output stream where the instructions are written.
	 */
	public final ByteCodeOutputStream render( final CompilerCache compilerCache, final ByteCodeOutputStream byteCodeOutputStream ) {
		// Push the regular expression argument
		pushRegExp( compilerCache, byteCodeOutputStream );

		// Test the string against the regular expression.
		byteCodeOutputStream.invoke( RegExp.MATCHES );
		// Save the result to be returned by the call to push.
		byteCodeOutputStream.store( m_resultVar );
		// The match result is stored before the arguments are reset, and the reset code is emitted
		// ahead of the entry point, so a re-entry skips it and only reloads the saved value.
		resetArguments( compilerCache, byteCodeOutputStream );
		setEntryPoint( byteCodeOutputStream, compilerCache );
		byteCodeOutputStream.load( m_resultVar );
		return byteCodeOutputStream;
	}

	/**
	 * fn:matches yields exactly one boolean per evaluation.
	 */
	public final boolean isSingleton() {
		return true;
	}

	public final int getType() {
		return 12;
	}


	/** Write the saved result as the result of the step. */
	public final void push( CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream ) {
		// The result is reloaded from the register set in render(), so render must have run before
		// push.
		byteCodeOutputStream.load( m_resultVar );
	}

} // end of class Matches
