/*
 * Compares two nodes, each taken from a CheckNodeSingle over a node sequence, through a comparator
 * picked by the operator. preamble fetches that comparator once and stores it. render drops the
 * four stack words that the operand checks left and compares the two nodes' unique ids. For
 * not-equals it inverts the boolean item, then resets both operands so that they can be read
 * again.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.dynamic.Nodes;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.operator.NotEquals;
import com.drabenix.xquery.operator.Operator;
import com.drabenix.xquery.plan.physical.verify.CheckNodeSingle;

public class NodeCompare extends Compare
{
	/**
	 * Operand checks; render reads each node through pushUniqueId rather than from the stack.
	 */
	private final CheckNodeSingle m_left;
	private final CheckNodeSingle m_right;

	/**
	 * Comparator for the operator, fetched in preamble and reused on every render pass.
	 */
	private VarReference m_nodeComparatorVar;

	private static final CharArrayReference LOCAL_NAME = new CharString( "node-compare" );
	private static final String TYPE = "type";
	private static final String OPERATOR = "operator";

	public NodeCompare( XQueryExpression expression, CheckNodeSingle lhs, CheckNodeSingle rhs, Operator operator )
	{
		super( expression, lhs, rhs, operator, 1 );

		assert lhs.isSingleton() == false : "NodeCompare(): lhs is not a sequence.";
		assert rhs.isSingleton() == false : "NodeCompare(): rhs is not a sequence.";

		m_left = lhs;
		m_right = rhs;

		// Only the right operand is asked for RESET here; render resets both after each
		// comparison.
		m_right.require( Provider.RESET );
	}

	@Override
	public final char getDisposition()
	{
		return '!';
	}

	@Override
	public void render( QNameTable nameTable, OutputSequence outputSequence,
	      int depth ) throws TLException
	{
		assert nameTable != null : "PhysicalCompare::render(): nameTable is null.";
		assert outputSequence != null : "PhysicalCompare::render(): outputSequence is null.";

		QName nodeCompare = nameTable.get( Physical.NAMESPACE_URI, LOCAL_NAME );
		QName outputType = nameTable.get( null, TYPE );
		QName outputOperator = nameTable.get( null, OPERATOR );

		outputSequence.storeElement( 1,
		                          Physical.NAMESPACE_PREFIX, nodeCompare, depth,
		                          null, true );
		outputSequence.storeAttribute( 2, null, outputType,
		                            DataTypes.NAMES[m_dataType], depth + 1,
		                            null, null, true );
		outputSequence.storeAttribute( 3, null, outputOperator,
		                            m_operator.getName(), depth + 1, null,
		                            null, true );
	}

	@Override
	public void setup( CompilerCache cache )
	{
		super.setup( cache );

		m_nodeComparatorVar = VarReference.create( Nodes.CLASS, cache );	
	}

	@Override
	public ByteCodeOutputStream preamble( CompilerCache cache,	ByteCodeOutputStream stream )
	{
		stream.push( m_operator.getIdentifier() );
		stream.invoke( Nodes.GET_COMPARATOR );
		stream.store( m_nodeComparatorVar );
		
		return stream;
	}

	@Override
	protected ByteCodeOutputStream render( CompilerCache cache, 
	                                       ByteCodeOutputStream stream )
	{
		cache.addInitializer( this );
		
		// Two POP2 remove four stack words of operand values, since the nodes are read again
		// through their unique ids; with one result pushed back, this gives the net usage of -3.
		stream.write( ByteCode.POP2 );
		stream.write( ByteCode.POP2 );
		stream.load( m_nodeComparatorVar );
		
		m_left.pushUniqueId( stream );
		m_right.pushUniqueId( stream );
		
		stream.invoke( Nodes.COMPARE );

		// Not-equals is computed as the inverse: the boolean item is unwrapped, XORed with true (1
		// ^ 1 = 0, 0 ^ 1 = 1) and wrapped again.
		if ( m_operator == NotEquals.getInstance() )
		{
			stream.invoke( XMLTypes.GET_BOOLEAN_VALUE );
			stream.push( true );
			stream.write( ByteCode.IXOR );
			stream.invoke( XMLTypes.GET_BOOLEAN );
		}
	
		// Resetting both operands after the comparison lets them be read again on the next
		// evaluation.
		m_left.reset( cache, stream );
		m_right.reset( cache, stream );
		
		return stream;
	}

	public short getStackUsage()
	{
		return 7;
	}
	
	@Override
	public short getStackNetUsage()
	{
		return -3;
	}
	
	@Override
	public int getType()
	{
		return 12;
	}
	
	@Override
	public final boolean isGeneral()
	{
		return false;
	}
}
