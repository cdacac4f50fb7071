package com.drabenix.xquery.plan.physical.sequence;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.AbstractRefinable;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Reference;
import com.drabenix.xquery.plan.physical.Refinable;

/**
 * This class represents the empty sequence.
 */
public class EmptyProvider extends AbstractRefinable implements ChildReference {

	/** Create an instance with the empty sequence expression. */
	public EmptyProvider() {
		// The expression text comes from the shared empty-sequence constant, so every instance
		// carries the same lexical value.
		super( Expression.EMPTY.getLexicalValue() );
	}
	
	public void render( QNameTable nameTable, OutputSequence outputSequence, int depth ) throws TLException {
		outputSequence.storeElement( 0, Physical.NAMESPACE_PREFIX,
			nameTable.get( "http://www.query-engine.example/xquery/physical-plan", "empty-sequence" ), depth, null, true );
	}

	/** 
	 * Create a reference call the the sole instance of the empty sequence.
	 * {@inheritDoc}.
	 */
	public ByteCodeOutputStream render( final CompilerCache compilerCache, final ByteCodeOutputStream byteCodeOutputStream ) {
		byteCodeOutputStream.invoke( EmptySequence.GET_INSTANCE );
		// The false flag after the shared instance tells consumers there is no item.
		byteCodeOutputStream.push( false );
		return byteCodeOutputStream;
	}

	/**
	 * The usage is the cost of pushing the two items onto the stack. 
	 * {@inheritDoc}.
	 */
	public short getStackUsage() {
		// The two slots are the instance and the flag pushed by render().
		return 2;
	}

	/**
	 * The net usage is the cost of pushing the two items onto the stack. 
	 * {@inheritDoc}.
	 */
	public short getStackNetUsage() {
		return 2;
	}

	public final boolean isSingleton() {
		return false;
	}

	/** Push the empty sequence instance on the stack along with the flag false. */
	public final void push( final CompilerCache compilerCache, final ByteCodeOutputStream byteCodeOutputStream ) {
		// push and render emit identical code, so both stack counts stay at 2.
		render( compilerCache, byteCodeOutputStream );
	}

	/** {@inheritDoc}. */
	public final int getType() {
		return 1;
	}

	/** {@inheritDoc}. */
	public final void reference( final ByteCodeOutputStream byteCodeOutputStream, final CompilerCache compilerCache ) {
		// Unlike render(), this pushes only the instance with no flag.
		byteCodeOutputStream.invoke( EmptySequence.GET_INSTANCE );
	}

	/** {@inheritDoc} */
	public void defineDynamicRestrictions( CompilerCache compilerCache, ByteCodeOutputStream out ) {
		// Nothing to restrict for the empty sequence.
	}

	/** {@inheritDoc} */
	public ChildReference direct( final XQueryExpression expression, final int bias, final int count, final MetaReferenceSet references, final int depth ) {
		// The reference wraps this provider directly; the two false arguments are passed as given.
		return new Reference( expression, bias, references, this, depth, count, false, false );
	}

	/** {@inheritDoc} */
	public void setParent( Refinable parent ) {
		// have nothing to do for this method
	}

	/** {@inheritDoc} */
	public boolean needsParent() {
		return false;
	}

	/** {@inheritDoc} */
	public boolean passEmpty( boolean upward ) {
		// Returning false here means this provider does not pass the empty marker in either
		// direction.
		return false;
	}
}
