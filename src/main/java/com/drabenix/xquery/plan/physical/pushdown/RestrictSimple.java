/*
 * Emits bytecode that pushes a simple comparison restriction (operator, data type and comparison
 * values) down to a restrictable input, and renders the same node into a physical plan listing.
 * The values are either literal typed values fixed at compile time or one External whose value
 * arrives at run time; exactly one of m_typedValues and m_external is non-null. setup prepares a
 * temporary variable and, for literals, a static field initializer. render(cache, output) only
 * registers this node with the cache as an initializer. preambleImpl emits the call sequence:
 * reference the refinable, push the condition set, build and fill a SimpleRestriction, then invoke
 * Restrictable.RESTRICT_SIMPLE.
 */
package com.drabenix.xquery.plan.physical.pushdown;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.ConstantPool;
import com.drabenix.xquery.codegen.FieldReference;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.io.pushdown.Restrictable;
import com.drabenix.xquery.io.pushdown.SimpleRestriction;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.operator.Operator;
import com.drabenix.xquery.plan.physical.Constant;
import com.drabenix.xquery.plan.physical.External;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.cache.Cached;

import java.util.Iterator;

public class RestrictSimple
  extends AbstractPushable {

  /**
   * Input the restriction is pushed to; its queriable index and included meta references feed the
   * generated SimpleRestriction.
   */
  protected final Refinable   m_refinable;
  protected final int         m_globalConditionSet;
  protected final int         m_conditionSet;
  protected final int         m_inputMode;
  protected final int         m_axis;
  protected final MetaReferenceSet
                              m_included;
  /**
   * Set, together with the data type and operator, by every constructor and never reassigned.
   */
  private final boolean       m_isGeneral;
  private final int           m_dataType;
  private final Operator      m_operator;
  /**
   * Null when built from an External; otherwise holds at least one value.
   */
  private final TypedValue[]  m_typedValues;
  private final External      m_external;
  /**
   * Assigned in setup only when literal values exist, so it stays null for the External
   * constructor.
   */
  private FieldReference      m_constantField;
  /**
   * Created in setup and loaded by typeCheck when a run-time cast is needed.
   */
  private VarReference        m_tempVar;

  public RestrictSimple(XQueryExpression expr, int globalConditionSetID, int conditionSetID,
                        Refinable refinable, int inputMode, int axis, MetaReferenceSet references,
                        boolean isGeneral, int dataType, Operator operator, TypedValue typedValue) {
    
    super(expr);
    assert(expr!=null):"RestrictSimple(): lexical is null.";
    assert(refinable!=null):"RestrictSimple(): refinable is null.";
    assert(references!=null):"RestrictSimple(): included is null.";
    assert(typedValue!=null):"RestrictSimple(): typedValue is null.";
    m_globalConditionSet = globalConditionSetID;
    m_conditionSet = conditionSetID;
    m_refinable = refinable;
    m_inputMode = inputMode;
    m_axis = axis;
    m_included= references;
    m_isGeneral = isGeneral;
    m_dataType = dataType;
    m_operator = operator;
    m_external= null;
    // A single value is wrapped in a one-element array so later code handles one or many values
    // the same way.
    m_typedValues = new TypedValue[] {typedValue};
  }

  public RestrictSimple(XQueryExpression expr, int globalConditionSetID, int conditionSetID,
                        Refinable refinable, int inputMode, int axis, MetaReferenceSet references,
                        boolean isGeneral, int dataType, Operator operator, TypedValue[] typedValues) {
    super(expr);
    assert(expr!=null):"RestrictSimple(): lexical is null.";
    assert(refinable!=null):"RestrictSimple(): refinable is null.";
    assert(references!=null):"RestrictSimple(): included is null.";
    assert(typedValues!=null && typedValues.length>0):"RestrictSimple(): typedValue is null.";
    m_globalConditionSet = globalConditionSetID;
    m_conditionSet = conditionSetID;
    m_refinable = refinable;
    m_inputMode = inputMode;
    m_axis = axis;
    m_included= references;
    m_isGeneral = isGeneral;
    m_dataType = dataType;
    m_operator = operator;
    m_external= null;
    // The caller's array is kept as given, so it must not be changed after construction.
    m_typedValues = typedValues;
  }

  public RestrictSimple(XQueryExpression expr, int globalConditionSetID, int conditionSetID,
                        Refinable refinable, int inputMode, int axis, MetaReferenceSet references,
                        boolean isGeneral, int dataType, Operator operator, External external) {
    
    super(expr);
    assert(expr!=null);
    assert(refinable!=null);
    assert(references!=null);
    assert(external!=null);
    m_globalConditionSet = globalConditionSetID;
    m_conditionSet = conditionSetID;
    m_isGeneral = isGeneral;
    m_refinable = refinable;
    m_inputMode = inputMode;
    m_axis = axis;
    m_included =  references;
    m_dataType = dataType;
    m_operator = operator;
    // Leaving the values null is what routes defineConstantValues and render to the external
    // branch.
    m_typedValues = null;
    m_external = external;
  }

  @Override
  public final char getDisposition() {
    return 'p';
  }

  @Override
  public final void render(QNameTable table, OutputSequence outputSequence, int depth)
                                                                    throws TLException {
    assert(table!=null):"RestrictSimple::render(): nameTable is null.";
    assert(outputSequence!=null):"RestrictSimple::render(): outputSequence is null.";
    // Each stored item takes the next index: the element gets 0 and the four attributes get 1 to
    // 4.
    int fieldIndex = 0;
    outputSequence.storeElement(fieldIndex++, Physical.NAMESPACE_PREFIX, 
                      table.get("http://www.xquery-vendor.example/xquery/physical-plan",  getLocalName()), depth, null, true);
    outputSequence.storeAttribute(fieldIndex++, null, table.get(null, "is-general"), 
        XSBoolean.getBoolean(m_isGeneral), depth+1, null, null, true);
    outputSequence.storeAttribute(fieldIndex++, null, table.get(null, "data-type"), 
                                  DataTypes.NAMES[m_dataType], depth+1, null, null, true);
    outputSequence.storeAttribute(fieldIndex++, null, table.get(null, "operator"), 
              m_operator.getName(), depth+1, null, null, true);
    CharArrayReference valueList;
    if  ( m_typedValues != null) {
      // A single value is itself a CharArrayReference, so it is used directly without a buffer.
      if  (m_typedValues.length == 1) {
        valueList = m_typedValues[0];
      }
      else {
        UnsyncStringBuffer buffer = new UnsyncStringBuffer();
        // With several values each is appended in order with no separator, so values "a" and "b"
        // render as "ab".
        buffer.append(m_typedValues[0]);
        for (int i = 1; i < m_typedValues.length; i++) {
          buffer.append(m_typedValues[i]);
        }
        valueList = buffer;
      }
    } else {
      // For an external the attribute shows the variable's name in Clark form instead of a value.
      valueList = m_external.getName().getClarkForm();
    }
    outputSequence.storeAttribute(fieldIndex++, null, table.get(null, "constant"), 
        valueList, depth+1, null, null, true);
  }

  @Override
  public void setup(CompilerCache cache) {
      super.setup(cache);
      // Typed by the restriction's data type so typeCheck can use it as the cast target.
      m_tempVar = VarReference.create(m_dataType, cache);
      if (m_typedValues != null){
        FieldReference.Initializer init = new FieldReference.Initializer() {
  
          public int getStackUsage() {
            return 8;
          }
  
          public void initialize(FieldReference fieldReference, CompilerCache cache, 
                                 ByteCodeOutputStream output) {
            // Builds the array on the stack: for each index i it duplicates the array reference,
            // pushes i and the constant, then AASTORE consumes all three, leaving only the array
            // for the final store into the field.
            output.newArray(XMLTypes.TYPED_VALUE, m_typedValues.length);
            for (int i = 0; i < m_typedValues.length; i++) {
              TypedValue value = m_typedValues[i];
              output.dup();
              output.push(i);
              Constant.push(output, getLexicalForm(), value.getTypeId(), value);
              output.write(ByteCode.AASTORE);
            }
            output.store(m_constantField);
          }
  
          public void destroy(FieldReference fieldReference, CompilerCache cache, ByteCodeOutputStream output) {
            // Clearing the field to null drops the reference to the value array.
            output.push(null);
            output.store(m_constantField);
          }   
        };
        //  public static final field
        m_constantField = cache.getField(25, 
                              "constant" + hashCode(), XMLTypes.TYPED_VALUE_ARRAY, init);
      }
  }
  
  public final short getStackUsage() {
    // Fixed stack depth reserved for the generated restriction code; net usage is zero because the
    // sequence leaves nothing on the stack.
    return 16;
  }

  public final short getStackNetUsage() {
    return 0;
  }

  @Override
  public final ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream output) {
    //  Post generation hookup of restrictable
    cache.addInitializer(this);
    
    return output;
  }

  @Override
  protected void buildPushObject(CompilerCache cache, ByteCodeOutputStream output) {
    // The order matters: the core object must exist first, and the later steps each duplicate its
    // reference so one copy stays on the stack for doPush.
    buildCoreObject(output, cache);
    defineConstantValues(output, cache);
    defineIncludedNodes(output);
  }

  protected short getCastShort(ConstantPool constants) {
    return constants.addClass(Restrictable.CLASS);
  }

  public void reference(ByteCodeOutputStream output, CompilerCache cache) {
    Refinable refinable = m_refinable;
    if (refinable.isCached()) {
      // A cached refinable is replaced by the underlying refinable before its reference is
      // emitted.
      refinable = (Refinable)((Cached)refinable).getCached(false, null);
    }
    refinable.reference(output, cache);
    //  Cast to descendant to access methods.
    output.checkCast(getLexicalForm(), Restrictable.CLASS);
  }
  
  @Override
  public ByteCodeOutputStream preambleImpl(CompilerCache cache, ByteCodeOutputStream output) {
    assert(cache!=null):"RestrictSimple::preambleImpl(): compilerCache is null.";
    assert(output!=null):"RestrictSimple::preambleImpl(): byteCodeOutputStream is null.";
    reference(output, cache);
    // Stack before the restriction is built is the Restrictable and the condition set id; after
    // buildPushObject the SimpleRestriction sits above them as the third argument of
    // RESTRICT_SIMPLE.
    output.push(m_conditionSet);
    buildPushObject(cache, output);
    doPush(output);
    return output;
  }  

  @Override
  protected void doPush(ByteCodeOutputStream output) {
    output.invoke(Restrictable.RESTRICT_SIMPLE);
  }

  protected final boolean isGeneral() {
    return m_isGeneral;
  }

  protected final Operator getOperator() {
    return m_operator;
  }

  protected final int getDataType() {
    return m_dataType;
  }

  protected void buildCoreObject(ByteCodeOutputStream output, CompilerCache cache) {
    // NEW then DUP keeps one reference for the constructor call and one that survives it.
    output.newObject(SimpleRestriction.CLASS);
    output.dup();
    output.load(XQueryClassInstance.DYNAMIC_INDEX);
    // The pushes below must match the argument order of SimpleRestriction.CONSTRUCTOR, ending with
    // the partial pushdown flag.
    output.push(m_refinable.getQueriableIndex());
    output.push(getLexicalForm());
    output.push(m_isGeneral);
    output.push(m_globalConditionSet);
    output.push(m_dataType);
    output.push(m_operator.getIdentifier());
    output.push(m_inputMode);
    output.push(m_axis);
    output.push(false);
    //  Advertise also for partial pushdown.
    output.push(m_isMarkedForPartialPushdown);
    output.invoke(SimpleRestriction.CONSTRUCTOR);
  }

  protected void defineConstantValues(ByteCodeOutputStream output, CompilerCache cache) {
    if (m_typedValues == null) {
      //  Define arriving external constants dynamically.
      //  We currently only allow a single item.
      assert(m_external.isSingleton()):
          "An order of operations in generated code <em>currently</em> prevents us from passing in sequences.";
      //  Access value.
      output.dup();
      // The duplicated restriction stays below the value as the receiver of DEFINE.
      m_external.accessTypedValue(cache, output);
      //  Check datatype.
      typeCheck(cache, output, m_external);
      //  Copy the value and define it.
      output.push(true);
      // The value is copied (with the pushed true as argument) before DEFINE receives it.
      output.invoke(XMLTypes.COPY_VALUE);
      output.invoke(SimpleRestriction.DEFINE);
    } else {
      // Literals are pushed directly one by one; each gets its own DUP so the restriction survives
      // every DEFINE call.
      for (int i = 0; i < m_typedValues.length; i++) {
        TypedValue value = m_typedValues[i];
        output.dup();
        Constant.push(output, getLexicalForm(), value.getTypeId(), value);
        output.invoke(SimpleRestriction.DEFINE);
      }
    }
  }

  /**
   *  Requests indexing for metaNodes included in the restriction.
   *
   */
  private void defineIncludedNodes(ByteCodeOutputStream output) {
    // One INCLUDE_META_NODE call is emitted per included reference, so an empty set emits nothing.
    for (Iterator it=m_included.iterator(); it.hasNext();) {
      MetaReference reference = (MetaReference) it.next();
      //  Correlate to catch redirections
      MetaReference correlated = 
          reference.correlateTo(m_refinable.getIncluded());
      output.dup();
      output.push(correlated.getHandle());
      output.push(reference.getHandle());
      output.invoke(SimpleRestriction.INCLUDE_META_NODE);
    }
  }
  
	/*
	* Check the dynamic type of external input variable and ensure it 
	* satisfies the restriction's data type.
	*/
	public void typeCheck(CompilerCache cache, ByteCodeOutputStream output, Provider p) {
		// Emits code that works on the provider's value already on the stack, converting or
		// class-casting it to the restriction's data type.
		int pType = p.getType();
		//An untyped value is left unchecked when the restriction type is 48.
		if (m_dataType != 48 || !AnalysisTools.isUntyped(pType)) {
			// When the static type is not a subtype of the target a cast is emitted: starting from
			// [value], loading the temp gives [value, temp], DUP_X1 gives [temp, value, temp], and
			// SWAP gives [temp, temp, value] before the XQuery cast.
			if(!AnalysisTools.subClassOf(pType, m_dataType, StaticContext.getInstance())) {
				output.load(m_tempVar);
				output.dupX1();
				output.swap();
				output.invokeXQueryCast(p.getLexicalForm());
			}
			//Already a subtype, so only a class cast is needed.
			else if (!AnalysisTools.isUntyped(m_dataType)) {
				// A subtype only needs a JVM class cast; when the restriction type itself is
				// untyped no instruction is emitted at all.
				output.checkCast(p.getLexicalForm(),
					XMLTypes.getClassInfo(m_dataType));
			}
		}
	}

  protected String getLocalName() {
    // Used as the element name when rendering the plan node; subclasses can override it.
    return "restrict-simple";
  }
}
