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
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.dynamic.TypeUtility;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.operator.Operator;

/**
 * Value comparison of two single atomic values; an empty operand gives false, and the result is
 * computed once and stored for re-entry.
 */
public class ValueCompare extends Compare
  { 
  private VarReference m_flagVar;
  
  
  private VarReference m_leftUpcastVar;
  private VarReference m_rightUpcastVar;
  
  
// ****************
// Query Operation    
// ****************

  public ValueCompare (XQueryExpression expression, 
                       Provider leftHandSide, 
                       Provider rightHandSide, 
                       Operator operator, int dataType)
    {
    super (expression, leftHandSide, rightHandSide, operator, dataType);
    // The node sets its own entry point, so re-entry resumes after the comparison and loads the
    // stored result.
    m_setsEntryPoint = true;
    }

  public final char getDisposition ()
    {
    return ('?');
    }
  
  public void render (final QNameTable eNameTable, final OutputSequence outputSequence, final int depth) throws TLException
    {
    int index = 0;
    
    outputSequence.storeElement (++index, Physical.NAMESPACE_PREFIX, eNameTable.get ("http://www.vendor.example/xquery/physical-plan", "value-compare"), depth, null, false);
    outputSequence.storeAttribute (++index, null, eNameTable.get (null, "type"), DataTypes.NAMES[m_dataType], depth + 1, null, null, true);
    outputSequence.storeAttribute (++index, null, eNameTable.get (null, "is-general"), XSBoolean.FALSE, depth + 1, null, null, true);
    outputSequence.storeAttribute (++index, null, eNameTable.get (null, "operator"), m_operator.getName (), depth + 1, null, null, true);
    outputSequence.storeAttribute (++index, null, eNameTable.get (null, "id"), new XSInteger (hashCode ()), depth + 1, null, null, true);
    if (getLexicalForm () != null)
      {
      outputSequence.storeText (++index, getLexicalForm (), depth + 1, true);
      }
    }

// *******
// Runtime
// *******
  
  public void setup (final CompilerCache compilerCache)
    {
    super.setup (compilerCache);
    m_flagVar = VarReference.create (ClassInfo.PRIMITIVE_BOOLEAN, compilerCache);
    if (AnalysisTools.isUntyped (m_leftHandSide.getType ()))
      {
      // Only untyped operands get a scratch variable, which CHECK_UNTYPED uses for the converted
      // value; otherwise the field stays null.
      m_leftUpcastVar = VarReference.create (48, compilerCache);
      }
    if (AnalysisTools.isUntyped (m_rightHandSide.getType ()))
      {
      m_rightUpcastVar = VarReference.create (48, compilerCache);
      }
    }
  
  public int getType ()
    {
    // Type code 12 is reported for every instance, whatever the operand types.
    return (12);
    }
  
  public ByteCodeOutputStream preamble (final CompilerCache compilerCache, final ByteCodeOutputStream byteCodeOutputStream)
    {
    assert (compilerCache            != null) : "ValueCompare::preamble(): compilerCache is null.";
    assert (byteCodeOutputStream     != null) : "ValueCompare::preamble(): byteCodeOutputStream is null.";
    assert (m_flagVar != null) : "ValueCompare::preamble(): flag index not initialized.";
    
    super.preamble (compilerCache, byteCodeOutputStream);
    
    // Clears the flag before the comparison code runs.
    byteCodeOutputStream.push (false);
    byteCodeOutputStream.store (m_flagVar);
    return (byteCodeOutputStream);
    }

  protected ByteCodeOutputStream render (final CompilerCache compilerCache, final ByteCodeOutputStream byteCodeOutputStream)
    {
    // Setup entry point: This is the target for re-entry logic.
    initialize (compilerCache);
    
    // Stack is: LV LV, RV RV, RT RT, LT LT
    
    // Ask right provider for value only if it is not singleton:
    if (!m_rightHandSide.isSingleton ())
      {
      // A non-singleton provider leaves an extra entry, which is removed before the item is turned
      // into its typed value.
      byteCodeOutputStream.pop                     ();
      byteCodeOutputStream.invoke (XMLTypes.GET_TYPED_VALUE);
      }

    // Untyped atomic: 
    if (AnalysisTools.isUntyped (m_rightHandSide.getType ()))
      {
      // Stack at this point is RT RV
      byteCodeOutputStream.load    (XQueryClassInstance.DYNAMIC_INDEX);
      byteCodeOutputStream.load    (m_rightUpcastVar); 
      // Sets the dynamic index and the scratch variable below the value, so CHECK_UNTYPED gets its
      // arguments in call order.
      byteCodeOutputStream.dup2X1  ();
      byteCodeOutputStream.pop2    ();
      byteCodeOutputStream.invoke (TypeUtility.CHECK_UNTYPED);
      }
          
    // Ask provider for value only if not singleton:
    if (!m_leftHandSide.isSingleton ())
      {
      // Swap in order to exchange right rider's Literal | RV with left's RT.
      byteCodeOutputStream.swap ();
      byteCodeOutputStream.pop ();
      // The state of the stack at this point is: LT RT RV LV LV...
      byteCodeOutputStream.swap ();
      byteCodeOutputStream.invoke (XMLTypes.GET_TYPED_VALUE);
      byteCodeOutputStream.swap ();
      // The state of the stack at this point is: RV LV RT LT LV...
      }

    // Untyped atomic:
    if (AnalysisTools.isUntyped (m_leftHandSide.getType ()))
      {
      // The state of the stack at this point is: RV LV LT RT...
      byteCodeOutputStream.swap ();
      // The state of the stack at this point is: LV RV LT RT...
      byteCodeOutputStream.load    (XQueryClassInstance.DYNAMIC_INDEX);
      byteCodeOutputStream.load    (m_leftUpcastVar);
      byteCodeOutputStream.dup2X1  ();
      byteCodeOutputStream.pop2    ();
      byteCodeOutputStream.invoke (TypeUtility.CHECK_UNTYPED);
      byteCodeOutputStream.swap    ();
      // Stack at this point is RV LV RT LT.
      }

    // Expects both values on the stack and leaves one boolean, false when either is empty.
    singleSingle (compilerCache, byteCodeOutputStream);
    
    // Reset providers:
    m_leftHandSide.reset  (compilerCache, byteCodeOutputStream);
    m_rightHandSide.reset (compilerCache, byteCodeOutputStream);

    // Convert to boolean:
    byteCodeOutputStream.invoke (XMLTypes.GET_BOOLEAN);
    byteCodeOutputStream.store  (m_resultIndex);

    // Create entry point: 
    setEntryPoint (byteCodeOutputStream, compilerCache);
    // Code that re-enters jumps to the entry point and reloads the stored result without comparing
    // again.
    byteCodeOutputStream.load (m_resultIndex);
    return (byteCodeOutputStream);
    }
  
  public short getStackUsage ()
    {
    // Seven is the largest stack depth the emitted sequence reaches, counting the two-slot dup2X1
    // shuffles.
    return (7);
    }
  
  /**
   * Each operand takes 1 slot when it is singleton and 2 otherwise, and the result adds 1; for
   * example, two non-singleton operands give -2 - 2 + 1 = -3.
   */
  public short getStackNetUsage ()
    {
    short netStackUsage = 0;
    netStackUsage += - (m_leftHandSide.isSingleton  () ? 1 : 2);
    netStackUsage += - (m_rightHandSide.isSingleton () ? 1 : 2);
    netStackUsage +=   1;
    return (netStackUsage);
    }
  
  public final boolean isGeneral ()
    {
    return (false);
    }
  
  protected void singleSingle (final CompilerCache compilerCache, final ByteCodeOutputStream byteCodeOutputStream)
    {
    // Stack is: ?v LT LV
    // Check for empty sequences:
    byteCodeOutputStream.write (ByteCodeOutputStream.DUP2);
    byteCodeOutputStream.invoke (XMLTypes.IS_EMPTY);
    byteCodeOutputStream.write  (ByteCodeOutputStream.SWAP);
    byteCodeOutputStream.invoke (XMLTypes.IS_EMPTY);
    byteCodeOutputStream.write  (ByteCodeOutputStream.IADD);
    byteCodeOutputStream.write  (ByteCodeOutputStream.IFNE);
    final int branch = byteCodeOutputStream.leap ();
    // Right hand side:
    typeCheck (compilerCache, byteCodeOutputStream, m_rightHandSide, m_rightUpCastVar);
    byteCodeOutputStream.write (ByteCodeOutputStream.SWAP);
    // Left hand side:
    typeCheck (compilerCache, byteCodeOutputStream, m_leftHandSide, m_leftUpCastVar);
    byteCodeOutputStream.write (ByteCodeOutputStream.SWAP); 
    // Perform comparison:
    byteCodeOutputStream.invoke (m_operator.dispatch (m_dataType, false));
    // Check for negation of result:
    byteCodeOutputStream.write (((Byte) m_operator.get (OPERATOR_PROPERTY_NOT_CONVERSION)).byteValue ());
    // Branch if boolean is false (i.e. both objects are NOT empty and the != is false):
    final int leap = byteCodeOutputStream.leap ();
    byteCodeOutputStream.push (true);
    byteCodeOutputStream.write (ByteCodeOutputStream.GOTO);
    final int next = byteCodeOutputStream.leap ();
    // Handle one or both empty:
    byteCodeOutputStream.land (branch);
    // On the empty path, the two original operands are still on the stack and must be dropped
    // before pushing false.
    byteCodeOutputStream.write (ByteCodeOutputStream.POP2);
    byteCodeOutputStream.land (leap);
    byteCodeOutputStream.push (false);
    byteCodeOutputStream.land (next);
    }
  
  /**
   * Turns the dispatched comparison into the static TRUE or FALSE object and stores it as the
   * result.
   */
  protected void performComparison (final CompilerCache compilerCache,  final ByteCodeOutputStream byteCodeOutputStream)
  { 
    // Perform comparison:
  byteCodeOutputStream.invoke (m_operator.dispatch (m_dataType, false));
  
  // Branch opcode chosen by the operator's conversion property:
  byteCodeOutputStream.write (((Byte) m_operator.get (OPERATOR_PROPERTY_CONVERSION)).byteValue ());
  
        // Branch if true.
      final int branch = byteCodeOutputStream.leap ();
      // Otherwise load static false:
      byteCodeOutputStream.getStatic (XMLTypes.FALSE);
      byteCodeOutputStream.write (ByteCodeOutputStream.GOTO);
      final int next = byteCodeOutputStream.leap ();
      byteCodeOutputStream.land (branch);
      byteCodeOutputStream.getStatic (XMLTypes.TRUE);
      byteCodeOutputStream.land (next);
      byteCodeOutputStream.store (m_resultIndex);
  }
  }
