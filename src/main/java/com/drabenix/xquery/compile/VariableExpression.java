package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.store.StoreAtomic;
import com.drabenix.xquery.plan.physical.store.StoreContent;
import com.drabenix.xquery.plan.physical.store.StoreText;

/**
 * A variable reference expression.
 */
public class VariableExpression extends Expression implements VariableReference {

  public static final int CLASS_ID = Expression.getUniqueClassId();

  /** name of this variable */
  private QName m_name;

  /** Variable bound to this VariableExpression */
  private Variable m_binding;

  /** Inlining is blocked for name variables if this is set */
  private final boolean m_isInliningBlocked;

  /** optional properties: restriction on paths and FOR variables */
  private BitVector m_properties;

  /**
   * Creates an unbound reference to a named variable.
   * 
   * @param metaInfo
   *          passed to base class
   * @param qname
   *          assigned to this VariableExpression
   */
  public VariableExpression(XQueryExpression metaInfo, QName qname) {
    super(metaInfo);
    m_name = qname;
    m_isInliningBlocked = false;
  }

  /**
   * Factory method for a Variable used in an expression.
   * 
   * @param metaInfo
   *          passsed to base class
   * @param variable
   *          the Variable to which this VariableExpression is bound with
   *          inlining enabled
   */
  public VariableExpression(XQueryExpression metaInfo, Variable variable) {
    this(metaInfo, variable, false);
  }

  /**
   * Factory method for a Variable used in an expression.
   * 
   * @param metaInfo
   *          passsed to base class
   * @param variable
   *          Variable to which this VariableExpression is bound.
   * @param isInliningBlocked
   *          inlining is blocked if this is true
   */
  public VariableExpression(XQueryExpression metaInfo, Variable variable, boolean isInliningBlocked) {
    super(metaInfo);
    m_name = variable.getName();
    m_binding = variable;
    m_isInliningBlocked = isInliningBlocked;
  }

  /**
   * Factory method for a Variable used in an expression.
   * 
   * @param metaInfo
   *          passed to base class
   * @param variable
   *          the Variable to which this VariableExpression is bound
   * @param sequenceType
   *          sequence type refined by type constraints
   * @param isInliningBlocked
   *          blocking inlining if set
   */
  public VariableExpression(XQueryExpression metaInfo, Variable variable, SequenceType sequenceType, boolean isInliningBlocked) {
    super(metaInfo, sequenceType);
    m_name = variable.getName();
    m_binding = variable;
    m_isInliningBlocked = isInliningBlocked;
  }

  /**
   * Copy a VariableExpression and bind it to another Variable.
   * 
   * @param that
   *          the VariableExpression to copy
   * @param binding
   *          the Variable to which the new VariableExpression is bound to.
   */
  protected VariableExpression(VariableExpression that, Variable binding) {
    super(that);
    m_name = that.m_name;
    m_isInliningBlocked = that.m_isInliningBlocked;
    m_binding = binding;
  } // VariableExpression(VariableExpression, Variable)

  /**
   * Get the Variable to which this VariableExpression is bound.
   * 
   * @return the Variable to which this VariableExpression is bound.
   */
  public Variable getVariable() {
    return m_binding;
  }

  /**
   * @see com.drabenix.xquery.compile.Sequence#is(int)
   */
  public boolean is(int property) {
    boolean found;
    switch (property) {
    // Property 15 comes from the Variable itself, 6 always holds, 13 and 16 never hold, and all
    // others are asked of the bound sequence.
    case 15: {
      // if this variable is bound, take its value
      found = (m_binding != null) && m_binding.is(property);
    }
      break;

    case 6:
      // a variable reference always has this property
      found = true;
      break;

    case 13:
    case 16: {
      found = false;
    }
      break;

    default: {
      // ask the bound expression
      Sequence expression = m_binding != null ? m_binding.getBoundSequence() : null;
      found = (expression != null) && expression.is(property);
    }
    }

    return found;
  }

  /**
   * @see com.drabenix.xquery.compile.Sequence#tell(int)
   */
  public final void tell(int property) {
    if (m_binding != null) {
      m_binding.tell(property);
    }
    // The bit vector is created lazily, sized from the first property told; every property is also
    // forwarded to the binding.
    if (m_properties == null) {
      m_properties = new BitVector(property);
    }
    m_properties.set(property);
  }

  /**
   * @see com.drabenix.xquery.compile.Expression#getClassId()
   */
  public int getClassId() {
    return CLASS_ID;
  }

  /**
   * @see com.drabenix.xquery.compile.Sequence#isStatic()
   */
  public boolean isStatic() {
    return false;
  }

  /**
   * @see com.drabenix.xquery.compile.Expression#setBase(MetaReferenceSet,
   *      boolean, SchemaDefinition, Stack)
   */
  public void setBase(MetaReferenceSet baseRefs, boolean isInSymbolContext, SchemaDefinition schemaDefinition, Stack<MetaReferenceSet> interruptSymbols) throws TLException {
    StaticContext context = StaticContext.getInstance();
    // Resolve binding
    if (m_name != null && m_binding == null) {
      m_binding = context.getBinding(m_name);
    }

    if (m_binding == null) {
      assert m_name != null;
      context.error(StaticException.unboundVariable(m_name.toString()));
    } else {
      m_binding.resolve();

      // Get symbol table of bound expression and increment its reference
      // count before doing anything else.
      MetaReferenceSet symbols = m_binding.getMetaInfo();
      // The reference count is raised before anything else reads the shared symbol table; a
      // binding without one leaves the meta reference set unchanged.
      if (symbols != null) {
        symbols.incrementRefs();
        m_metaReferenceSet = symbols;
      }

      // tell binding about that secondary reference
      m_binding.reference();
    }
  }

  /**
   * @see com.drabenix.xquery.compile.Sequence#simplify()
   */
  public final Sequence simplify() {
    // An unresolved reference (setBase reported the error) still gets a one-item atomic type so
    // later phases can run on it.
    if (m_binding == null) {
      // Set default sequence type in case of error
      setSequenceType(AnalysisTools.atomicSequenceType(1));
      return this;
    }
    calculateType();
    // When the refined type is the empty sequence the reference is replaced by EMPTY without
    // consulting inlineability.
    if (SequenceType.isEmpty(m_sequenceType)) {
      return EMPTY;
    }
    // The null test repeats the guard above; inlining is skipped when blocked at construction or
    // when the binding refuses it, so the reference itself is kept.
    if (m_binding == null || m_isInliningBlocked || !m_binding.isInlineable()) {
      return this;
    }
    return m_binding.getBoundSequence();
  } // simplify()

  // Refines the occurrence indicator of the sequence type of this reference
  // according to the binding.
  private void calculateType() {
    StaticContext context = StaticContext.getInstance();
    SequenceType sequenceType = getSequenceType();
    int occurrence = sequenceType.getOccurrenceIndicator();

    // An empty and optional type reduces to the empty sequence type.
    if (sequenceType.isEmpty() && sequenceType.isOptional()) {
      setSequenceType(SequenceType.getEmpty(context));
      return;
    }

    // Restriction of allowed occurrence types.
    if (m_binding.isExactlyOne() || occurrence == 1) {
      occurrence = -4;
    } else {
      if (occurrence >= 0) {
        occurrence = -1;
      }
    }
    setSequenceType(new SequenceType(sequenceType, occurrence));
  } // calculateType

  /**
   * @see com.drabenix.xquery.compile.Expression#compose(ExecutionPlan,
   *      Provider)
   */
  public final Provider compose(ExecutionPlan executionPlan, Provider in) throws TLException {
    assert executionPlan != null : "VariableExpression::compose(): executionPlan is null.";
    assert m_binding != null : "VariableExpression::compose(): m_binding is null.";
    assert m_binding.getBoundSequence() != null : "VariableExpression::compose(): bound sequence is null.";
    executionPlan.addComposition();
    executionPlan.increaseScope();
    // Composition reads input in mode inputMode(true) and buffers the result as nodes, text or
    // atomics, by static type and output format, inside its own scope.
    Provider out = translate(executionPlan, in, inputMode(true));
    SequenceType type = getSequenceType();
    if (type.isNode()) {
      StoreContent buffer = new StoreContent(
        getLexicalValue(),
        out,
        executionPlan.isInConstructorExpresssion(),
        executionPlan.isBinaryOutput(),
        type,
        mayContainDocumentNode(),
        !executionPlan.isInAggregatedText());
      executionPlan.add(buffer);
    } else {
      if (executionPlan.isTextOutput()) {
        executionPlan.add(new StoreText(getLexicalValue(), getSequenceType(), out, false));
      } else {
        executionPlan.add(new StoreAtomic(getLexicalValue(), out));
      }
    }
    executionPlan.decreaseScope();
    return out;
  }

  /**
   * default translation
   * 
   * @see com.drabenix.xquery.compile.Expression#translate(ExecutionPlan,
   *      Provider)
   */
  public final Provider translate(ExecutionPlan queryCompiler, Provider in) throws TLException {
    return translate(queryCompiler, in, inputMode(false));
  }

  /**
   * @see com.drabenix.xquery.compile.Expression#inline(MetaReferenceSet)
   */
  public Sequence inline(MetaReferenceSet baseRefs) throws TLException {
    boolean inlineCountIncreased = false;
    if (m_binding == null) {
      if (m_name != null) {
        m_binding = StaticContext.getInstance().getBinding(m_name);
      }
    } else {
      Variable forCurrentScope = m_binding.getForCurrentScope();
      if (forCurrentScope != m_binding) {
        m_binding = forCurrentScope;
        inlineCountIncreased = true;
      }
    }

    Sequence result = this;

    if ((m_binding != null) && !m_isInliningBlocked && m_binding.isInlineable()) {
      int refCount = m_binding.getReferenceCount();
      result = m_binding.getBoundSequence().inline(baseRefs);
      // A positive reference count means other references still share the bound sequence; this one
      // is released and gets its own copy so later rewrites do not alter the shared tree.
      if (refCount > 0) {
        // this is a secondary Reference to the bound sequence,
        // tell the binding about unchaining.
        m_binding.dereference();
        result = result.copy();
      }

      // compile-time invocation of fn:data
      if (isFNDataApplied()) {
        result.callFnData();
      }
    }

    // The result takes the generic info of this reference's symbol table before becoming this
    // node's meta info.
    MetaReferenceSet baseInfo = result.getMetaInfo();
    if ((m_metaReferenceSet != null) && (baseInfo != null)) {
      baseInfo.inheritGenericInfo(m_metaReferenceSet);
    }
    setMetaInfo(baseInfo);
    // A fresh copy is returned only when no inlining happened but the binding was switched to the
    // current scope's Variable, so the original node keeps its old binding.
    return (result == this) && inlineCountIncreased ? new VariableExpression(this, m_binding) : result;
  } // inline

  /**
   * translation with given inputMode
   * 
   * @param executionPlan
   *          passed to Variable
   * @param in
   *          Provider for input
   * @return Provider for result
   * @exception TLException
   *              on compile error
   */
  public final Provider translate(ExecutionPlan executionPlan, Provider in, int inputMode) throws TLException {
    assert m_binding != null;
    assert m_binding.getBoundSequence() != null;
    Provider provider = m_binding.getProvider();
    // A provider already present on the binding means it is being translated, so the reference is
    // wired through an indirect provider instead of translating the bound sequence again.
    boolean isRecursive = provider != null;
    if (provider == null) {
      provider = m_binding.getBoundSequence().translate(executionPlan, in);
    }

    // if fn:data is applied here but not to the bound sequence, atomize now
    int type = provider.getType();
    // Atomization is applied here only when the bound sequence has not done it itself; untyped
    // content is then given type 4, otherwise the basic type of the sequence.
    if (isFNDataApplied() && !m_binding.getBoundSequence().isFNDataApplied()) {
      provider.require(1);
      SequenceType sequenceType = getSequenceType();
      if (sequenceType.isUntyped()) {
        type = 4;
      } else {
        type = sequenceType.getBasicType();
      }
    }

    int mode = provider.getInputMode();
    // Provider input modes 3, 5, 6, 7 and 10 override the requested mode; any other mode leaves
    // the caller's value.
    switch (mode) {
      // these input modes of the provider take precedence
    case 3:
    case 5:
    case 6:
    case 7:
    case 10:
      inputMode = mode;
      break;

    default:
      // keep the requested input mode
    }

    Provider result;
    if (isRecursive) {
      result = provider.indirect(getLexicalValue(), inputMode, type, m_binding.isExactlyOne());
      executionPlan.add(result);
    } else {
      result = provider;
    }

    // detect possible scope issues
    Provider scope = executionPlan.getInScope();
    // A result originating outside the current scope gets requirement 2 set.
    if (scope != null && result.getOrigin() != scope) {
      result.require(2);
    }

    return result;
  } // translate

  /**
   * Get symbol table of bound expression
   * 
   * @return symbol table, if available
   */
  public MetaReferenceSet getMetaInfo() {
    // A reference must not be its own bound sequence, otherwise meta info lookup would recurse.
    assert m_binding == null || this != m_binding.getBoundSequence();
    return m_binding != null ? m_binding.getMetaInfo() : m_metaReferenceSet;
  }

  /**
   * @see com.drabenix.xquery.compile.Sequence#select(ExecutionPlan,
   *      Provider)
   */
  public final Provider select(ExecutionPlan executionPlan, Provider in) throws TLException {
    if (m_binding.isInlineable()) {
      return m_binding.getBoundSequence().select(executionPlan, in);
    }
    return super.select(executionPlan, in);
  }

  /**
   * @see com.drabenix.xquery.compile.Expression#restrict(ExecutionPlan,
   *      Provider, Provider, boolean, boolean)
   */
  public final Provider restrict(ExecutionPlan executionPlan, Provider in, Provider binding, boolean isCommitted, boolean isSingleton)
      throws TLException {
    // Restrictions are always connected on the binding first; an inlineable binding restricts its
    // bound sequence as a singleton regardless of the isSingleton argument.
    m_binding.connectRestriction(executionPlan);
    if (m_binding.isInlineable()) {
      return m_binding.getBoundSequence().restrict(executionPlan, in, binding, isCommitted, true);
    }
    return super.restrict(executionPlan, in, binding, isCommitted, isSingleton);
  } // restrict

  /**
   * @see com.drabenix.xquery.compile.Sequence#copy()
   */
  public Sequence copy() throws TLException {
    // Copies rebind to the Variable of the current scope and return the bound sequence itself when
    // that Variable is inlineable.
    Variable binding = m_binding.getForCurrentScope();
    if (binding.isInlineable()) {
      return binding.getBoundSequence();
    } else {
      return new VariableExpression(this, binding);
    }
  }

  /**
   * get static sequence type
   * 
   * @return static type of bound sequence
   */
  public SequenceType getSequenceType() {
    SequenceType result = m_binding.getSequenceType();
    // compile-time invocation of fn:data
    if (isFNDataApplied()) {
      // A failed fn:data type computation keeps the binding's unatomized type.
      try {
        result = result.fnDataSequenceType(StaticContext.getInstance(), getLexicalValue());
      } catch (TLException e) {
        // an error just leaves this unchanged as result
      }
    }
    return result;
  }

  /**
   * @see com.drabenix.xquery.compile.Sequence#callFnData()
   */
  public void callFnData() throws TLException {
    super.callFnData();
    // Result is discarded; the call only lets the type computation raise its error.
    m_binding.getSequenceType().fnDataSequenceType(StaticContext.getInstance(), getLexicalValue());
  }

  /**
   * get name of this variable
   * 
   * @return name assigned to this variable
   */
  public final QName getName() {
    return m_name;
  }

  /**
   * set name of this variable
   * 
   * @param name
   *          to be assigned to this variable
   */
  public final void setName(QName name) {
    m_name = name;
  }

  /**
   * get binding of this variable
   * 
   * @return Variable bound to this variable
   */
  public final Variable getBinding() {
    return m_binding;
  }

  /**
   * set binding for this variable
   * 
   * @param binding
   *          Variable to be bound to this variable
   */
  public final void setBinding(Variable binding) {
    m_binding = binding;
  }

  /**
   * compare with expressiion
   * 
   * @see com.drabenix.xquery.compile.Expression#equals(com.drabenix.xquery.compile.Expression)
   */
  public boolean equals(Expression expression) {
    // Assumes the base comparison already ensured the other expression is a VariableExpression;
    // names must be non-null.
    return super.equals(expression) && m_name.equals(((VariableExpression) expression).m_name);
  } // equals

  /**
   * flag qualifying variables in non-standard profiles
   * 
   * @return true if variable has been directly restricted previously
   */
  public final boolean isDirectlyRestricted() {
    return m_properties != null && m_properties.test(0);
  }

  /**
   * flag qualifying variables in non-standard profiles
   * 
   * @return true if variable is the base of a path
   */
  public final boolean isBaseOfPath() {
    return m_properties != null && m_properties.test(1);
  }

  /**
   * flag qualifying variables in non-standard profiles
   * 
   * @return true if variable is the base of a restricted path
   */
  public final boolean isBaseOfRestrictedPath() {
    return m_properties != null && m_properties.test(2);
  }

  /**
   * flag qualifying variables in non-standard profiles
   * 
   * @return true if variable is the FOR iterator or iterator of quantified
   *         expressions
   */
  public final boolean isForIterated() {
    return m_properties != null && m_properties.test(4);
  }

} // class VariableExpression
