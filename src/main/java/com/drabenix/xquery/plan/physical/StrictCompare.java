/*
 * Compiles a comparison step that walks two providers together and yields one boolean. The
 * right-hand provider is reset for each left-hand item and skipped forward by the number of pairs
 * already passed. Shared slots drive the generated loop: the index counts pairs that passed, the
 * scanning counter holds how many right items are still to be skipped, and a temp slot holds
 * control flags during stack shuffles. setup must allocate these slots before preamble or render
 * emit code that uses them, and resetProvider zeroes the loop counters between evaluations.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.collation.Collation;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.dynamic.DynamicComparison;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.operator.Operator;

/**
 *    StrictCompare compares the values of two data sequences.
 *    The left hand side is walked in an outer loop, the right hand
 *    side is walked in an inner loop.
 * 
 * @see AbstractPhysicalStep
 */
public class StrictCompare extends GeneralCompare
{
	/**
	 * Set by usingDeepEqualSemantics; only then does render emit the NaN test for types 22, 18 and
	 * untyped comparisons.
	 */
	private boolean m_usingDeepEqualSemantics;
	/**
	 * When non-null, render compares through DynamicComparison.EQUAL_COLLATED with a looked-up
	 * Collation instead of the operator's dispatch method.
	 */
	private SaveAtomic m_collation;

	/**
	 * Allocated only for a singleton left side paired with a sequence on the right whose type
	 * needs an up-cast, so the cast runs once and later passes only check the class.
	 */
	private VarReference m_upCastCheckIndex;

	/**
	 * Number of pairs that passed so far; OR'd into a singleton's emptiness so that a singleton
	 * counts as used up once the index is non-zero.
	 */
	private VarReference m_indexVar;
	/**
	 * Right-hand items still to be skipped after the right side is reset; each re-entry decrements
	 * it by one and advances the right side.
	 */
	private VarReference m_scanningVar;
	private VarReference m_tempVar;
	private VarReference m_collationVar;

	public StrictCompare (
		XQueryExpression expression,
		Provider leftHandSide,
		Provider rightHandSide,
		Operator operator,
		int dataType)
	{
		super (expression, leftHandSide, rightHandSide, operator, dataType);

		// The right side must be resettable because render rewinds it after every pair that
		// passes.
		rightHandSide.require (Provider.RESET);

		m_setsEntryPoint = true;
	}


	//////////////////////////////////////////////////////////////////////////////
	//
	//	PhysicalStep:
	//
	//////////////////////////////////////////////////////////////////////////////

	public void render (
		QNameTable nameTable,
		OutputSequence output,
		int depth)
		throws TLException
	{
		// Shared counter so the element, each attribute and the optional text get consecutive item
		// numbers, starting at 1.
		int count = 0;

		output.storeElement (
			++count,
			Physical.NAMESPACE_PREFIX,
			nameTable.get ("http://www.physical-plan.example/xquery/physical-plan", "strict-compare"),
			depth, null, false);

		output.storeAttribute (
			++count,
			null,
			nameTable.get (null, "type"),
			DataTypes.NAMES [m_dataType],
			depth + 1, null, null, true);

		output.storeAttribute (
			++count,
			null,
			nameTable.get (null, "is-general"),
			XSBoolean.TRUE,
			depth + 1, null, null, true);

		output.storeAttribute (
			++count,
			null,
			nameTable.get (null, "operator"),
			m_operator.getName (),
			depth + 1, null, null, true);

		// The hash code serves as an identifier in the rendered plan, so two steps can be told
		// apart in the dump.
		output.storeAttribute (
			++count,
			null,
			nameTable.get (null, "id"),
			new XSInteger (this.hashCode ()),
			depth + 1, null, null, true);

		// The text child is written only when the expression has a lexical form; with four
		// attributes it then takes count 6.
		if (getLexicalForm () != null)
		{
			output.storeText
			(
				++count,
				getLexicalForm (),
				depth + 1,
				true
			);
		}
	}


	//////////////////////////////////////////////////////////////////////////////
	//
	//	Control Over States:
	//
	//////////////////////////////////////////////////////////////////////////////

	public void resetProvider (CompilerCache cache, ByteCodeOutputStream stream)
	{
		if (m_upCastCheckIndex != null)
		{
			stream.push (false);
			
			stream.store (m_upCastCheckIndex);
		}

		// The temp and collation slots are left alone here; preamble clears them as well.
		stream.push (0);

		stream.store (m_indexVar);

		stream.push (0);

		stream.store (m_scanningVar);

		super.resetProvider (cache, stream);
	}


	//////////////////////////////////////////////////////////////////////////////

	public void setup (CompilerCache cache)
	{
		super.setup (cache);

		// A singleton left side is compared against every right item, so its cast is worth caching
		// only when the right side can yield more than one item.
		if (m_leftHandSide.isSingleton () &&
			!m_rightHandSide.isSingleton ())
		{
			if (isUpCastRequired (m_leftHandSide.getType ()))
			{
				m_upCastCheckIndex = VarReference.create (ClassInfo.PRIMITIVE_BOOLEAN, cache);
			}
		}

		m_indexVar = VarReference.create (ClassInfo.PRIMITIVE_INT, cache);

		m_scanningVar = VarReference.create (ClassInfo.PRIMITIVE_INT, cache);

		m_tempVar = VarReference.create (ClassInfo.PRIMITIVE_INT, cache);

		// The collation slot exists only if collate was called before setup; calling collate later
		// leaves it unallocated.
		m_collationVar = m_collation != null
			? VarReference.create (Collation.CLASS, cache)
			: null;
	}


	//////////////////////////////////////////////////////////////////////////////

	public ByteCodeOutputStream preamble (
		CompilerCache cache,
		ByteCodeOutputStream stream)
	{
		if (m_upCastCheckIndex != null)
		{
			stream.push (false);

			stream.store (m_upCastCheckIndex);
		}

		stream.push (0);

		stream.store (m_indexVar);

		stream.push (0);

		stream.store (m_scanningVar);

		stream.push (0);

		stream.store (m_tempVar);

		if (m_collationVar != null)
		{
			stream.push (null);

			stream.store (m_collationVar);
		}

		return super.preamble (cache, stream);
	}


	//////////////////////////////////////////////////////////////////////////////
	//
	//	Byte Code Compilation:
	//
	//////////////////////////////////////////////////////////////////////////////

	protected ByteCodeOutputStream render (
		CompilerCache cache,
		ByteCodeOutputStream stream)
	{
		initialize (cache);

		// look up the collation once

		if (m_collationVar != null)
		{
			// The collation is fetched only while the slot is null, so a constant collation is
			// looked up once and reused across evaluations.
			stream.load (m_collationVar);

			int jumpIfNonNull = stream.ifNonNull ();

				stream.load (XQueryClassInstance.DYNAMIC_INDEX);

				m_collation.push (stream);

				stream.invoke (Collation.GET_INSTANCE);

				stream.store (m_collationVar);

			stream.land (jumpIfNonNull);
		}

		int jumpIfScanning = -1;

		// A non-zero scanning count means the right side was just reset and must be advanced past
		// items already paired.
		stream.load (m_scanningVar);

		int jumpAroundACMPEQ = stream.ifEqualToZero ();

			// need to scan for inner

			if (!m_rightHandSide.isSingleton ())
			{
				// Drops the right side's item and control value before handing control back to the
				// right provider for its next item.
				stream.pop2 ();

				stream.increment (m_scanningVar, -1);

				stream.takeControl (m_rightHandSide);
			}

		stream.land (jumpAroundACMPEQ);

		boolean aSingleton = m_leftHandSide.isSingleton ();

		boolean bSingleton = m_rightHandSide.isSingleton ();

		// Each branch leaves a control value per side: a singleton's is its emptiness OR'd with
		// the index, and a sequence's flag is flipped with xor 1.
		if (aSingleton && bSingleton)
		{
			stream.dup2 ();

			stream.invoke (XMLTypes.IS_EMPTY);	// 0 or 1

			stream.load (m_indexVar);	// 0 or 1

			stream.or (int.class);

			stream.swap ();

			stream.invoke (XMLTypes.IS_EMPTY);

			stream.load (m_indexVar);

			stream.or (int.class);
		}

		else if (aSingleton)
		{
			// The temp slot parks the right side's control value while the left singleton is
			// duplicated below it for the emptiness test.
			stream.store (m_tempVar);

			stream.swap ();

			stream.dupX1 ();

			stream.invoke (XMLTypes.IS_EMPTY); // 1 or 0

			stream.load (m_indexVar);

			stream.or (int.class);

			stream.load (m_tempVar);
		}

		else if (bSingleton)
		{
			stream.swap ();

			stream.push (1);

			stream.xor (int.class);

			stream.store (m_tempVar);

			stream.dup ();

			stream.invoke (XMLTypes.IS_EMPTY);

			stream.load (m_indexVar);

			stream.or (int.class);

			stream.load (m_tempVar);
		}

		else	// neither is a singleton
		{
			stream.push (1);

			stream.xor (int.class); // dualControl

			stream.store (m_tempVar);

			stream.swap ();

			stream.push (1);

			stream.xor (int.class); // dualControl

			stream.load (m_tempVar);
		}

		// [outerControl | 1 | innerControl]

		stream.add (int.class);
								// 0 1 or 2

		// a[ eq b ]

		stream.dup ();

		// A sum of 2 means both sides are used up, which ends the walk with true.
		int jumpIfDuality = stream.ifEqualTo (2);

		// A sum of 1 means exactly one side is used up, which leads to false; only a sum of 0
		// reaches the comparison.
		int jumpIfInnerControl = stream.ifNotEqualToZero ();

		// innerFrame

		if (!m_rightHandSide.isSingleton ()) // B will be an item
		{
			stream.invoke (XMLTypes.GET_TYPED_VALUE);
		}

		// typeCheck swap on upCast

		typeCheck (cache, stream, m_rightHandSide,m_rightUpCastVar);

		// outerFrame

		stream.swap ();

		if (!m_leftHandSide.isSingleton ())
		{
			stream.invoke (XMLTypes.GET_TYPED_VALUE);
		}

		// typeCheck

		typeCheck (cache, stream, m_leftHandSide,m_leftUpCastVar);

		// Special Case, Deep-Equal: NaN compares as not equal

		int jumpIfNegative = -1;
		
		// With deep-equal semantics, a NaN on these types bypasses the operator and pushes 0 as
		// the comparison result.
		if (m_usingDeepEqualSemantics &&
			(m_dataType == 22 ||
			m_dataType == 18 ||
			AnalysisTools.isUntyped (m_dataType)))
		{
			stream.dup2 ();

			stream.invoke (Numerics.IS_NAN);

			int jumpIfNotNaN = stream.ifEqualToZero ();

				stream.pop2 ();

				stream.push (0);

				jumpIfNegative = stream.jumpTo ();

			stream.land (jumpIfNotNaN);
		}

		if (m_collationVar != null)
		{
			stream.load (XQueryClassInstance.DYNAMIC_INDEX);

			// dupX2 followed by pop moves the dynamic context below the two operands, giving the
			// argument order EQUAL_COLLATED expects.
			stream.dupX2 ();

			stream.pop ();
			
			stream.load (m_collationVar);

			stream.invoke (DynamicComparison.EQUAL_COLLATED);
		}
		else
		{
			stream.invoke (m_operator.dispatch (m_dataType, false));
		}
		
		stream.land (jumpIfNegative);

		// A non-zero comparison result jumps straight to pushing false; a zero result records the
		// pair and moves the left side on.
		int jumpAroundIncrement = stream.ifNotEqualToZero ();

			// After the increment, scanning is set to the new index; for example, with an index of
			// 2, the rewound right side skips two items before its next compare.
			stream.increment (m_indexVar, 1);

			stream.load (m_indexVar);

			stream.store (m_scanningVar);

			m_rightHandSide.reset (cache, stream);

			stream.takeControl (m_leftHandSide);

		// Both-used-up exit: the sum and the two operands are discarded before true is pushed.
		stream.land (jumpIfDuality);

		stream.pop ();

		stream.pop2 ();

		stream.push (true);

		int jumpAroundResult = stream.jumpTo ();

		// One-side-used-up exit: only the two operands remain, since the branch test consumed the
		// sum.
		stream.land (jumpIfInnerControl);

		stream.pop2 ();

		stream.land (jumpAroundIncrement);

		stream.land (jumpIfScanning);

		stream.push (false);

		stream.land (jumpAroundResult);

		// Both providers are rewound on every exit, so the next evaluation starts from their first
		// items.
		m_rightHandSide.reset (cache, stream);

		m_leftHandSide.reset (cache, stream);


		if (Debug.DEBUG)
		{
			Debug.render(cache, stream, stream.size (), Debug.REPORT_INT);
		}

		stream.invoke (XMLTypes.GET_BOOLEAN);

		if (isTracingEnabled ())
		{
			stream.traceObject ("result of comparison", getLexicalForm ());
		}

		// A varying collation is cleared after each run, so the next run looks it up again.
		if (m_collationVar != null &&
			m_collation.isVarying ())
		{
			stream.push (null);

			stream.store (m_collationVar);
		}

		// The result is stored before the entry point is set and then reloaded, so code entering
		// at that point finds it in the slot.
		stream.store (m_resultIndex);

		setEntryPoint (stream, cache);

			stream.load (m_resultIndex);

		return stream;
	}


	//////////////////////////////////////////////////////////////////////////////

	public short getStackUsage ()
	{
		return 10;
       	}

	//////////////////////////////////////////////////////////////////////////////

	public short getStackNetUsage ()
	{
		// Each sequence side takes an item and a control value off the stack and a singleton takes
		// one value, with one result pushed; two sequences give -2 - 2 + 1 = -3.
		return (short) (-(m_leftHandSide.isSingleton () ? 1 : 2)
			+ -(m_rightHandSide.isSingleton () ? 1 : 2) + 1);
       	}

	//////////////////////////////////////////////////////////////////////////////

	public boolean requiresPartialPushdown ()
	{
		return true;
	}


	//////////////////////////////////////////////////////////////////////////////
	//
	//	Control Over Deep-Equal:
	//
	//////////////////////////////////////////////////////////////////////////////

	public final void usingDeepEqualSemantics ()
	{
		m_usingDeepEqualSemantics = true;
	}


	//////////////////////////////////////////////////////////////////////////////
	//
	//	Control Over Collation:
	//
	//////////////////////////////////////////////////////////////////////////////

	public final void collate (SaveAtomic collation)
	{
		m_collation = collation;
	}


	//////////////////////////////////////////////////////////////////////////////
	//
	//	Type Checking:
	//
	//////////////////////////////////////////////////////////////////////////////

	private boolean isUpCastRequired (int type)
	{
		// No up-cast is needed when an untyped value meets comparison type 48, or when the type is
		// a subtype of an untyped comparison type.
		return ! ((m_dataType == 48 &&
			AnalysisTools.isUntyped (type)) ||
			(AnalysisTools.subClassOf (type, m_dataType, StaticContext.getInstance ()) &&
			AnalysisTools.isUntyped (m_dataType)));
	}
	
	public void typeCheck (
		CompilerCache cache,
		ByteCodeOutputStream stream,
		Provider provider,
		boolean isLeftHandSide,
		VarReference storage)
	{
		int providerType = provider.getType ();

		// an untyped value compared as type 48 needs no conversion

		if (m_dataType == 48 && AnalysisTools.isUntyped (providerType))
		{
			// Mirrors the first exemption in isUpCastRequired: no cast and no check is emitted.
			return;
		}

		// if not a subclass of the comparison type, cast the value

		if (!AnalysisTools.subClassOf (providerType, m_dataType, StaticContext.getInstance ()))
		{
			int jumpIfNoCheckRequired = -1;

			// For the cached left singleton, the first pass sets the flag and casts; later passes
			// jump to the class check only.
			if (m_upCastCheckIndex != null && isLeftHandSide)
			{
				stream.load (m_upCastCheckIndex);

				jumpIfNoCheckRequired = stream.ifNotEqualToZero ();

				stream.increment (m_upCastCheckIndex, 1);
			}

			// The cast target slot is allocated on first use with the comparison data type and
			// shared by later calls passing the same reference.
			if (!storage.isInitialized ())
			{
				storage.allocate (cache, m_dataType);
			}

			stream.load (storage);

			stream.dupX1 ();

			stream.swap ();

			stream.invokeXQueryCast (provider.getLexicalForm ());

			if (m_upCastCheckIndex != null && isLeftHandSide)
			{
				int jumpAroundCheck = stream.jumpTo ();

				stream.land (jumpIfNoCheckRequired);

				stream.checkCast (
					provider.getLexicalForm (),
					XMLTypes.getClassInfo (m_dataType));

				stream.land (jumpAroundCheck);
			}
		}
		else if (!AnalysisTools.isUntyped (m_dataType))
		{
			// A typed subtype still gets a class check so that the comparison method receives the
			// class it expects.
			stream.checkCast (
				provider.getLexicalForm (),
				XMLTypes.getClassInfo (m_dataType));
		}
	}
}
