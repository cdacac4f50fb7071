package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.VirtualHierarchy;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.metadata.CompoundMetaReferenceSet;
import com.drabenix.xquery.plan.physical.sequence.EmptyProvider;
import com.drabenix.xquery.plan.physical.sequence.Single2Sequence;
import com.drabenix.xquery.plan.physical.sequence.VirtualReference;

import java.util.ArrayList;
import java.util.List;

/**
 * The host class for if-then-else invocations.  Optionally executes
 * one of two operations, depending on the result of a test provider.
 * 
 */
public class BeginIf extends AbstractRefinable implements Virtual
{
	/**
	 * The test: if true, execute true, else execute false. 
	 */
	private final Provider m_test;
	
	/**
	 * The alternative to pursue when the test evaluates to true.
	 */
	private Provider m_trueValue;

	/**
	 * The alternative to pursue when the test evaluates to false.
	 */
	private Provider m_falseValue;

	/**
	 * The corresponding else operation.
	 */
	private BeginElse m_beginElse;
	
	/**
	 * A pointer to the exit point for the if-then-else operations.
	 */	
	private EndIf m_endIf;
	
	/**
	 * The chain of virtual references created from this construct.
	 */
	private VirtualReference m_virtualReference;
	
	/**
	 * If <code>true</code>, then this operator is compiled as a direct
	 * composition, and the alternatives are not compiled behind a
	 * separate entry point.
	 */
	private boolean m_isDirectComposition;
	
	/**
	 * The alternative to reference: -1 for either (decided at run time),
	 * 0 for the true alternative, 1 for the false alternative.
	 */
	private int m_target;
	
	/**
	 * The meta references included by the two alternatives.
	 **/
	private CompoundMetaReferenceSet m_included;
	
	/**
	 * The hierarchy passed to any virtual references.
	 */
	private VarReference m_hierarchyVar;
	
	/**
	 * A variable to hold the truth value of the test at run time.
	 */
	private VarReference m_truthVar;
	
	/**
	 * Allocates a new "if" expression.
	 * 
	 * @param expr  the parser expression component
	 * @param test  the condition to be evaluated
	 * @param isDirectComposition  direct composition
	 */
	public BeginIf(XQueryExpression expr, Provider test, boolean isDirectComposition)
	{
		super(expr);
		// With direct composition the alternatives are not compiled behind a separate entry point,
		// so no entry point is set.
		m_setsEntryPoint = !isDirectComposition;
		m_test = test;
		m_endIf = new EndIf(this);
		m_beginElse = new BeginElse(this, m_endIf);
		m_isDirectComposition = isDirectComposition;
		m_hierarchyVar = new VarReference(VirtualHierarchy.CLASS);
		// -1 leaves the choice of alternative to the stored truth value at run time; target() may
		// fix it to 0 or 1.
		m_target = -1;
	}


 /**
   * Transcribes the optimization state to the provided
   * physical plan (PPT) rendering.
   */
	public void render(QNameTable qntab,
											 OutputSequence output,
											 int level)
		throws TLException
	{
		output.storeElement(0, Physical.NAMESPACE_PREFIX,
												qntab.get("http://www.planvendor.example/xquery/physical-plan", "begin-if"),
												level, null, false);
	}	
	
	/**
	 * @see com.drabenix.xquery.plan.physical.AbstractPhysicalStep#setup(CompilerCache)
	 */
	public void setup(CompilerCache cache) 
	{	
		// The truth variable is created here, after super.setup, and must exist before preamble or
		// render store into it.
		super.setup(cache);
		//allocate a variable to manage the truth value...
		m_truthVar = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, cache);
		m_hierarchyVar.allocate(cache);
	}
	
  /**
   * @see com.drabenix.xquery.plan.physical.AbstractPhysicalStep#preamble(CompilerCache, ByteCodeOutputStream)
   */
	public ByteCodeOutputStream preamble(CompilerCache cache,
                                   ByteCodeOutputStream out)
	{	
		//initialize the variable to reflect a false state.
		out.push(false);
		// Starting false means a later push or reference takes the false alternative unless render
		// has run the test and stored true.
		out.store(m_truthVar);
		// A fresh hierarchy is created once per run and kept for the virtual references built in
		// indirect and direct.
		out.invoke(VirtualHierarchy.CREATE);
		out.store(m_hierarchyVar);
		
		return out;
	}
	
	
	/**
	 * @see com.drabenix.xquery.plan.physical.AbstractRefinable#install(CompilerCache, ByteCodeOutputStream)
	 */
	public ByteCodeOutputStream install(CompilerCache cache,
 	                               ByteCodeOutputStream out)
	{
		// The order matters: initializeLast, then the code from render, then doBackPatch to
		// resolve the jumps that render left open.
		initializeLast(cache, out);
		render(cache, out);
		doBackPatch(out);
		return out;
	} 

	/**                            
	 * Returns the code sequence required to execute this operation.
	 * 
	 * @param cache  the compilation state
	 * @param out  the code stream
	 */
	public ByteCodeOutputStream render(CompilerCache cache, 
																		 ByteCodeOutputStream out)
	{
		/**
 		 * add to cache 
		 **/
		cache.addInitializer(this);
	
		/**
		 * fetch the boolean value..
		 **/
		out.invoke(XMLTypes.GET_BOOLEAN_VALUE);
		
		/**
		 * set up the test
		 * dup; store $_truth
		 **/
		out.dup();
		// The dup keeps one copy of the truth value on the stack for ifNotEqualToZero below while
		// the other is saved for push and reference.
		out.store(m_truthVar);
		
		//reset the selection sequence..
		m_test.reset(cache, out);
		
		/**
		 * check for non-zero value...
		 **/
		int  alt1   = out.ifNotEqualToZero();
		
		// mark the hierarchy and transfer control to the else branch
		if (m_virtualReference != null)
		{
			// Marking target 1 tells the virtual hierarchy that the false alternative is the live
			// one before control goes to the else branch.
			out.load(m_hierarchyVar);
			out.push(1);
			out.invoke(VirtualHierarchy.TARGET);
		}
		out.write(ByteCode.GOTO);
		// The goto opcode written above gets its offset from takeControl, so nothing may be
		// emitted between the two.
		m_beginElse.takeControl(out);

		// now, for the "else" component...unless composing directly,
		// compile the alternative 
		if (!m_isDirectComposition)
		{
			// The entry point reloads the saved truth value because the stack value from the first
			// test does not reach this point.
			setEntryPoint(out, cache);
			//retest the stored truth value...
			out.load(m_truthVar);
			// Zero means false: fall through to the true alternative, or jump to alt2 for the
			// false one.
			int alt2 = out.ifEqualToZero();
			out.write(ByteCode.GOTO);
			m_trueValue.takeControl(out);
			
			//now, the false value...
			out.land(alt2);
			out.write(ByteCode.GOTO);
			m_falseValue.takeControl(out);
		}
		
		//and finally, at the end of the result...
		out.land(alt1);
		if (m_virtualReference != null)
		{
			out.load(m_hierarchyVar);
			out.push(0);
			out.invoke(VirtualHierarchy.TARGET);
		}
		return out;
	}
	
	/**
	 * @see com.drabenix.xquery.plan.physical.Provider#getStackUsage() 
	 */
	public short getStackUsage() 
	{
		// Three slots cover the boolean, its dup and one pushed argument while the hierarchy is
		// marked.
		return 3;
	}

	/**
	 * @see com.drabenix.xquery.plan.physical.Provider#getStackNetUsage() 
	 */
	public short getStackNetUsage() 
	{
		return 1;
	}

	/**
	 * @see Provider#isSingleton()
	 */
	public final boolean isSingleton()
	{
		// Both alternatives must be set through associate before this is called; either branch can
		// be taken, so both must be singletons.
		return m_trueValue.isSingleton() && m_falseValue.isSingleton();
	}		

	/**
	 * @see Provider#getType()
	 */
	public final int getType()
	{
		//if the two components are of different types, 
		//return the lowest common ancestor.
		int t = m_trueValue.getType(), f = m_falseValue.getType();
		int type = AnalysisTools.lowestCommonAncestor(t, f, StaticContext.getInstance());
		// A numeric pair gives the promoted type, which one branch's value does not have, and an
		// untypedAtomic branch is no subtype of the other's type: the branches then share only
		// xdt:anyAtomicType.
		return t == f || AnalysisTools.subClassOf(t, type, StaticContext.getInstance())
				&& AnalysisTools.subClassOf(f, type, StaticContext.getInstance()) ? type : 3;
	}		

	/**
	 * @see Provider#push(CompilerCache, ByteCodeOutputStream)
	 */
	public void push(CompilerCache cache, ByteCodeOutputStream out)
	{
		/**
		 * invoke
		 *   load truth
		 *   ifeq alternative
		 *     push true value
		 *   goto exit 
		 *   <alternative>
		 *     push false value
		 *   <exit>
		 **/
		out.load(m_truthVar);
		// Zero in the truth variable selects the false alternative; each branch leaves exactly one
		// value, so the join sees the same stack depth.
		int  alt1   = out.ifEqualToZero();
		m_trueValue.push(cache, out);
		int  join  = out.jumpTo();
		out.land(alt1);
		m_falseValue.push(cache, out);
		out.land(join);
	}		
	
	/**
	 * Passes the requirement on to both alternatives.
	 */
	public final void require(int requirement)
	{
		m_trueValue.require(requirement);
		m_falseValue.require(requirement);
	}
	
	/**
	 * @see com.drabenix.xquery.plan.physical.Provider#indirect(XQueryExpression, int, int, boolean)
	 */
	public Provider indirect(XQueryExpression expr, int disposition, int included, boolean useScope)
	{
		// A singleton on both sides, or a single binding that needs no load (as a sequence does),
		// defers to the plain indirection; otherwise each alternative is wrapped and listed in
		// order, true first and then false.
		if (!(m_trueValue.isSingleton() && m_falseValue.isSingleton()) && (!useScope || AbstractReference.mustLoad(4, disposition)))
		{
		  // the composite is a list of the trueValue and falseValue
			// clauses...so first, get the two objects to build
			// a list of references...
			List objects = new ArrayList();
			Provider trueValue;
			Provider falseValue;
	
			if (m_trueValue.isRefinable())
			{
				//get all components referenced in the other pieces.
				Refinable trueRef = (Refinable)m_trueValue;
				// Refinable alternatives give indirect references of their own: a direct one would
				// reset the alternative, which the binding is iterating.
				trueValue = trueRef.getIndirect(expr, disposition, included, useScope);
			}
			else
			{
				// A single value packed into a sequence is read through a view of its own, not
				// through the packing sequence the binding iterates.
				trueValue = m_trueValue.indirect(expr, disposition, included, useScope && !(m_trueValue instanceof Single2Sequence));
			}
			
			if (m_falseValue.isRefinable())
			{
				//get all components referenced in the other pieces.
				Refinable falseRef = (Refinable)m_falseValue;
				falseValue = falseRef.getIndirect(expr, disposition, included, useScope);
			}
			else
			{
				falseValue = m_falseValue.indirect(expr, disposition, included, useScope && !(m_falseValue instanceof Single2Sequence));
			}	
			objects.add(trueValue);
			objects.add(falseValue);
			
			//now, prepare the virtual step.
			VirtualReference vs = new VirtualReference(expr, this, m_hierarchyVar, 
																								 this,
																								 objects, disposition, 
																								 getAxis(), 
																								 included, true, useScope);							   
			// Each new virtual reference is chained after the first, so all of them receive the
			// hierarchy target marks emitted in render.
			if (m_virtualReference == null)
			{
				m_virtualReference = vs;
			}
			else
			{
				m_virtualReference.setNextRef(vs);
			}

			return vs;
		}
		else
		{
			return super.indirect(expr, disposition, included, useScope);
		}
	}		 
	
	/**
	 * Resets both alternatives.
	 */
	public void resetProvider(CompilerCache cache,
															 ByteCodeOutputStream out) 
	{
		m_trueValue.reset(cache, out);
		m_falseValue.reset(cache, out);
	}
		
	/**
	 * Returns the meta references included by the two alternatives.
	 */
	public MetaReferenceSet getIncluded() 
	{
		// The set is built lazily and kept; slot 0 is the true alternative and slot 1 the false,
		// and a non-refinable side includes everything.
		if (m_included == null)
		{
			m_included = new CompoundMetaReferenceSet(2);
			m_included.associate(0, m_trueValue.isRefinable() ?
								        ((Refinable)m_trueValue).getIncluded() : Refinable.INCLUDE_ALL);
			m_included.associate(1, m_falseValue.isRefinable() ?
								        ((Refinable)m_falseValue).getIncluded() : Refinable.INCLUDE_ALL);
		}													 
		return m_included;
	}

	/**
	 * Returns <code>true</code> if this expression has a sub-part
	 * which may be further refined.
	 */
	public boolean isRefinable()
	{
		return m_trueValue.isRefinable() || m_falseValue.isRefinable();
	}
	

	/**
	 * Creates a virtual reference over the references of both alternatives.
	 * 
	 * @param expr  the parser expression component
	 * @param disposition  the structural relationship from the
	 *                     original path expression
	 * @param axis the axis along which to obtain values
	 * @param meta  the meta-reference set of included components
	 * @param included  the included kinds
	 * 
	 * @see com.drabenix.xquery.plan.physical.Refinable#direct(XQueryExpression, int, int, MetaReferenceSet, int)
	 */			
	public ChildReference direct(XQueryExpression expr, int disposition, int axis, MetaReferenceSet meta, int included)
	{
		MetaReferenceSet trueSet, falseSet;
		// A non-compound set applies to the true alternative only; the false side gets the empty
		// set and so becomes an EmptyProvider below.
		if (meta.isCompound())
		{
			trueSet  = ((CompoundMetaReferenceSet) meta).getReferenceSet(0);
			falseSet = ((CompoundMetaReferenceSet) meta).getReferenceSet(1);
		}
		else
		{
			trueSet = meta;
			falseSet = MetaReferenceSet.EMPTY;
		}
		
		
		//get all components referenced in the other pieces.
		ChildReference cr1, cr2;
		if (m_trueValue.isRefinable())
		{
			cr1 = ((Refinable) m_trueValue).direct(expr, disposition, axis, trueSet, included);
		}
		else
		{
			cr1 = new EmptyProvider();
		}
			
		if (m_falseValue.isRefinable() && !falseSet.isEmpty())
		{
			cr2 = ((Refinable) m_falseValue).direct(expr,  disposition, axis, falseSet, included);
		}
		else
		{
			cr2 = new EmptyProvider();
		}
		
		//now, prepare the virtual step.
		List source = new ArrayList();
		source.add(cr1);
		source.add(cr2);
		
		// Unlike indirect, axis comes before disposition here and the last two flags are false.
		VirtualReference vs = new  VirtualReference(expr, this, m_hierarchyVar, this, source, axis, disposition, included, false, false);
		if (m_virtualReference == null)
		{
			m_virtualReference = vs;
		}
		else
		{
			m_virtualReference.setNextRef(vs);
		}
		return vs;	
	}
		


	/**
	 * Creates a reference to the data provided by the given source.
	 * 
	 * @see Refinable#reference(ByteCodeOutputStream, CompilerCache)
	 */
	public void reference(ByteCodeOutputStream out, CompilerCache cache)
	{
		// With no fixed target the choice is made at run time from the truth variable; either
		// branch leaves one sequence on the stack.
		if (m_target == -1)
		{
			// load truth
			// ifeq <falseValue>
			//   reference trueValue (or empty sequence)
			// goto exit
			// <falseValue>
			//   reference falseValue (or empty sequence)
			// <exit>
			out.load(m_truthVar);
			int test = out.ifEqualToZero();
	
			//now, reference the "true" component if it is refinable;
			//if not, substitute an empty sequence.
			if (m_trueValue.isRefinable())
			{ 
				((Refinable)m_trueValue).reference(out, cache);
			}
			else
			{
				out.invoke(EmptySequence.GET_INSTANCE);
			}
			int exit = out.jumpTo();

			//now, the false value...
			out.land(test);
			if (m_falseValue.isRefinable())
			{
				((Refinable)m_falseValue).reference(out, cache);
			}
			else
			{
				out.invoke(EmptySequence.GET_INSTANCE);
			}
			out.land(exit);
		}
		else
		{
			reference(m_target, out, cache);
		}
	}
		
		
	/**
	 * Establishes which alternative should be referenced.
	 * 
	 * @param target  -1 for either, 0 for "true", 1 for "false"
	 */
	public void target(int target)
	{
		assert (target == -1 || 
							target == 0 || 
							target == 1);
		m_target = target;
	}	
	
		
	/**
	 * Creates a reference to the data provided by the given source.
	 * 
	 * @param alternative  the alternative, either 0 (for "true")
	 *                     or 1 (for "false")
	 * @see Refinable#reference(ByteCodeOutputStream, CompilerCache)
	 */
	public void reference(int alternative, ByteCodeOutputStream out, CompilerCache cache)
	{
		// 0 selects the true alternative and 1 the false; a non-refinable alternative yields the
		// empty sequence.
		assert(alternative >=0 && alternative <= 1);
		Provider provider = alternative == 0 ? m_trueValue : m_falseValue;
		if (provider.isRefinable())
		{
			((Refinable)provider).reference(out, cache);
		}
		else
		{
			out.invoke(EmptySequence.GET_INSTANCE);
		}
	}	

	/**
	 * Returns the "then" component of this construct.
	 *
	 * @return a pointer to the component
	 */ 		
	public final Provider getTrue()
	{
		return m_trueValue;
	}
	
	/**
	 * Returns the "else" component of this construct.
	 *
	 * @return a pointer to the component
	 */ 		
	public final BeginElse getElse()
	{
		return m_beginElse;
	}
	
	/**
	 * Returns the "end-if" component of this construct.
	 *
	 * @return a pointer to the component
	 */ 		
	public final EndIf getEndIf()
	{
		return m_endIf;
	}
	
	/**
	 * Associates the two Provider component of this expression.
	 *
	 * @param trueValue the TRUE component
 	 * @param falseValue the FALSE component
	 */
	public final void associate(Provider trueValue, Provider falseValue)
	{
		// Both must be set before setup or render, since most methods dereference them without a
		// null check.
		m_trueValue = trueValue;
		m_falseValue = falseValue;
	}
}
