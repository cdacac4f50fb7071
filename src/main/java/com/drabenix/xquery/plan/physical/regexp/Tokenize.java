package com.drabenix.xquery.plan.physical.regexp;

import com.drabenix.error.TLException;
import com.drabenix.util.regexp.RegularExpression;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.dynamic.regexp.TokenizeSequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * This is the physical plan translation of a call to <code>tokenize( value, reg_exp )</code>.
 * The value is tokenized by the regular expression through a <code>TokenizeSequence</code>, and
 * each token is returned as a separate item.
 */
public class Tokenize extends AbstractRegExpStep {

	/** The local register holding the tokenizing sequence. */
	private VarReference m_resultVar;

	/**
	 * The constructor for all instances of this class with a regular regular expression from the
	 * query text.
	 * 
	 * @param expression
	 * @param arguments the non-empty argument list for the step.
	 */
	public Tokenize( final XQueryExpression expression, final Provider[] arguments ) {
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
	public Tokenize( final XQueryExpression expression, final int regExpIndex, final Provider[] arguments ) {
		// regExpIndex must be a valid index into the static context's vector; any negative value
		// would be treated as dynamic.
		super( expression, regExpIndex, arguments );
	}

	/**
	 * Print the expression, distinguishing static from dynamic regular regular expressions.
	 * 
	 * @param nameTable the namespace table
	 * @param outputSequence the output stream
	 * @param depth the current depth in the tree
	 * @throws TLException in case of a write error
	 */
	public final void render( final QNameTable nameTable, final OutputSequence outputSequence, final int depth ) throws TLException {
		/*
		 * Print the regular expression step.
		 */
		outputSequence.storeElement( -1, Physical.NAMESPACE_PREFIX,
				nameTable.get( "http://www.query-engine.example/xquery/physical-plan", "tokenize" ), depth, null, true );

		/*
		 * Print the static regular regular expression if there is one.
		 */
		final RegularExpression regExp = getRegularExpression();
		if( regExp != null ) {
			// The attribute is emitted only for static expressions, because only those have a
			// literal form known at compile time.
			outputSequence.storeAttribute( -1, null,
					nameTable.get( null, "regular-expression" ), regExp.getLiteralForm(), depth + 1, null,
					null, true );
		}
	}

	/**
	 * Allocate the local register for the resulting value.
	 * 
	 * @param cache The compiler cache.
	 */
	public void setup( final CompilerCache cache ) {
		super.setup( cache );
		// The register holds the TokenizeSequence created in preamble(), so it is allocated
		// with the TokenizeSequence class info.
		m_resultVar = VarReference.create( TokenizeSequence.CLASS, cache );
	}

	public final short getStackUsage() {
		return 0;
	}

	public final short getStackNetUsage() {
		return 0;
	}

	public final ByteCodeOutputStream preamble( CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream ) {
		// The superclass preamble stores the static compiled expression first; the tokenizer set
		// up below does not depend on it.
		super.preamble( compilerCache, byteCodeOutputStream );
		// m_resultVar is allocated in setup().
		assert m_resultVar != null : "Tokenize::preamble(): m_resultVar has not been initialized.";

		// Create a new TokenizeSequence instance for this provider.
		byteCodeOutputStream.newObject( TokenizeSequence.CLASS );
		// The dup keeps a reference after the constructor call consumes one, and that reference is
		// what gets stored.
		byteCodeOutputStream.write( ByteCode.DUP );
		// The constructor's only argument is the StaticContext.isNov2003() flag, fixed when the
		// code is generated.
		byteCodeOutputStream.push( StaticContext.isNov2003() );
		byteCodeOutputStream.invoke( TokenizeSequence.CONSTRUCTOR );

		// Save that instance in a local register for later use.
		byteCodeOutputStream.store( m_resultVar );
		return byteCodeOutputStream;
	}

	/**
	 * Write the instructions to get the regular expression, hand it and the target to the tokenizer
	 * and step to the first token.
	 * 
	 * @param compilerCache the compiler cache
	 * @param byteCodeOutputStream the output stream
	 * @return the byte code output stream where the instructions are written.
	 */
	public final ByteCodeOutputStream render( final CompilerCache compilerCache, final ByteCodeOutputStream byteCodeOutputStream ) {
		// The tokenizer is created in the preamble.
		compilerCache.addInitializer( this );

		// Push the regular expression argument
		pushRegExp( compilerCache, byteCodeOutputStream );

		// Associate the regular expression with the tokenizing iterator
		byteCodeOutputStream.load( m_resultVar );
		// The compiled expression sits under the tokenizer reference; swap restores
		// receiver-then-argument order for ASSOCIATE.
		byteCodeOutputStream.write( ByteCode.SWAP );
		byteCodeOutputStream.invoke( TokenizeSequence.ASSOCIATE );

		// Connect the string to be tokenized to the tokenizer.
		byteCodeOutputStream.load( m_resultVar );
		// The target string is already below the tokenizer reference; swap orders them for TARGET.
		byteCodeOutputStream.write( ByteCode.SWAP );
		byteCodeOutputStream.invoke( TokenizeSequence.TARGET );

		// Prepare to evaluate the arguments list for the next tokenize string value 
		resetArguments( compilerCache, byteCodeOutputStream );

		// Now retrieve the result from the tokenize iterator as the composite function value.
		setEntryPoint( byteCodeOutputStream, compilerCache );
		// Re-entry starts here, so each visit only advances the existing tokenizer without
		// rebinding the expression or target.
		byteCodeOutputStream.load( m_resultVar );
		// After NEXT consumes one reference, the tokenizer and NEXT's result stay on the stack as
		// the step's value.
		byteCodeOutputStream.write( ByteCode.DUP );
		// Step to the next token.
		byteCodeOutputStream.invoke( InputSequence.NEXT );
		return byteCodeOutputStream;
	}

	public final boolean isSingleton() {
		return false;
	}

	public final int getType() {
		// The step produces a sequence of tokens rather than one value, so its type differs from
		// the boolean type 12 used by Matches.
		return 48;
	}

	/** Write the saved result as the result of the step. */
	public final void push( CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream ) {
		// Always reference the TokenizeSequence instance in m_resultVar.
		byteCodeOutputStream.load( m_resultVar );
		// push always yields the tokenizer with a true flag, whatever tokens remain.
		byteCodeOutputStream.push( true );
	}

	public void resetProvider( final CompilerCache compilerCache, final ByteCodeOutputStream out ) {
		// Invoke the super class, which will reset the argument list.
		super.resetProvider( compilerCache, out );
		// Reset the tokenizer as well.
		out.load( m_resultVar );
		// The tokenizer is reset after the arguments, so the next evaluation starts from a fresh
		// state.
		out.invoke( InputSequence.RESET );
	}


	/**
	 * Tokenizing checks the regular expression for empty matches.
	 * 
	 * @return <code>true</code> indicating that this step checks for empty sequence matches.
	 */
	protected boolean checkMatchEmpty() {
		// Overriding this makes both the static preamble and inline compilation emit the
		// CHECK_MATCH_EMPTY call.
		return true;
	}
} // end of class Tokenize
