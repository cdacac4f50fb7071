/*
 * Min generates bytecode that computes the smallest atomic value produced by an input provider,
 * following the fn:min rules quoted on checkType. setup allocates the locals, preamble clears
 * them, and render emits a loop: on the first pass the saved-result variable is emptied and
 * becomes the running minimum, then each item from the input is compared with it and replaces it
 * when smaller. When the input type needs runtime inspection, the static checkType and
 * checkDuration helpers are called from the generated code to do the comparison. reset clears the
 * first-pass flag for a fresh evaluation, and cleanUp releases the held result.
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
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ByteCode;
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
import com.drabenix.xquery.operator.GreaterThanOrEqual;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.SaveAtomic;
import com.drabenix.xquery.plan.physical.Source;

public class Min extends AbstractProvider
{
  /**
   * Class descriptor used to build the MethodInfo entries that let generated code call this
   * class's static helpers.
   */
  public static final ClassInfo CLASS = new ClassInfo(Min.class);
  
  /**
   * Describes checkType(minimum, next, temp, context), which returns the new minimum; used by the
   * heterogeneous non-duration path.
   */
  public static final MethodInfo CHECK_TYPE = new MethodInfo(CLASS, "checkType",
      new Class[] { TypedValue.class, TypedValue.class, TypedValue.class, DynamicContext.class }, TypedValue.class);
  
  /**
   * Describes checkDuration(minimum, next, runtime), whose boolean result decides whether the
   * generated code skips the comparison.
   */
  public static final MethodInfo CHECK_DURATION = new MethodInfo(CLASS, "checkDuration",
      new Class[] { TypedValue.class, TypedValue.class, QueryRuntime.class }, Boolean.TYPE);
  
  /**
   * Input whose items are aggregated; its type is also this operator's type.
   */
  private final Provider m_provider;
  /**
   * Optional collation expression; when null, no collation variable is allocated or used.
   */
  private final SaveAtomic m_collation;
  /**
   * Computed once from the input type; selects runtime checking in render instead of a single
   * statically dispatched comparison.
   */
  private final boolean m_isHeterogeneous;
  
  /**
   * False until the first item of an evaluation has been handled; set back to false by preamble
   * and reset.
   */
  private VarReference m_passVar;
  /**
   * Running minimum, or null before the first pass, and the value pushed as this operator's
   * result.
   */
  private VarReference m_resultVar;
  /**
   * Storage reused as the minimum on the first pass and passed to checkType as its temp value.
   */
  private VarReference m_savedResultVar;
  /**
   * Collation instance, resolved lazily at runtime and cleared after each evaluation when the
   * collation varies.
   */
  private VarReference m_collationVar;
  
  /**
   * Marks this provider as setting its own entry point, which render does through setEntryPoint
   * after the loop.
   */
  public Min(XQueryExpression origin, Provider input, SaveAtomic collation)
  {
    super(origin);
  
    m_provider = input;
    m_collation = collation;
    m_isHeterogeneous = isRuntimeTypeInspectionRequired(getType());
    m_setsEntryPoint = true;
  }
  
  /**
   * Writes a single min element in the physical-plan namespace for plan output.
   */
  public void render(QNameTable qnt, OutputSequence os, int nestingDepth) throws TLException
  {
    os.storeElement(
        1,
        Physical.NAMESPACE_PREFIX,
        qnt.get("http://www.rainingdata.com/xquery/physical-plan", "min"),
        nestingDepth, null, true
    );
  }
  
  public final short getStackUsage()
  {
    return 3;
  }
  
  /**
   * A singleton input leaves the stack depth unchanged, while the looping form has a net effect of
   * one slot fewer.
   */
  public final short getStackNetUsage()
  {
    return m_provider.isSingleton() ? (short) 0 : (short) -1;
  }
  
  /**
   * Allocates the locals render relies on, so it must run before preamble and render.
   */
  public void setup(CompilerCache cache)
  {
    super.setup(cache);
    
    m_passVar = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, cache);
    m_resultVar = VarReference.create(XMLTypes.TYPED_VALUE, cache);
    
    //untyped values are held as xs:double
    if (AnalysisTools.isUntyped( getType() ))
      m_savedResultVar = VarReference.create(18, cache);
    else
      m_savedResultVar = VarReference.create(getType(), cache);
    
    // Only a collated min needs a slot for the resolved collation.
    if (m_collation != null)
      m_collationVar = VarReference.create(Collation.CLASS, cache);
  }
  
  /**
   * Starts each evaluation with no pass done, a null result and an unresolved collation, so
   * render's null checks hold.
   */
  public ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream stream)
  {
    stream.push(false);
    stream.store(m_passVar);
    
    stream.push((Object) null);
    stream.store(m_resultVar);
  
    if (m_collation != null)
    {
      stream.push((Object) null);
      stream.store(m_collationVar);
    }
    
    return stream;
  }
  
  /**
   * Emits the aggregation code; for a non-singleton input, control loops through the provider
   * until it signals no more items, and then falls through to the entry point with the minimum on
   * the stack.
   */
  public ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream stream)
  {
    cache.addInitializer(this);
    
    // Resolves the collation only when the variable is still null, so repeated items reuse one
    // instance.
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
    
    // With one input item, the minimum is simply a copy of that item; no comparison is emitted.
    if (m_provider.isSingleton())
    {
      stream.push(true);
      stream.invoke( XMLTypes.COPY_VALUE );
      stream.store( m_resultVar );
      
      setEntryPoint(stream, cache);
      
      stream.load(m_resultVar);
    }
    else
    {
      // The IFNE skips this block after the first pass, so the minimum is emptied only once per
      // evaluation.
      stream.load(m_passVar);
      stream.write(ByteCode.IFNE);
      int firstPassReference = stream.leap();
      
      // Reuses the saved-result object as the minimum after emptying it, so the result keeps a
      // value of the declared type.
      stream.load(m_savedResultVar);
      stream.write(ByteCode.DUP);
      stream.invoke( XMLTypes.MAKE_EMPTY );
      stream.store( m_resultVar );
      
      stream.push(true);
      stream.store(m_passVar);
      
      stream.land(firstPassReference);
      
      // A zero flag from the provider means the input is exhausted and jumps to the entry point.
      stream.write(ByteCode.IFEQ);
      int entryPoint = stream.leap();
      
      stream.invoke( XMLTypes.GET_TYPED_VALUE );
      
      int valueCheckReference = -1;
      // Mixed numeric, duration and similar input types cannot be compared through one dispatched
      // operator, so the check is done at runtime.
      if (m_isHeterogeneous)
      {
        switch ( getType() )
        {
        // Durations are compared with the ordinary comparison below, but only after checkDuration
        // has accepted the pair.
        case 19 : // duration
          //atom
          stream.write(ByteCode.DUP);
          //temp
          stream.load(m_resultVar);
          //result
          stream.load(XQueryClassInstance.DYNAMIC_INDEX);
          // Called with the duplicated atom, the current result and the runtime; a true return
          // jumps past the comparison and attach.
          stream.invoke(CHECK_DURATION);
          
          stream.write(ByteCode.IFNE);
          valueCheckReference = stream.leap();
          break;
          
        // All comparison, casting and error reporting happens in checkType, whose returned value
        // becomes the new result.
        default :
          //temp
          stream.load(m_resultVar);
          //atom
          stream.write(ByteCode.SWAP);
          //originalType
          stream.load(m_savedResultVar);
          //result
          stream.load(XQueryClassInstance.DYNAMIC_INDEX);
          stream.invoke(CHECK_TYPE);
          
          stream.write(ByteCode.DUP);
          stream.store(m_resultVar);
  
          //return to caller
          stream.write(ByteCode.GOTO);
          // Jumps to the common POP, which discards the duplicated return value before going back
          // to the provider.
          valueCheckReference = stream.leap();
          break;
        }
      }
      else
      {
        // Generated only for homogeneous types: an empty minimum means this is the first item,
        // which is copied as the minimum without comparing.
        stream.load(m_resultVar);
        stream.invoke( XMLTypes.IS_EMPTY );
        stream.write(ByteCode.IFEQ);
        valueCheckReference = stream.leap();
  
        //set first result
        stream.push(true);
        stream.invoke( XMLTypes.COPY_VALUE );
        stream.store(m_resultVar);
  
        //return to caller
        stream.write(ByteCode.GOTO);
  
        // Links the GOTO above back to the provider loop so the next item is fetched.
        m_provider.takeControl(stream);
  
        stream.land(valueCheckReference);
  
        // Reset so the later landing of this reference has no pending jump to resolve here.
        valueCheckReference = -1;
      }
      
      //duplicate the current atom
      stream.write(ByteCode.DUP);
      // Both operands are cast to the class for the declared type, so the comparison receives the
      // expected value classes.
      stream.checkCast( getLexicalForm(), XMLTypes.getClassInfo(getType()) );
      //top atom
      stream.load(m_resultVar);
      stream.checkCast( getLexicalForm(), XMLTypes.getClassInfo(getType()) );
      
      if (m_collation != null)
      {
        stream.load( XQueryClassInstance.DYNAMIC_INDEX );
        
        //temp
        stream.dupX2();
        // After DUP_X2 and POP, the stack holds the atom, the context, the atom again and the
        // result, matching EQUAL_COLLATED's argument order.
        stream.pop();
        
        stream.load(m_collationVar);
        stream.invoke(DynamicComparison.EQUAL_COLLATED);
      }
      else
      {
        // Dispatches the comparison on the input's static type; a negative result means the new
        // atom is below the current minimum.
        stream.invoke( GreaterThanOrEqual.getInstance().dispatch(m_provider.getType(), true) );
      }
      
      // Any result of zero or more keeps the current minimum; for example, a minimum of 5 and an
      // atom of 3 give a negative result and fall through to replace it.
      stream.write(ByteCode.IFGE);
      int targetReference = stream.leap();
      
      stream.write(ByteCode.DUP);
      stream.load(m_resultVar);
      stream.write(ByteCode.SWAP);
      // Stores the smaller atom into the result through ATTACH, leaving one copy of the atom on
      // the stack.
      stream.invoke( XMLTypes.ATTACH );
      
      // All paths that keep or replace the minimum meet here and drop the atom before fetching the
      // next item.
      stream.land(valueCheckReference);
      stream.land(targetReference);
      
      stream.write(ByteCode.POP);
      stream.write(ByteCode.GOTO);
      
      m_provider.takeControl(stream);
      
      stream.land(entryPoint);
      
      // Discards the value left on the stack at exhaustion, so only the minimum remains after the
      // entry point.
      stream.write(ByteCode.POP);
      
      setEntryPoint(stream, cache);
      
      stream.load(m_resultVar);
      
      // A varying collation must be resolved again on the next evaluation, so its cached instance
      // is cleared.
      if (m_collation != null && m_collation.isVarying())
      {
        stream.push((Object) null);
        stream.store(m_collationVar);
      }
    }
    
    return stream;
  }
  
  /**
   * Releases the result's buffer only when a result was ever set, since it is null until the first
   * pass.
   */
  public void cleanUp(CompilerCache cache, ByteCodeOutputStream stream)
  {
    super.cleanUp(cache, stream);
    
    stream.load(m_resultVar);
    stream.write(ByteCode.IFNULL);
    int reference = stream.leap();
    
    stream.load(m_resultVar);
    stream.invoke(Utility.CHAR_ARRAY_REFERENCE_RELEASE);
    
    stream.land(reference);
  }
  
  public Source getOrigin()
  {
    return m_provider.getOrigin();
  }
  
  /**
   * The aggregate always yields at most one value, whatever the input's cardinality.
   */
  public final boolean isSingleton()
  {
    return true;
  }
  
  public final int getType()
  {
    return m_provider.getType();
  }
  
  /**
   * Resets the input and the collation, and clears the pass flag so the next evaluation empties
   * the minimum again.
   */
  public final void reset(CompilerCache cache, ByteCodeOutputStream stream)
  {
    m_provider.reset(cache, stream);
    
    //first iteration
    stream.push(false);
    stream.store(m_passVar);
    
    if (m_collation != null)
      m_collation.reset(cache, stream);
  }
  
  /**
   * Pushes the running minimum, which is the final value once the loop has ended.
   */
  public final void push(CompilerCache cache, ByteCodeOutputStream stream)
  {
    stream.load(m_resultVar);
  }
  
  /**
   * Invoked at runtime with the computed minimum value to make a type check against the
   * new value.  On type mismatch the new value is ignored and the program
   * error handler is invoked to decide what to do.  The specification of fn:min says:
   *
   * "min($arg as xs:anyAtomicType*) as xs:anyAtomicType?
   * Returns a value that is equal to the X argument that has the minimum value. If there
   * are two or more distinct values that are equal to the minimum value, an implementation
   * chooses and returns one of them. For each X value in the argument, if a value cannot be
   * compared via O, that value is ignored..."
   * -and-
   * "{xs:float("NaN"), xs:double("NaN")}, Result: xs:float or xs:double value NaN"
   */
  public static TypedValue checkType(TypedValue minimum, TypedValue next, TypedValue temp, DynamicContext result)
    throws TLException
  {
    // An empty or missing minimum takes the first value; untyped input is cast into temp so later
    // comparisons see the numeric type.
    if (minimum == null || minimum.isEmpty())
    {
      if (AnalysisTools.isUntyped(next.getTypeId()))
      {
        temp.castFrom( result, next );
        minimum = temp;
      }
      else
      {
        minimum = next.copyValue(true);
      }
    }
    else
    {
      int minimumTypeId = minimum.getTypeId();
      boolean invalid = false;
      boolean switchValue = false;
      boolean converted = false;
      
      // Branches follow the minimum's type; the comments in this class mark 18 as xs:double, 22 as
      // xs:float, 17 as xs:decimal and 48 as xs:string.
      if (minimumTypeId == 18) // xs:double
      {
        int nextTypeId = next.getTypeId();
        
        // A NaN minimum stays the minimum against any numeric or untyped value, which keeps the
        // NaN result the specification requires.
        if ( ((XSDouble) minimum).isNaN() )
        {
          boolean untyped = AnalysisTools.isUntyped(nextTypeId);
          
          if (untyped)
            temp.castFrom(result, next);
          
          //NaN is the min
          if (untyped || AnalysisTools.isNumeric(nextTypeId, result))
            return minimum;
        }
        
        // Only xs:float, decimal-derived and untyped values are cast to double; another double is
        // compared directly, and other types are reported as invalid.
        if (nextTypeId != 22
            && !AnalysisTools.subClassOf(nextTypeId, 17, result)
            && !AnalysisTools.isUntyped(nextTypeId))
        {
          if (nextTypeId == 18)
            switchValue = Numerics.greaterThanOrEqual( (XSDouble) next, (XSDouble) minimum ) < 0;
          else
            invalid = true;
        }
        else
        {
          //cast
          if (minimum == temp)
          {
            // temp is about to be overwritten, so an aliased minimum is first copied to keep its
            // value.
            minimum = minimum.copyValue(true);
            temp.release();
          }
          
          temp.castFrom(result, next);
          
          // For example, a minimum of 2.5 and a decimal of 1 give temp 1.0, which is smaller, so
          // the minimum becomes 1.0 as a double.
          switchValue = Numerics.greaterThanOrEqual( (XSDouble) temp, (XSDouble) minimum ) < 0;
        }
      }
      else if (minimumTypeId == 22) // xs:float
      {
        int nextTypeId = next.getTypeId();
        // A NaN float minimum is cast into temp when the other value is double or untyped, so the
        // returned NaN takes temp's type.
        if ( ((XSFloat) minimum).isNaN() )
        {
          boolean untyped = AnalysisTools.isUntyped(nextTypeId);
          if (untyped)
            temp.castFrom(result, next);
          
          if (untyped || nextTypeId == 18)
          {
            temp.castFrom(result, minimum);
            minimum = temp;
          }
          
          //NaN is the min
          if (untyped || AnalysisTools.isNumeric(nextTypeId, result))
            return minimum;
        }
        
        if (AnalysisTools.subClassOf(nextTypeId, 17, result ))
        {
          //cast
          if (minimum == temp)
          {
            minimum = minimum.copyValue(true);
            temp.release();
          }
          
          temp.castFrom(result, next);
          
          // The decimal's cast result decides whether the comparison runs in float or in double,
          // with the minimum promoted to match.
          if (temp.getTypeId() == 22)
          {
            switchValue = Numerics.greaterThanOrEqual( (XSFloat) temp, (XSFloat) minimum ) < 0;
          }
          else
          {
            if (minimum.getTypeId() != 18)
              minimum = TypeUtility.promote(result, minimum, 18);
            
            switchValue = Numerics.greaterThanOrEqual( (XSDouble) temp, (XSDouble) minimum ) < 0;
          }
        }
        else if (nextTypeId == 22)
        {
          switchValue = Numerics.greaterThanOrEqual( (XSFloat) next, (XSFloat) minimum ) < 0;
        }
        else if (nextTypeId == 18)
        {
          // The float minimum is widened into temp so both operands are doubles.
          temp.castFrom(result, minimum);
          minimum = temp;
          
          switchValue = Numerics.greaterThanOrEqual( (XSDouble) next, (XSDouble) minimum ) < 0;
        }
        else if (nextTypeId == 4)
        {
          //cast
          if (minimum == temp)
          {
            minimum = minimum.copyValue(true);
            temp.release();
          }
          
          // The value is cast into temp and marked converted, so when it is smaller, temp itself
          // becomes the minimum.
          temp.castFrom(result, next);
          converted = true;
          
          switchValue = Numerics.lessThanOrEqual(
              ((XSFloat) minimum).getFloatValue(),
              ((XSDouble) temp).getDoubleValue()
          ) > 0;
        }
        else
        {
          invalid = true;
        }
      }
      else if (AnalysisTools.subClassOf(minimumTypeId, 17, result)) // xs:decimal and subtypes
      {
        int nextTypeId = next.getTypeId();
        // Against a double, the decimal minimum is widened into temp; the smaller value is kept,
        // and it is either a copy of next or the widened minimum.
        if (nextTypeId == 18)
        {
          //cast
          if (minimum == temp)
          {
            minimum = minimum.copyValue(true);
            temp.release();
          }
          
          temp.castFrom(result, minimum);
          
          switchValue = Numerics.greaterThanOrEqual( (XSDouble) next, (XSDouble) temp ) < 0;
          
          if (switchValue)
          {
            minimum = next.copyValue(true);
            switchValue = false;
          }
          else
          {
            minimum = temp;
          }
        }
        else if (nextTypeId == 22)
        {
          // temp's current type chooses whether the float value is compared as a double or as a
          // float.
          if (temp.getTypeId() == 18)
          {
            if (minimum == temp)
            {
              minimum = minimum.copyValue(true);
              temp.release();
            }
            else if (minimum.getTypeId() != 18)
            {
              minimum = TypeUtility.promote(result, minimum, 18);
            }
            
            temp.castFrom(result, next);
            
            switchValue = Numerics.greaterThanOrEqual( (XSDouble) temp, (XSDouble) minimum ) < 0;
            
            if (switchValue)
            {
              minimum = next.copyValue(true);
              switchValue = false;
            }
          }
          else
          {
            if (minimum == temp)
            {
              minimum = minimum.copyValue(true);
              temp.release();
            }
            else if (minimum.getTypeId() != 22)
            {
              minimum = TypeUtility.promote(result, minimum, 22);
            }
            
            temp.castFrom(result, next);
            
            switchValue = Numerics.greaterThanOrEqual( (XSFloat) temp, (XSFloat) minimum ) < 0;
            
            if (switchValue)
            {
              minimum = next.copyValue(true);
              switchValue = false;
            }
            else
            {
              minimum = temp;
            }
          }
        }
        else if (AnalysisTools.subClassOf(nextTypeId, 17, result))
        {
          // Two decimal-derived values are compared by numeric value without casting.
          switchValue = Numerics.compare( (XSNumeric) next, (XSNumeric) minimum ) < 0;
          // a wider value (xs:decimal against xs:integer) is copied: casting it into minimum would truncate it
          if (switchValue && !AnalysisTools.subClassOf(nextTypeId, minimumTypeId, result)) { minimum = next.copyValue(true); switchValue = false; }
          
          // When the minimum is kept but next is plain xs:decimal, the minimum is cast into a
          // decimal temp so the result type covers both values.
          if (!switchValue && nextTypeId == 17 && minimumTypeId != 17 && temp.getTypeId() == 17)
          {
            assert temp.getTypeId() == 17;
            
            temp.castFrom(result, minimum);
            minimum = temp;
          }
        }
        else if (AnalysisTools.isUntyped(nextTypeId))
        {
          // A fresh double holds the decimal minimum, so temp can take the cast untyped value and
          // becomes the minimum when it is NaN or smaller.
          XSDouble number = new XSDouble();
          number.castFrom(result, minimum);
  
          temp.castFrom(result, next);
  
          switchValue = ((XSDouble) temp).isNaN() || Numerics.compare(number, (XSDouble) temp) > 0;
          converted = true;
        }
        else
        {
          invalid = true;
        }
      }
      else if ( AnalysisTools.subClassOf(minimumTypeId, 48, result) ) // xs:string and subtypes
      {
        // Strings compare only with strings; any other type is invalid.
        if ( AnalysisTools.subClassOf(next.getTypeId(), 48, result) )
          switchValue = Strings.compare(next, minimum) < 0;
        else
          invalid = true;
      }
      else //fallback to operator dispatcher
      {
        // Other types use the general comparison, where a negative result means next is smaller.
        switchValue = DynamicComparison.greaterThan(result, next, minimum) < 0;
      }
      
      // Converted values already sit in temp; otherwise the minimum object is overwritten in place
      // with next.
      if (switchValue)
      {
        //temp contains the converted new minimum
        if (converted)
          minimum = temp;
        else
          minimum.castFrom(result, next);
      }
      else if (invalid)
      {
        // The minimum is unchanged; the context's error handler receives both values with their
        // type names.
        result.error(
            TypeException.invalidArgumentToAggregateFunction(
                minimum + " <" + DataTypes.NAMES[minimum.getTypeId()] + ">",
                next    + " <" + DataTypes.NAMES[next.getTypeId()]+ ">"
            )
        );
      }
    }
    
    return minimum;
  }
  
  /**
   * Returns true only when minimum is non-null and its type differs from next's; otherwise it
   * reports the pair and empties next.
   */
  public static boolean checkDuration(TypedValue minimum, TypedValue next, QueryRuntime runtime)
    throws TLException
  {
    boolean result = minimum != null && minimum.getTypeId() != next.getTypeId();
    
    if (!result)
    {
      runtime.error(
          TypeException.invalidArgumentToAggregateFunction(
              minimum != null ? minimum + " <" + DataTypes.NAMES[minimum.getTypeId()] + ">" : "()",
              next + " <" + DataTypes.NAMES[next.getTypeId()]+ ">"
          )
      );
      
      next.makeEmpty();
    }
    
    return result;
  }
  
  /**
   * Lists the input types for which render emits the runtime-checking paths instead of one
   * statically dispatched comparison.
   */
  private static boolean isRuntimeTypeInspectionRequired(int type)
  {
    switch (type)
    {
    case 1  :
    case 2  :
    case 3  :
    case 4  :
    case 5  :
    case 17 :
    case 18 :
    case 19 :
    case 22 :
      return true;
    
    default :
      return false;
    }
  }
}
