/*
 * Generates the bytecode for fn:max over an input provider, plus the runtime helper that the
 * generated code calls for mixed-type inputs. setup allocates the local slots. preamble clears the
 * pass flag and the result. render emits the loop: on the first pass the saved slot is emptied
 * into the result, and each value pulled from the input then either replaces the result or is
 * dropped. At the end of the input the loop lands at the entry point and leaves the result on the
 * stack. reset rewinds the input and the pass flag so the loop can run again, and cleanUp releases
 * the result.
 */
package com.drabenix.xquery.plan.physical.aggregate;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSNumeric;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.codegen.Utility;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.collation.Collation;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.dynamic.DynamicComparison;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.dynamic.Numerics;
import com.drabenix.xquery.dynamic.QueryProgram;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.dynamic.TypeUtility;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.operator.LessThanOrEqual;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.SaveAtomic;
import com.drabenix.xquery.plan.physical.Source;

/**
 * fn:max: the mirror of {@link Min}. The generated loop keeps the largest value seen so far; a new
 * value replaces it when it compares greater. NaN is the maximum, values that can't be compared
 * are reported through the error handler and ignored. Durations are checked by Min's helper.
 */
public class Max extends AbstractProvider
{
  /**
   * Describes this class so that generated code can call its static checkType helper.
   */
  public static final ClassInfo CLASS = new ClassInfo(Max.class);

  /**
   * Signature of checkType as it is invoked from the generated loop: (result, atom, saved slot,
   * dynamic context) returning the new maximum.
   */
  public static final MethodInfo CHECK_TYPE = new MethodInfo(CLASS, "checkType",
      new Class[] { TypedValue.class, TypedValue.class, TypedValue.class, DynamicContext.class }, TypedValue.class);

  /**
   * The input whose values are scanned; its type is also the result type.
   */
  private final Provider m_provider;
  /**
   * Optional collation operand; when present, values are compared through
   * DynamicComparison.EQUAL_COLLATED instead of the typed operator.
   */
  private final SaveAtomic m_collation;
  /**
   * Chooses the code shape in render: mixed types go through Min.CHECK_DURATION or checkType, all
   * others through a direct typed comparison.
   */
  private final boolean m_isHeterogeneous;

  /**
   * Set once the first pass has emptied the saved slot into the result; cleared by preamble and
   * reset.
   */
  private VarReference m_passVar;
  private VarReference m_resultVar;
  /**
   * Scratch value handed to checkType as temp and reused as the empty starting maximum.
   */
  private VarReference m_savedResultVar;
  private VarReference m_collationVar;

  public Max(XQueryExpression origin, Provider input, SaveAtomic collation)
  {
    super(origin);
    m_provider = input;
    m_collation = collation;
    // Same types as Min: these hold values of several runtime types.
    switch (getType())
    {
    case 1: case 2: case 3: case 4: case 5: case 17: case 18: case 19: case 22:
      m_isHeterogeneous = true;
      break;
    default:
      m_isHeterogeneous = false;
    }
    // Marks that this step emits its own entry point, which render sets both on the singleton path
    // and at the end of the loop.
    m_setsEntryPoint = true;
  }

  public void render(QNameTable qnt, OutputSequence os, int nestingDepth) throws TLException
  {
    os.storeElement(1, Physical.NAMESPACE_PREFIX, qnt.get(Physical.URI_STRING, "max"), nestingDepth, null, true);
  }

  public final short getStackUsage()
  {
    return 3;
  }

  public final short getStackNetUsage()
  {
    // A singleton input needs no loop, so nothing is left on the stack; otherwise the loop
    // consumes one slot.
    return m_provider.isSingleton() ? (short) 0 : (short) -1;
  }

  public void setup(CompilerCache cache)
  {
    super.setup(cache);
    m_passVar = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, cache);
    m_resultVar = VarReference.create(XMLTypes.TYPED_VALUE, cache);
    // untyped values are held as xs:double
    m_savedResultVar = VarReference.create(AnalysisTools.isUntyped(getType()) ? 18 : getType(), cache);
    if (m_collation != null)
      m_collationVar = VarReference.create(Collation.CLASS, cache);
  }

  public ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream stream)
  {
    stream.push(false).store(m_passVar);
    stream.push((Object) null).store(m_resultVar);
    if (m_collation != null)
      stream.push((Object) null).store(m_collationVar);
    return stream;
  }

  public ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream stream)
  {
    // The collation slot is set up lazily: it is resolved only while null, so one lookup serves
    // every value of the loop.
    cache.addInitializer(this);

    if (m_collation != null)
    {
      stream.load(m_collationVar);
      int loc = stream.ifNonNull();
      stream.load(XQueryClassInstance.THIS);
      stream.load(XQueryClassInstance.DYNAMIC_INDEX);
      stream.invoke(QueryProgram.GET_PROGRAM_QUERY_RUNTIME);
      m_collation.push(stream);
      stream.invoke(Collation.GET_INSTANCE);
      stream.store(m_collationVar);
      stream.land(loc);
    }

    // A single input value is the maximum itself; it is copied into the result without comparing
    // anything.
    if (m_provider.isSingleton())
    {
      stream.push(true);
      stream.invoke(XMLTypes.COPY_VALUE);
      stream.store(m_resultVar);
      setEntryPoint(stream, cache);
      stream.load(m_resultVar);
      return stream;
    }

    // first pass: the saved result slot becomes the empty running maximum
    stream.load(m_passVar);
    // The slot setup below runs once per evaluation; later passes jump straight over it.
    stream.write(IFNE);
    int firstPassReference = stream.leap();
    stream.load(m_savedResultVar);
    stream.dup();
    stream.invoke(XMLTypes.MAKE_EMPTY);
    stream.store(m_resultVar);
    stream.push(true);
    stream.store(m_passVar);
    stream.land(firstPassReference);

    // A zero on the stack ends the input and jumps to the exit code at entryPoint.
    stream.write(IFEQ);
    int entryPoint = stream.leap();
    stream.invoke(XMLTypes.GET_TYPED_VALUE);

    int valueCheckReference = -1;
    if (m_isHeterogeneous)
    {
      // For durations, Min's helper screens the value; a non-zero answer skips the comparison and
      // drops the value.
      if (getType() == 19) // duration
      {
        stream.dup();
        stream.load(m_resultVar);
        stream.load(XQueryClassInstance.DYNAMIC_INDEX);
        stream.invoke(Min.CHECK_DURATION);
        stream.write(IFNE);
        valueCheckReference = stream.leap();
      }
      else
      {
        // checkType(result, atom, saved, context) decides and returns the new maximum
        stream.load(m_resultVar);
        // Reorders the stack into (result, atom) so the arguments match checkType's parameter
        // order.
        stream.swap();
        stream.load(m_savedResultVar);
        stream.load(XQueryClassInstance.DYNAMIC_INDEX);
        stream.invoke(CHECK_TYPE);
        stream.dup();
        stream.store(m_resultVar);
        // The returned maximum is already stored, so the typed comparison below is skipped and
        // only the duplicate is popped before looping.
        stream.write(GOTO);
        valueCheckReference = stream.leap();
      }
    }
    else
    {
      // the first non-empty value is copied straight into the result
      stream.load(m_resultVar);
      stream.invoke(XMLTypes.IS_EMPTY);
      // A non-empty result is compared below; an empty one means this is the first value.
      stream.write(IFEQ);
      valueCheckReference = stream.leap();
      stream.push(true);
      stream.invoke(XMLTypes.COPY_VALUE);
      stream.store(m_resultVar);
      stream.write(GOTO);
      m_provider.takeControl(stream);
      stream.land(valueCheckReference);
      // Cleared so that the shared landing below does not reuse a label already landed here.
      valueCheckReference = -1;
    }

    stream.dup();
    stream.checkCast(getLexicalForm(), XMLTypes.getClassInfo(getType()));
    stream.load(m_resultVar);
    stream.checkCast(getLexicalForm(), XMLTypes.getClassInfo(getType()));
    if (m_collation != null)
    {
      stream.load(XQueryClassInstance.DYNAMIC_INDEX);
      // Slips the context beneath the two values, turning (atom, result) into (context, atom,
      // result) for the collated call.
      stream.dupX2();
      stream.pop();
      stream.load(m_collationVar);
      stream.invoke(DynamicComparison.EQUAL_COLLATED);
    }
    else
    {
      stream.invoke(LessThanOrEqual.getInstance().dispatch(m_provider.getType(), true));
    }
    // a non-positive result means the new value is no larger: the maximum stays
    stream.write(IFLE);
    int targetReference = stream.leap();

    // The value wins: dup, load and swap give (atom, result, atom), and ATTACH hands the atom to
    // the result, leaving one atom copy on the stack.
    stream.dup();
    stream.load(m_resultVar);
    stream.swap();
    stream.invoke(XMLTypes.ATTACH);

    stream.land(valueCheckReference);
    stream.land(targetReference);
    // Every path joins here with one atom copy left, which is popped before control goes back to
    // the input.
    stream.pop();
    stream.write(GOTO);
    m_provider.takeControl(stream);

    stream.land(entryPoint);
    stream.pop();
    setEntryPoint(stream, cache);
    stream.load(m_resultVar);

    // A collation that can vary between evaluations is dropped here, so the next run resolves it
    // again.
    if (m_collation != null && m_collation.isVarying())
      stream.push((Object) null).store(m_collationVar);
    return stream;
  }

  public void cleanUp(CompilerCache cache, ByteCodeOutputStream stream)
  {
    super.cleanUp(cache, stream);
    // The result is released only when it was ever created; a run that never reached the preamble
    // leaves it null.
    stream.load(m_resultVar);
    stream.write(IFNULL);
    int reference = stream.leap();
    stream.load(m_resultVar);
    stream.invoke(Utility.CHAR_ARRAY_REFERENCE_RELEASE);
    stream.land(reference);
  }

  public Source getOrigin()
  {
    return m_provider.getOrigin();
  }

  public final boolean isSingleton()
  {
    return true;
  }

  public final int getType()
  {
    return m_provider.getType();
  }

  public final void reset(CompilerCache cache, ByteCodeOutputStream stream)
  {
    m_provider.reset(cache, stream);
    // Clearing the pass flag makes the next run empty the saved slot again, so no earlier maximum
    // survives.
    stream.push(false).store(m_passVar);
    if (m_collation != null)
      m_collation.reset(cache, stream);
  }

  public final void push(CompilerCache cache, ByteCodeOutputStream stream)
  {
    stream.load(m_resultVar);
  }

  /**
   * Invoked at runtime with the maximum so far and the next value; returns the new maximum.
   * Numeric values are promoted as in Min ("NaN is the max"); a value that can't be compared is
   * reported to the context's error handler and ignored.
   */
  public static TypedValue checkType(TypedValue maximum, TypedValue next, TypedValue temp, DynamicContext result)
    throws TLException
  {
    // First value: an untyped one is cast into temp, which has the double type when the result is
    // untyped, and temp becomes the maximum; any other value is copied so the input can reuse its
    // own object.
    if (maximum == null || maximum.isEmpty())
    {
      if (AnalysisTools.isUntyped(next.getTypeId()))
      {
        temp.castFrom(result, next);
        return temp;
      }
      return next.copyValue(true);
    }
    int maximumTypeId = maximum.getTypeId();
    int nextTypeId = next.getTypeId();
    boolean invalid = false;
    boolean switchValue = false;
    boolean converted = false;

    if (maximumTypeId == 18) // xs:double
    {
      // A NaN maximum absorbs any numeric or untyped value: it is returned at once, unchanged.
      if (((XSDouble) maximum).isNaN())
      {
        boolean untyped = AnalysisTools.isUntyped(nextTypeId);
        if (untyped)
          temp.castFrom(result, next);
        if (untyped || AnalysisTools.isNumeric(nextTypeId, result))
          return maximum;
      }
      // A double is compared directly; any value other than a float, a decimal or an untyped one
      // cannot be compared with a double and is flagged invalid.
      if (nextTypeId != 22 && !AnalysisTools.subClassOf(nextTypeId, 17, result) && !AnalysisTools.isUntyped(nextTypeId))
      {
        if (nextTypeId == 18)
          switchValue = Numerics.lessThanOrEqual((XSDouble) next, (XSDouble) maximum) > 0;
        else
          invalid = true;
      }
      else
      {
        // temp is about to be overwritten by the cast, so a maximum held in temp is first copied
        // out.
        if (maximum == temp)
        {
          maximum = maximum.copyValue(true);
          temp.release();
        }
        temp.castFrom(result, next);
        switchValue = Numerics.lessThanOrEqual((XSDouble) temp, (XSDouble) maximum) > 0;
      }
    }
    else if (maximumTypeId == 22) // xs:float
    {
      if (((XSFloat) maximum).isNaN())
      {
        boolean untyped = AnalysisTools.isUntyped(nextTypeId);
        if (untyped)
          temp.castFrom(result, next);
        if (untyped || nextTypeId == 18)
        {
          // A double or untyped value against a float NaN promotes the NaN into temp, so the NaN
          // returned has the wider type.
          temp.castFrom(result, maximum);
          maximum = temp;
        }
        if (untyped || AnalysisTools.isNumeric(nextTypeId, result))
          return maximum;
      }
      if (AnalysisTools.subClassOf(nextTypeId, 17, result))
      {
        if (maximum == temp)
        {
          maximum = maximum.copyValue(true);
          temp.release();
        }
        temp.castFrom(result, next);
        // temp's slot type decides the common type: if the cast gave a double, the float maximum
        // is promoted to double before comparing.
        if (temp.getTypeId() == 22)
        {
          switchValue = Numerics.lessThanOrEqual((XSFloat) temp, (XSFloat) maximum) > 0;
        }
        else
        {
          if (maximum.getTypeId() != 18)
            maximum = TypeUtility.promote(result, maximum, 18);
          switchValue = Numerics.lessThanOrEqual((XSDouble) temp, (XSDouble) maximum) > 0;
        }
      }
      else if (nextTypeId == 22)
      {
        switchValue = Numerics.lessThanOrEqual((XSFloat) next, (XSFloat) maximum) > 0;
      }
      else if (nextTypeId == 18)
      {
        // A double value widens the float maximum into temp; if next compares greater, the final
        // castFrom refills temp with it.
        temp.castFrom(result, maximum);
        maximum = temp;
        switchValue = Numerics.lessThanOrEqual((XSDouble) next, (XSDouble) maximum) > 0;
      }
      else if (nextTypeId == 4)
      {
        if (maximum == temp)
        {
          maximum = maximum.copyValue(true);
          temp.release();
        }
        temp.castFrom(result, next);
        // converted makes the cast value in temp the new maximum as is; a NaN there wins, matching
        // the rule that NaN is the maximum.
        converted = true;
        switchValue = ((XSDouble) temp).isNaN()
            || Numerics.lessThanOrEqual(((XSFloat) maximum).getFloatValue(), ((XSDouble) temp).getDoubleValue()) < 0;
      }
      else
      {
        invalid = true;
      }
    }
    else if (AnalysisTools.subClassOf(maximumTypeId, 17, result)) // xs:decimal and subtypes
    {
      if (nextTypeId == 18)
      {
        if (maximum == temp)
        {
          maximum = maximum.copyValue(true);
          temp.release();
        }
        // Decimal against double: the maximum is cast into temp as a double, and whichever double
        // is larger is kept.
        temp.castFrom(result, maximum);
        // the surviving value stays a double: a copy of next or temp
        maximum = Numerics.lessThanOrEqual((XSDouble) next, (XSDouble) temp) > 0 ? next.copyValue(true) : temp;
      }
      else if (nextTypeId == 22)
      {
        // The float comparison uses double when temp's slot is a double, else float; only a
        // greater value is copied in.
        int common = temp.getTypeId() == 18 ? 18 : 22;
        if (maximum == temp)
        {
          maximum = maximum.copyValue(true);
          temp.release();
        }
        if (maximum.getTypeId() != common)
          maximum = TypeUtility.promote(result, maximum, common);
        temp.castFrom(result, next);
        boolean greater = common == 18
            ? Numerics.lessThanOrEqual((XSDouble) temp, (XSDouble) maximum) > 0
            : Numerics.lessThanOrEqual((XSFloat) temp, (XSFloat) maximum) > 0;
        if (greater)
          maximum = next.copyValue(true);
      }
      else if (AnalysisTools.subClassOf(nextTypeId, 17, result))
      {
        switchValue = Numerics.compare((XSNumeric) next, (XSNumeric) maximum) > 0;
        // a wider value (xs:decimal against xs:integer) is copied: casting it into maximum would truncate it
        if (switchValue && !AnalysisTools.subClassOf(nextTypeId, maximumTypeId, result)) { maximum = next.copyValue(true); switchValue = false; }
        // a derived decimal that stays the maximum against xs:decimal takes the common supertype
        if (!switchValue && nextTypeId == 17 && maximumTypeId != 17 && temp.getTypeId() == 17)
        {
          temp.castFrom(result, maximum);
          maximum = temp;
        }
      }
      else if (AnalysisTools.isUntyped(nextTypeId))
      {
        // An untyped value is compared as a double against the decimal converted into a fresh
        // XSDouble. A NaN or larger value in temp wins, e.g. maximum 5 and next "7" give 5.0 <
        // 7.0, so temp becomes the maximum.
        XSDouble number = new XSDouble();
        number.castFrom(result, maximum);
        temp.castFrom(result, next);
        switchValue = ((XSDouble) temp).isNaN() || Numerics.compare(number, (XSDouble) temp) < 0;
        converted = true;
      }
      else
      {
        invalid = true;
      }
    }
    else if (AnalysisTools.subClassOf(maximumTypeId, 48, result)) // xs:string and subtypes
    {
      if (AnalysisTools.subClassOf(nextTypeId, 48, result))
        switchValue = Strings.compare(next, maximum) > 0;
      else
        invalid = true;
    }
    else
    {
      // Values of any other type go through the general dynamic comparison, which takes the
      // context as well.
      switchValue = DynamicComparison.lessThan(result, next, maximum) > 0;
    }

    // A winning value either is temp itself (converted), or is cast into the existing maximum
    // object so that no new value is allocated.
    if (switchValue)
    {
      if (converted)
        maximum = temp;
      else
        maximum.castFrom(result, next);
    }
    else if (invalid)
    {
      // An incomparable value is reported with both values and their type names; the maximum is
      // returned unchanged, so the value is ignored.
      result.error(TypeException.invalidArgumentToAggregateFunction(
          maximum + " <" + DataTypes.NAMES[maximum.getTypeId()] + ">",
          next + " <" + DataTypes.NAMES[next.getTypeId()] + ">"));
    }
    return maximum;
  }
}
