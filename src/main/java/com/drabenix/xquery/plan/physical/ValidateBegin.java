/*
 * Generates the bytecode that opens a validation scope in a physical query plan. The constructor
 * builds the paired ValidateEnd, and setup allocates two locals. preamble creates the validation
 * sequence and stores it, and redirect points that sequence at the current output and raises a
 * flag. ValidateEnd reads both locals directly, so setup must run before either side emits code,
 * and refine must be called before preamble for its refinement to be emitted.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLIO;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.dynamic.QueryProgram;
import com.drabenix.xquery.dynamic.validation.ValidationCheckSequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.logical.Logical;

public class ValidateBegin extends Redirect
  {
  /**
   * Paired closing operation, created once in the constructor; it reaches this object's locals
   * through its redirect reference.
   */
  protected ValidateEnd m_validateEnd;
  /**
   * Limited by the constructor assertion to 0, 1 or 2; pushed unchanged as an int argument when
   * the sequence is created.
   */
  private final int     m_processingModel;
  /**
   * Chooses the implicit or validating-output sequence class and matching set-output call; a
   * refinement is rejected by assertion when true.
   */
  private final boolean m_isImplicit;
  /**
   * Null until refine is called; when set, preamble emits an extra refine call on the new
   * sequence.
   */
  private SchemaComponent m_refinement;
  
// CODE GENERATION: Local variable indices.
/** Stores index of the VOS variable (without the sequence having been type).  */
  protected VarReference   m_sequenceIndex;
  
/** Stores index of the SCL flag.  */
  protected VarReference   m_setCompleteIndex;


  private final static CharArrayReference LOCAL_NAME = new CharString ("validate-begin");
  
// ****************
// Query Operation    
// ****************
  
  public ValidateBegin (XQueryExpression owningExpression, int processingModel, boolean isImplicit)
    {
    super (owningExpression);
    assert (processingModel == 0 || processingModel == 1 || processingModel == 2) : 
      "ValidateBegin(): unknown processing model.";

    // Passing this lets the end side cast its redirect back to ValidateBegin to reach the shared
    // locals.
    m_validateEnd = new ValidateEnd (owningExpression, this);
    m_processingModel = processingModel;
    m_isImplicit = isImplicit;
    }
  
// ********
// Physical
// ********

  public void render (final QNameTable eNameTable, final OutputSequence outputSequence, final int depth) throws TLException
    {
    assert (eNameTable != null)    : "Bind::render(): nameTable is null."; 
    assert (outputSequence != null): "Bind::render(): outputSequence is null.";
    outputSequence.storeElement (1, Physical.NAMESPACE_PREFIX, eNameTable.get (Logical.NAMESPACE_URI, LOCAL_NAME), depth, null, false);
    }

// *******
// Runtime
// *******
  
  public void setup (final CompilerCache compilerCache)
    {
    super.setup (compilerCache);
    // The local's declared class must match the class checkCast uses in preamble, so both use the
    // same m_isImplicit test.
    m_sequenceIndex    = VarReference.create (m_isImplicit ? XMLIO.IMPLICIT_VALIDATION_SEQUENCE : XMLIO.VALIDATING_OUTPUT_SEQUENCE, compilerCache);
    // Boolean flag that redirect sets true and ValidateEnd sets false in its preamble and cleanUp.
    m_setCompleteIndex = VarReference.create (ClassInfo.PRIMITIVE_BOOLEAN, compilerCache);
    }

  public ByteCodeOutputStream preamble (final CompilerCache  compilerCache, final ByteCodeOutputStream byteCodeOutputStream)
    {
    // Create the validation sequence:
    // IVS = new IVS (runtime, lexicalForm, processingModel, isImplicit) : VOS = new VOS (...)
      
    byteCodeOutputStream.load (XQueryClassInstance.THIS);
    byteCodeOutputStream.load (XQueryClassInstance.DYNAMIC_INDEX);
    byteCodeOutputStream.invoke (QueryProgram.GET_PROGRAM_QUERY_RUNTIME);
    byteCodeOutputStream.push (getLexicalForm ());
    byteCodeOutputStream.push (m_processingModel);
    byteCodeOutputStream.push (m_isImplicit);
    // Arguments are consumed in push order: runtime, lexical form, processing model, implicit
    // flag.
    byteCodeOutputStream.invoke (ValidationCheckSequence.NEW_INSTANCE);

    // Convert sequence to correct type:
    final ClassInfo classInfo = m_isImplicit ? XMLIO.IMPLICIT_VALIDATION_SEQUENCE : XMLIO.VALIDATING_OUTPUT_SEQUENCE;
    // Narrows the returned reference to the class picked by m_isImplicit, so the store below
    // matches the local's type.
    byteCodeOutputStream.checkCast (getLexicalForm(), classInfo);

    // If defined initialize the contex path:
    if (m_refinement != null)
      {
      assert (!m_isImplicit) : "ValidateBegin::preamble(): context path cannot be specified for implicit validation.";
      // The refine call consumes one copy; the POP below discards what it returns, leaving the
      // original reference for the store.
      byteCodeOutputStream.write (ByteCodeOutputStream.DUP);
      
      // A class id of 3 or 4 makes isElement true; every other id passes false.
      final boolean isElement = (m_refinement.getClassId () == 4 || m_refinement.getClassId () == 3);
      byteCodeOutputStream.push (m_refinement.getName ().getUniqueId ());
      byteCodeOutputStream.push (isElement);
      byteCodeOutputStream.invoke (XMLIO.VOS_REFINE);
      byteCodeOutputStream.write (ByteCodeOutputStream.POP);
      }
    
    byteCodeOutputStream.store (m_sequenceIndex);
    return (byteCodeOutputStream);
    }

  protected final void redirect (final CompilerCache compilerCache, final ByteCodeOutputStream byteCodeOutputStream)
    {
    // The code below loads m_sequenceIndex, which only this operation's preamble stores, so the
    // operation is registered with the compiler cache here.
    compilerCache.addInitializer (this);
    
    // Set output sequence and retain flag.
    byteCodeOutputStream.load (m_sequenceIndex);
    // The set-output call consumes one copy together with the current output, leaving the other
    // copy on the stack.
    byteCodeOutputStream.write (ByteCodeOutputStream.DUP);
    byteCodeOutputStream.load (XQueryClassInstance.OUTPUT_INDEX);
    byteCodeOutputStream.invoke (m_isImplicit ? XMLIO.IVS_SET_OUTPUT_SEQUENCE : XMLIO.VOS_SET_OUTPUT_SEQUENCE);
    // A true flag tells ValidateEnd.cleanUp that the scope was entered and still needs completing.
    byteCodeOutputStream.push (true);
    byteCodeOutputStream.store (m_setCompleteIndex);
    }

  protected final short getRedirectStackUsage ()
    {
    return (0);
    }
  
  public final ValidateEnd getEnd ()
    {
    return (m_validateEnd);
    }
  
  public final void refine (final SchemaComponent schemaComponent)
    {
    assert (schemaComponent != null) : "ValidateBegin::refine(): schemaComponent is null.";
    m_refinement = schemaComponent;
    }
  }
