/*
 * Generates bytecode that reduces a provider's items to one XSBoolean constant held in a local,
 * with the constants swapped when the operator is not affirmative. A singleton provider is
 * converted directly. Otherwise a status local records whether a first item was seen: the emitted
 * code converts the first item, loops back to the provider, and then handles end of input, a
 * further item and empty input separately. Conversion goes through convertTV, which picks a
 * position comparison via localEBV, the Nov2003 effective boolean value or the version-checked
 * effectiveBooleanValue. checkForPositionTests must be called before setup, which creates the
 * position local only when that flag is set.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryVersion;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.AnalysisToolsNov2003;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.language.XQueryExpression;

public class EBV extends AbstractProvider
{
  protected Provider m_provider;

  /**
   * When false, every produced constant is swapped, so the same code yields a negated result.
   */
  protected boolean m_isAffirmative;

  /**
   * Set by checkForPositionTests; numeric values are then compared with the context position
   * instead of taking their effective boolean value.
   */
  private boolean m_isPossiblePositionTest;

  /**
   * Provider asked for the current position when position tests are possible.
   */
  private Provider m_context;

  /**
   * Static operand type; a non-node type lets the multi-item path skip the run-time node test.
   */
  private final SequenceType m_operandType;

  private final boolean m_isNov2003;

  /**
   * Local receiving the result constant; push and the end of render load it.
   */
  private VarReference m_localVar;

  /**
   * Local flag, only for non-singleton providers, set once the first item has been converted.
   */
  private VarReference m_statusVar;

  /**
   * Local passed as localEBV's XSInteger argument to carry the position.
   */
  private VarReference m_convertVar;

  private final static ClassInfo CLASS = new ClassInfo(EBV.class);

  /**
   * Called by convertTV when position tests are possible.
   */
  private final static MethodInfo LOCAL_EBV = new MethodInfo(CLASS,"localEBV", new Class [] {TypedValue.class,XSInteger.class,int.class},boolean.class);

  private final static MethodInfo EFFECTIVE_BOOLEAN_VALUE = new MethodInfo(CLASS,"effectiveBooleanValue", new Class [] {QueryRuntime.class,CharSequence.class,TypedValue.class},boolean.class);

  /**
   * Used when a further item arrives outside Nov2003 mode.
   */
  private final static MethodInfo INVALID_ARGUMENT_TO_EBV = new MethodInfo(CLASS,"invalidArgumentToEBV", new Class [] {QueryRuntime.class,String.class,boolean.class},XSBoolean.class);

  public EBV(XQueryExpression expression,Provider provider,
              SequenceType operandType,
              boolean isAffirmative,
              boolean isNov2003)
  {
    super(expression);
    assert provider != null  : "Not(): provider is null.";

    m_provider = provider;
    m_operandType = operandType;
    m_isAffirmative = isAffirmative;
    m_isNov2003 = isNov2003;

    m_setsEntryPoint = true;
  }

  @Override
  public void render(QNameTable qNameTable,OutputSequence outputSequence,int scope)
  throws TLException
  {
    assert qNameTable!=null;
    assert outputSequence!=null;

    outputSequence.storeElement(1,
                                Physical.NAMESPACE_PREFIX,
                                qNameTable.get("http://www.xquery-engine.example/xquery/physical-plan","ebv"), scope, null, false);
  }

  @Override
  public void setup(CompilerCache compilerCache)
  {
    super.setup(compilerCache);

    // The result local always exists; the status local exists only for non-singleton providers,
    // and the position local only when checkForPositionTests already ran.
    m_localVar = VarReference.create(XMLTypes.getClassInfo(12),compilerCache);


    if (!m_provider.isSingleton())
      m_statusVar = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN,compilerCache);

    if (m_isPossiblePositionTest)
      m_convertVar = VarReference.create(33,compilerCache); 

  }

  public final short getStackUsage()
  {
    return 1;
  }

  public final short getStackNetUsage()
  {
    return (short)(m_provider.isSingleton() ? 0 : -1);
  }
  
  @Override
  public ByteCodeOutputStream preamble(CompilerCache compilerCache,ByteCodeOutputStream byteCodeOutputStream)
  {
    if (!m_provider.isSingleton())
    {
      // Clears status and result before the first item.
      byteCodeOutputStream.push(false);
      byteCodeOutputStream.store(m_statusVar);
    }

    byteCodeOutputStream.push(null);
    byteCodeOutputStream.store(m_localVar); 

    return byteCodeOutputStream;
  }

  @Override
  protected ByteCodeOutputStream render(CompilerCache compilerCache,ByteCodeOutputStream byteCodeOutputStream)
  {
    boolean isSingleton = m_provider.isSingleton();

    compilerCache.addInitializer(this);

    if (isSingleton)
    {
      // The value on the stack is converted once, stored, and reloaded after the entry point.
      convertTV(byteCodeOutputStream);      
      byteCodeOutputStream.store(m_localVar);

      setEntryPoint(byteCodeOutputStream,compilerCache);

      byteCodeOutputStream.load(m_localVar);
    }
    else
    {
      // Two run-time tests: a set status jumps to the later-item handling, then a zero int from
      // the provider jumps to the empty-input case; only a first item falls through with its
      // reference.
      byteCodeOutputStream.load(m_statusVar);

      byteCodeOutputStream.write(ByteCode.IFNE); // ifne: a value was already seen
      int ifHasValue = byteCodeOutputStream.leap();

      byteCodeOutputStream.write(ByteCode.IFEQ);
      int jmpOverLocals = byteCodeOutputStream.leap();

      // Non-node operand types that are not a possible position test compute the boolean from the
      // first item's typed value directly.
      if (!m_operandType.isNode() && !m_isPossiblePositionTest)
      {
        byteCodeOutputStream.invoke(XMLTypes.GET_TYPED_VALUE); // tv
        if (m_isNov2003)
        {
          byteCodeOutputStream.invoke(XMLTypes.EFFECTIVE_BOOLEAN_VALUE); // boolean
        }
        else
        {
          byteCodeOutputStream.load(XQueryClassInstance.DYNAMIC_INDEX); // tv i
          byteCodeOutputStream.write(ByteCode.SWAP); // swap: i tv
          byteCodeOutputStream.push(getLexicalForm()); // i tv string
          byteCodeOutputStream.write(ByteCode.SWAP); // swap: i string tv
          byteCodeOutputStream.invoke(EFFECTIVE_BOOLEAN_VALUE); // boolean
        }

        // A false value jumps to the second constant; for example, affirmative with false yields
        // FALSE, and negated with true also yields FALSE.
        byteCodeOutputStream.write(ByteCode.IFEQ);
        int resultCompare = byteCodeOutputStream.leap();

        byteCodeOutputStream.getStatic(m_isAffirmative ? XMLTypes.TRUE : XMLTypes.FALSE);
        byteCodeOutputStream.write(ByteCode.GOTO);
        int jmpOverFalse = byteCodeOutputStream.leap();

        byteCodeOutputStream.land(resultCompare);
        byteCodeOutputStream.getStatic(m_isAffirmative ? XMLTypes.FALSE : XMLTypes.TRUE);
        byteCodeOutputStream.land(jmpOverFalse);
      }
      else if (m_isNov2003)
      {
        // Nov2003 with node-capable operands: a node item is answered without its typed value,
        // while any other item is converted through convertTV.
        byteCodeOutputStream.write(ByteCode.DUP);
        byteCodeOutputStream.invoke(InputSequence.GET_ITEM_TYPE);
        byteCodeOutputStream.invoke(ItemType.IS_NODE);
        byteCodeOutputStream.write(ByteCode.IFNE);
        int ifIsNode = byteCodeOutputStream.leap();

        byteCodeOutputStream.invoke(XMLTypes.GET_TYPED_VALUE); // tv

        convertTV(byteCodeOutputStream);
        byteCodeOutputStream.write(ByteCode.GOTO);
        int jmpOverEBV = byteCodeOutputStream.leap();

        byteCodeOutputStream.land(ifIsNode);
        byteCodeOutputStream.write(ByteCode.POP);

        // Node, true, true / false, false
        byteCodeOutputStream.getStatic(m_isAffirmative ? XMLTypes.TRUE : XMLTypes.FALSE);

        byteCodeOutputStream.land(jmpOverEBV);
      }
      else
      {
        // Other versions: a node item stores the node answer and jumps to this operator's
        // takeControl target, skipping the status update below; a non-node item is converted.
        byteCodeOutputStream.write(ByteCode.DUP);
        byteCodeOutputStream.invoke(InputSequence.GET_ITEM_TYPE);
        byteCodeOutputStream.invoke(ItemType.IS_NODE);
        byteCodeOutputStream.write(ByteCode.IFEQ);
        int ifNotNode = byteCodeOutputStream.leap();

        // Node, true, true / false, false
        byteCodeOutputStream.write(ByteCode.POP);
        byteCodeOutputStream.getStatic(m_isAffirmative ? XMLTypes.TRUE : XMLTypes.FALSE); // boolean
        byteCodeOutputStream.store(m_localVar);
        byteCodeOutputStream.write(ByteCode.GOTO);
        takeControl(byteCodeOutputStream);

        byteCodeOutputStream.land(ifNotNode);
        byteCodeOutputStream.invoke(XMLTypes.GET_TYPED_VALUE); // tv
        convertTV(byteCodeOutputStream);
      }

      // The first item's answer is stored and status set before jumping back to the provider to
      // learn whether another item follows.
      byteCodeOutputStream.store(m_localVar);

      byteCodeOutputStream.push(true);
      byteCodeOutputStream.store(m_statusVar);

      byteCodeOutputStream.write(ByteCode.GOTO);
      m_provider.takeControl(byteCodeOutputStream);

      byteCodeOutputStream.land(ifHasValue);
      // Status already set: a zero int means the input ended after one item and jumps to keep the
      // stored answer, while a nonzero one is a further item.
      byteCodeOutputStream.write(ByteCode.IFEQ);
      int ifIsError = byteCodeOutputStream.leap();

      // For a further item, Nov2003 answers TRUE when affirmative, and other versions report
      // invalidArgumentToEBV and use its returned constant; the provider is then reset.
      if (m_isNov2003)
      {
        byteCodeOutputStream.getStatic(m_isAffirmative ? XMLTypes.TRUE : XMLTypes.FALSE);
      }
      else
      {
        byteCodeOutputStream.load(XQueryClassInstance.DYNAMIC_INDEX); // i
        byteCodeOutputStream.push(getLexicalForm()); // i string
        byteCodeOutputStream.push(m_isAffirmative);    // i string isAffirmative
        byteCodeOutputStream.invoke(INVALID_ARGUMENT_TO_EBV); // XSBoolean
      }
      byteCodeOutputStream.store(m_localVar);

      m_provider.reset(compilerCache,byteCodeOutputStream); // reset m_provider, no pushes
      
      byteCodeOutputStream.land(ifIsError);
      // Both the end-of-input path and the further-item path drop the reference left by the
      // provider.
      byteCodeOutputStream.write(ByteCode.POP);
      byteCodeOutputStream.write(ByteCode.GOTO);
      int jmpOverEOF = byteCodeOutputStream.leap();
    
      byteCodeOutputStream.land(jmpOverLocals);
      // Empty input: the reference is dropped and the no-item answer, FALSE when affirmative, is
      // stored.
      byteCodeOutputStream.write(ByteCode.POP);

      byteCodeOutputStream.getStatic(m_isAffirmative ? XMLTypes.FALSE : XMLTypes.TRUE);
      byteCodeOutputStream.store(m_localVar);

      byteCodeOutputStream.land(jmpOverEOF);

      // Status is cleared so the next evaluation starts from a first item again, then the stored
      // constant becomes the result.
      byteCodeOutputStream.push(false);
      byteCodeOutputStream.store(m_statusVar);

      setEntryPoint(byteCodeOutputStream,compilerCache);

      byteCodeOutputStream.load(m_localVar);
    }

    // Emitted after the result is loaded; it resets the provider and, for non-singleton providers,
    // clears status again.
    resetProvider(compilerCache,byteCodeOutputStream);

    return byteCodeOutputStream;
  }

  public final boolean isSingleton()
  {
    return true;
  }

  public final void push(CompilerCache compilerCache,ByteCodeOutputStream byteCodeOutputStream)
  {
    assert byteCodeOutputStream != null;
    assert m_localVar != null : "EBV::push(): local value not initialized.";

    byteCodeOutputStream.load(m_localVar);
  }

  @Override
  public final void resetProvider(CompilerCache compilerCache,ByteCodeOutputStream byteCodeOutputStream)
  {
    m_provider.reset(compilerCache,byteCodeOutputStream); // reset m_provider, no pushes

    // m_statusVar exists only for non-singleton providers, so this check avoids storing to a local
    // that setup never created.
    if (m_statusVar != null)
    {
      byteCodeOutputStream.push(false);
      byteCodeOutputStream.store(m_statusVar);
    }
  }

  public final int getType()
  {
    return 12;
  }

  @Override
  public Source getOrigin()
  {
    return m_provider;
  }

  public final void checkForPositionTests(Provider provider)
  {
    // Must precede setup, because setup creates m_convertVar only when this flag is set, and
    // convertTV loads it.
    m_isPossiblePositionTest = true;

    m_context = provider;
  }

  public static boolean localEBV(TypedValue arg,XSInteger xsInteger,int position)
  throws TLException
  {
    boolean rc = false;

    int argType = arg.getTypeId();
    // Numeric values act as position tests: the position goes into the supplied XSInteger, and the
    // result is true only when they compare equal, so 3 at position 3 is true and at position 4
    // false; other values use their own effective boolean value.
    if (AnalysisToolsNov2003.isNumeric(argType))
    {
      xsInteger.attachInteger(position);
      rc = Numerics.compare(xsInteger,(XSNumeric)arg) == 0 ? true : false;
    }
    else
    {
      rc = arg.effectiveBooleanValue();
    }

    return rc;
  }

  public static boolean effectiveBooleanValue(QueryRuntime queryRuntime,CharSequence lexicalForm, TypedValue arg)
    throws TLException
  {
    // Only for specifications other than Nov2003, whose path calls the value's own effective
    // boolean value directly.
    assert !XQueryVersion.isSpecification(queryRuntime,"Nov2003");

    // Empty values skip the type check; the listed type ids are reported as invalid arguments, and
    // id 10 is reported only outside the Jan2007 version.
    if (!arg.isEmpty())
    {
      switch (arg.getTypeId())
      {
        case 10 :
        {
          if (queryRuntime.getXQueryVersion() == XQueryVersion.XQUERY_1_0_JAN2007)
            break;
          queryRuntime.error(TypeException.invalidArgumentToEBV(lexicalForm.toString()));
          break;
        }
        case 11 :
        case 14 :
        case 15 :
        case 16 :
        case 19 :
        case 23 :
        case 24 :
        case 25 :
        case 26 :
        case 27 :
        case 28 :
        case 44 :
        case 46 :
        case 49 :
        case 55 :
        {
          queryRuntime.error(TypeException.invalidArgumentToEBV(lexicalForm.toString()));
          break;
        }
        default :
        {
          break;
        }
      }
    }

    return arg.effectiveBooleanValue();
  }

  public static XSBoolean invalidArgumentToEBV(QueryRuntime queryRuntime,String lexicalForm,boolean isAffirmative) 
  throws TLException
  {
    // Reports the error, then returns the constant for a false result: FALSE when affirmative,
    // TRUE when negated.
    queryRuntime.error(TypeException.invalidArgumentToEBV(lexicalForm));
    
    return XSBoolean.getBoolean(!isAffirmative);
  }

  private void convertTV(ByteCodeOutputStream byteCodeOutputStream)
  {
    // tv
    if (m_isPossiblePositionTest)
    {
      byteCodeOutputStream.load(m_convertVar);
      m_context.pushPosition(byteCodeOutputStream);
      byteCodeOutputStream.invoke(LOCAL_EBV);
    }
    else
    {
      if (m_isNov2003)
        byteCodeOutputStream.invoke(XMLTypes.EFFECTIVE_BOOLEAN_VALUE); // boolean
      else
      {
        byteCodeOutputStream.load(XQueryClassInstance.DYNAMIC_INDEX); // tv i
        byteCodeOutputStream.write(ByteCode.SWAP); // swap: i tv
        byteCodeOutputStream.push(getLexicalForm()); // i tv string
        byteCodeOutputStream.write(ByteCode.SWAP); // swap: i string tv
        byteCodeOutputStream.invoke(EFFECTIVE_BOOLEAN_VALUE); // boolean
      }
    }    

    // Maps the int result to a shared constant: nonzero gives TRUE when affirmative and zero gives
    // FALSE, and a negated operator swaps both.
    byteCodeOutputStream.write(ByteCode.IFNE);
    int resultCompare = byteCodeOutputStream.leap();

    // convert from boolean to TypedValue (no allocation)
    byteCodeOutputStream.getStatic(m_isAffirmative ? XMLTypes.FALSE : XMLTypes.TRUE); // XSBoolean
    byteCodeOutputStream.write(ByteCode.GOTO);
    int jmpOverTrue = byteCodeOutputStream.leap();

    byteCodeOutputStream.land(resultCompare);

    // convert from boolean to TypedValue (no allocation)
    byteCodeOutputStream.getStatic(m_isAffirmative ? XMLTypes.TRUE : XMLTypes.FALSE); // XSBoolean
    byteCodeOutputStream.land(jmpOverTrue);
  }
 

}
