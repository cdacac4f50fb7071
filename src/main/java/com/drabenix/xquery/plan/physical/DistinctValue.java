/*
 * Generates bytecode that drops repeated values from a provider's item stream. For each item, the
 * emitted code takes the item's typed value, casts or checks it, and lets only the first NaN
 * through. It then hashes the value, with a collation when one is given, and asks a
 * HashDistinctFilter for earlier values with that hash through BEGIN and NEXT. Each candidate is
 * compared with a collated or type-dispatched equality; when the candidates run out, the value is
 * added with ADD and the item flows on. preamble and render use the locals that setup creates, and
 * the filter, NaN counter and collation locals persist across items until resetProvider restores
 * them.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.JavaLang;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.collation.Collation;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.dynamic.DynamicComparison;
import com.drabenix.xquery.dynamic.QueryProgram;
import com.drabenix.xquery.dynamic.distinct.HashDistinctFilter;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.operator.Equals;

public class DistinctValue extends AbstractProvider
{
  protected final Provider m_provider;

  /**
   * Collation source; null means plain hashCode and the type-dispatched equality are used,
   * otherwise the collation is resolved at run time into m_collationVar.
   */
  private final SaveAtomic m_collation;

  /**
   * True when AnalysisTools finds the provider's static type untyped; it selects the run-time
   * type-id test in typeCheck, always enables NaN counting and is passed to the HashDistinctFilter
   * constructor.
   */
  protected boolean m_isUntyped;

  /**
   * Set only by forceCast; it makes setup and typeCheck take the cast path even when the provider
   * type already subclasses the result type.
   */
  protected boolean m_forceCast;

  /**
   * Local holding the HashDistinctFilter, created lazily by getFilterIndex so preamble, render,
   * cleanUp and resetProvider all address the same slot.
   */
  private VarReference m_filter;

  private VarReference m_upCastVar;

  /**
   * Local int counter passed through checkNaN on every item; -1 means no NaN has been seen in this
   * pass.
   */
  private VarReference m_notANumberCheckVar;

  /**
   * Local caching the resolved Collation; it stays null until the first item of a pass looks it
   * up.
   */
  private VarReference m_collationVar;

  private static final ClassInfo CLASS = new ClassInfo(DistinctValue.class);

  /**
   * Describes the static checkNaN below so the generated code can call it with a typed value and
   * the current counter.
   */
  private static final MethodInfo CHECK_NAN = new MethodInfo(CLASS,"checkNaN", new Class[]{TypedValue.class, int.class},int.class);

  public DistinctValue(XQueryExpression expression, Provider provider,SaveAtomic collation)
  {
    super(expression);
    assert provider != null;

    m_provider = provider;
    m_collation = collation;

    // Decided once from the provider's static type; setup, typeCheck and render all branch on it.
    m_isUntyped = AnalysisTools.isUntyped(provider.getType());
  }

  @Override
  public void render(QNameTable qNameTable,OutputSequence outputSequence,int scope) throws TLException
  {
    QName name = qNameTable.get("http://www.xquery-engine.example/xquery/physical-plan","distinct");

    outputSequence.storeElement(1, Physical.NAMESPACE_PREFIX,name, scope, null, true);
  }

  @Override
  public void setup(CompilerCache compilerCache)
  {
    super.setup(compilerCache);
    
    // A cast target exists for all untyped input, but for typed input only when a cast is forced
    // or the provider type is not a subclass of the result type, the same test typeCheck uses to
    // choose a cast over a checked cast.
    if (m_isUntyped)
    {
      m_upCastVar = VarReference.create(48,compilerCache);
    }
    else if (m_forceCast || !AnalysisTools.subClassOf(
        m_provider.getType(),getType(),StaticContext.getInstance() ))
    {
      m_upCastVar = VarReference.create(getType(),compilerCache);
    }

    int type = m_provider.getType();

    // for NaN testing
    if (m_isUntyped ||
        type == 18 ||
        type == 22 )
    {
      m_notANumberCheckVar = VarReference.create(ClassInfo.PRIMITIVE_INT,compilerCache);
    }

    if (m_collation != null)
    {
      m_collationVar = VarReference.create(Collation.CLASS,compilerCache);
    }
  }
  

  public final short getStackUsage()
  {
    return (short)(m_provider.getStackUsage() + 6);
  }

  public final short getStackNetUsage()
  {
    return m_collation != null ? (short)-1 : (short)0;
  }

  @Override
  public ByteCodeOutputStream preamble(CompilerCache compilerCache,ByteCodeOutputStream byteCodeOutputStream)
  {
    // A fresh filter is built per run, told whether input is untyped, before any item is rendered.
    byteCodeOutputStream.newObject(HashDistinctFilter.CLASS);
    byteCodeOutputStream.dup();
    byteCodeOutputStream.push(m_isUntyped);
    byteCodeOutputStream.invoke(HashDistinctFilter.CONSTRUCTOR);
    byteCodeOutputStream.store(getFilterIndex(compilerCache));

    if (m_notANumberCheckVar != null)
    {
      // -1 is the no-NaN state checkNaN expects, so the first NaN returns 0 and is kept.
      byteCodeOutputStream.push(-1);
      byteCodeOutputStream.store(m_notANumberCheckVar);
    }

    if (m_collation != null)
    {
      // Null makes the first item resolve the collation.
      byteCodeOutputStream.push(null);
      byteCodeOutputStream.store(m_collationVar);
    }

    return byteCodeOutputStream;
  }

  @Override
  public ByteCodeOutputStream render(CompilerCache compilerCache,ByteCodeOutputStream byteCodeOutputStream)
  {
    // A singleton provider cannot repeat a value, so nothing is emitted and its item passes
    // through untouched.
    if (!m_provider.isSingleton())
    {
      compilerCache.addInitializer(this);

      if (m_collation != null)
      {
        // initialize the collation if not yet set
        byteCodeOutputStream.load(m_collationVar);
        int ifNotNull = byteCodeOutputStream.ifNonNull();

        byteCodeOutputStream.load(XQueryClassInstance.THIS);
        byteCodeOutputStream.load(XQueryClassInstance.DYNAMIC_INDEX);
        byteCodeOutputStream.invoke(QueryProgram.GET_PROGRAM_QUERY_RUNTIME);
        m_collation.push(byteCodeOutputStream);
        byteCodeOutputStream.invoke(Collation.GET_INSTANCE);
        byteCodeOutputStream.store(m_collationVar);
        byteCodeOutputStream.land(ifNotNull);
      }

      // The code expects a reference under an int; a zero int jumps to the end with no filtering,
      // while dup2 and pop copy the reference up for GET_TYPED_VALUE and leave the original pair
      // below.
      byteCodeOutputStream.dup();
      int ifZero = byteCodeOutputStream.ifEqualToZero();

      byteCodeOutputStream.dup2();
      byteCodeOutputStream.pop();
      byteCodeOutputStream.invoke(XMLTypes.GET_TYPED_VALUE);

      typeCheck(compilerCache,byteCodeOutputStream);              		

      int ifNotNaN = -1;
      if (m_notANumberCheckVar != null)
      {
        // count the NaNs

        byteCodeOutputStream.dup();
        byteCodeOutputStream.load(m_notANumberCheckVar);

        // checkNaN returns 0 for the first NaN, 1 or more for later ones, and for a non-NaN -1 or,
        // once a NaN was seen, 0; only a positive result counts as a duplicate and jumps to the
        // skip path.
        byteCodeOutputStream.invoke(CHECK_NAN);

        // The result becomes the new counter; for example, inputs 1, NaN, 2, NaN with the counter
        // at -1 return -1, 0, 0, 1, so only the second NaN jumps to the skip path.
        byteCodeOutputStream.dup();
        byteCodeOutputStream.store(m_notANumberCheckVar);
        
        ifNotNaN = byteCodeOutputStream.ifGreaterThanZero();
      }

      if (m_collation != null)
      {
        // compute the key's hash code with collation
        byteCodeOutputStream.dup();
        byteCodeOutputStream.load(m_collationVar);
        byteCodeOutputStream.invoke(HashDistinctFilter.HASH_CODE);
      }
      else
      {
        // compute the key's hash code
        byteCodeOutputStream.dup();
        byteCodeOutputStream.invoke(JavaLang.HASH_CODE);
      }

      // Reorders the stack to hash, value, filter, hash so BEGIN is called on the filter with the
      // hash, leaving hash and value underneath for the loop.
      byteCodeOutputStream.dupX1();
      byteCodeOutputStream.load(getFilterIndex(compilerCache));
      byteCodeOutputStream.dupX1();
      byteCodeOutputStream.pop();
      byteCodeOutputStream.invoke(HashDistinctFilter.BEGIN);

      // A zero from BEGIN means no earlier value has this hash, so the value goes straight to ADD.
      int ifNotStarted = byteCodeOutputStream.ifEqualToZero();

      // Loop head: hash and value stay at the bottom, and copies are arranged so NEXT is called on
      // the filter with hash and value, leaving the value and a candidate to compare.
      int loopStart = byteCodeOutputStream.size();

      // get the next key
      byteCodeOutputStream.dup2();
      byteCodeOutputStream.swap();
      byteCodeOutputStream.dup2();
      byteCodeOutputStream.pop();
      byteCodeOutputStream.load(getFilterIndex(compilerCache));
      byteCodeOutputStream.dupX2();
      byteCodeOutputStream.pop();
      byteCodeOutputStream.invoke(HashDistinctFilter.NEXT);

      // check if we're done
      byteCodeOutputStream.dup();
      byteCodeOutputStream.push(null);
      // A null candidate ends the search; the pop2 at the break target drops the value copy and
      // the null, leaving hash and value for ADD.
      int ifBreak = byteCodeOutputStream.ifObjectsEqual();

      // dynamically cast type if required.
      if (!m_isUntyped)
      {
        // Typed input narrows the candidate to the provider type's class before comparing; untyped
        // candidates are compared as returned.
        byteCodeOutputStream.checkCast(getLexicalForm(),XMLTypes.getClassInfo(m_provider.getType()));
      }       

      // compare the two
      if (m_collation != null)
      {
        // Rearranges the stack to dynamic index, value and candidate, then adds the collation,
        // matching EQUAL_COLLATED's argument order.
        byteCodeOutputStream.load(XQueryClassInstance.DYNAMIC_INDEX);
        byteCodeOutputStream.dupX2();
        byteCodeOutputStream.pop();
        byteCodeOutputStream.load(m_collationVar);
        byteCodeOutputStream.invoke(DynamicComparison.EQUAL_COLLATED);
      }
      else
      {
        byteCodeOutputStream.invoke(Equals.getInstance().dispatch(getType(),true));
      }
      // A nonzero result jumps back for the next candidate; zero falls through to the exit that
      // discards the item.
      int ifEqual = byteCodeOutputStream.ifNotEqualToZero();

      // if not a dup then take control of the forwarding chain
      byteCodeOutputStream.swap();
      byteCodeOutputStream.pop();
      if (m_notANumberCheckVar != null)
      {
        byteCodeOutputStream.land(ifNotNaN);
      }
      // The repeated-NaN jump lands with only the typed value above the original pair, the same
      // depth as here, so both paths share these pops, which leave nothing of this item before
      // control returns to the provider.
      byteCodeOutputStream.pop();
      byteCodeOutputStream.pop2();

      byteCodeOutputStream.takeControl(m_provider);

      // equal keys loop back to fetch the next candidate
      byteCodeOutputStream.land(ifEqual);
      // Hand-coded backward jump whose offset counts from the opcode byte, hence the +1: with
      // loopStart 40 and the opcode at 60, size is 61 and the offset is -20.
      byteCodeOutputStream.write(ByteCode.GOTO);
      byteCodeOutputStream.appendShort(loopStart - byteCodeOutputStream.size() + 1);

      byteCodeOutputStream.land(ifBreak);
      byteCodeOutputStream.pop2();

      byteCodeOutputStream.land(ifNotStarted);
      byteCodeOutputStream.load(getFilterIndex(compilerCache));
      byteCodeOutputStream.dupX2();
      byteCodeOutputStream.pop();
      // ADD is called on the filter with the hash and the value, recording it for later items of
      // the pass.
      byteCodeOutputStream.invoke(HashDistinctFilter.ADD);

      byteCodeOutputStream.land(ifZero);

      // clear the collation
      if (m_collation != null && m_collation.isVarying())
      {
        byteCodeOutputStream.push(null);
        byteCodeOutputStream.store(m_collationVar);
      }
    }

    return byteCodeOutputStream;
  }

  @Override
  public void cleanUp(CompilerCache compilerCache,ByteCodeOutputStream byteCodeOutputStream)
  {
    // Emptying the filter here keeps stored values from carrying into a later use of the generated
    // code.
    byteCodeOutputStream.load(getFilterIndex(compilerCache)); // filter
    byteCodeOutputStream.invoke(HashDistinctFilter.FLUSH); // resets, no return
  }

  @Override
  public final void takeControl(ByteCodeOutputStream byteCodeOutputStream)
  {
    assert byteCodeOutputStream!=null : "DistinctValue::takeControl(): byteCodeOutputStream is null.";

    m_provider.takeControl(byteCodeOutputStream);
  }

  public final boolean isSingleton()
  {
    return m_provider.isSingleton();
  }

  public final void push(CompilerCache compilerCache,ByteCodeOutputStream byteCodeOutputStream)
  {
    m_provider.push(compilerCache,byteCodeOutputStream);
  }

  public final int getType()
  {
    return m_provider.getType();
  }
  
  @Override
  public final Source getOrigin()
  {
    return this;
  }

  @Override
  public final boolean isDependent()
  {
    return true;
  }

  @Override
  public void resetProvider(CompilerCache compilerCache,ByteCodeOutputStream byteCodeOutputStream) 
  {
    // The filter is flushed only when a reset is required, but the NaN counter returns to -1 on
    // every reset, so a new pass keeps its first NaN again.
    if (isResetRequired())
    {
      byteCodeOutputStream.load(getFilterIndex(compilerCache));
      byteCodeOutputStream.invoke(HashDistinctFilter.FLUSH); // resets, no return
    }

    if (m_notANumberCheckVar != null)
    {
      byteCodeOutputStream.push(-1);
      byteCodeOutputStream.store(m_notANumberCheckVar);
    }
    m_provider.reset(compilerCache,byteCodeOutputStream);

    if (m_collation != null)
    {
      m_collation.reset(compilerCache,byteCodeOutputStream);
    }
  }

  @Override
  public Provider getBase( )
  {
    return m_provider.getBase();
  }

  @Override
  public int getQueriableIndex()
  {
    Source origin = m_provider.getOrigin();
    // Delegates to the provider's origin, giving -1 when there is none.
    return origin != null ? origin.getQueriableIndex() : -1; 
  }

  public final void forceCast()
  {
    m_forceCast = true;
  }

  /**
   * Returns the count incremented by one for a NaN of type 18 or 22, otherwise -1 while no NaN
   * was seen and 0 after one, so the stored count keeps a seen NaN.
   */
  public static int checkNaN(TypedValue checkMe,int notANumberCheckVar)
  {
    // Negative counters stay at -1 and any later count collapses to 0, so non-NaN inputs never
    // raise the count.
    int rc = Math.min(notANumberCheckVar,0);

    switch (checkMe.getTypeId())
    {
    case 18:
    case 22:
      {
        if (((XSNumeric)checkMe).isNaN())
          rc = ++notANumberCheckVar;
        break;
      }
    default :
      {
        break;
      }
    }

    return rc;
  }

  protected final VarReference getFilterIndex(CompilerCache compilerCache)
  {
    assert compilerCache!=null : "DistinctValue::getFilterIndex(): compilerCache is null.";
    if (m_filter == null)
      m_filter = VarReference.create(HashDistinctFilter.CLASS,compilerCache);

    return m_filter;
  }

  protected void typeCheck(CompilerCache compilerCache,ByteCodeOutputStream byteCodeOutputStream)
  {
    // The type id is tested at run time; the first comparison keeps a copy of the id for the
    // second test, and the pop at the first target discards that copy, so both targets meet with
    // only the value on the stack.
    if (m_isUntyped)
    {
      byteCodeOutputStream.dup();
      byteCodeOutputStream.invoke(XMLTypes.GET_TYPE_ID);

      // type ids 4 and 2 are cast, all others skip the cast
      byteCodeOutputStream.dup();
      byteCodeOutputStream.push(4);
      byteCodeOutputStream.write(ByteCode.IF_ICMPEQ);
      int ifFirstCastType = byteCodeOutputStream.leap();

      byteCodeOutputStream.push(2);
      byteCodeOutputStream.write(ByteCode.IF_ICMPEQ);
      int ifSecondCastType = byteCodeOutputStream.leap();
      int jmpOverCastUpdate = byteCodeOutputStream.jumpTo();

      byteCodeOutputStream.land(ifFirstCastType);
      byteCodeOutputStream.pop();
      byteCodeOutputStream.land(ifSecondCastType);

      // Arranges the cast target, a second copy of it and the value before calling the cast with
      // this operator's lexical form.
      byteCodeOutputStream.load(m_upCastVar);
      byteCodeOutputStream.dupX1();
      byteCodeOutputStream.swap();
      byteCodeOutputStream.invokeXQueryCast(getLexicalForm());
      byteCodeOutputStream.land(jmpOverCastUpdate);
    }
    else
    {
      // When the provider type subclasses the result type, a checked cast is enough; otherwise the
      // value is cast into m_upCastVar using the provider's lexical form.
      if (!m_forceCast && AnalysisTools.subClassOf(m_provider.getType(),
					    getType(),StaticContext.getInstance() ))
      {
        byteCodeOutputStream.checkCast(getLexicalForm(),XMLTypes.getClassInfo(getType()));
      }
      else
      {
        byteCodeOutputStream.load(m_upCastVar);
        byteCodeOutputStream.dupX1();
        byteCodeOutputStream.swap();

        byteCodeOutputStream.invokeXQueryCast(m_provider.getLexicalForm());
      }
    }
  }
}
