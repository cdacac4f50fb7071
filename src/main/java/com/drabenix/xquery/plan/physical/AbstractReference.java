/*
 * Base class for plan nodes that walk an input sequence of nodes along an axis beneath a parent
 * refinable, and emit bytecode that advances that sequence. Each reference holds a parent, a list
 * of child references created through direct(), and a sequence variable that setup() allocates.
 * Bytecode rendering, resets and dynamic restrictions all read that variable and recurse through
 * the child list. Once subsume() is called, many code-generation and navigation calls are
 * forwarded to the parent instead of using this reference's own sequence. Direct references depend
 * on their parent's position, while indirect ones serve as the base of their path.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.NullIterator;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.physical.pushdown.RestrictDynamic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract superclass of all references.
 */

public abstract class AbstractReference extends AbstractRefinable implements ChildReference {

  /**
   * Axis code fixed at construction; compared in equals(), rendered as a number, and looked up in
   * AxisTypes.NAMES by describe().
   */
  protected final int m_axis;
  /**
   * Meta references this step selects; may be null, in which case constructMetaNodes() yields the
   * null reference and the node count stays zero.
   */
  protected MetaReferenceSet m_included;
  /**
   * Size of m_included captured once in the constructor; no method here updates it afterwards.
   */
  protected int m_includedCount;
  /**
   * Input mode code; require() lowers 4 to 0 for some requirements, and indirect() compares it
   * against the requested mode through mustLoad().
   */
  protected int m_inputMode;
  /**
   * Parent refinable; set through setParent(), which asserts it is not null, and read by many
   * delegating methods that assume it has been set.
   */
  protected Refinable m_parent;
  /**
   * Set by subsume(); while true, navigation, position, reset, push and restriction calls go to
   * the parent.
   */
  protected boolean m_isSubsumed;
  /**
   * Declared data type; getType() reports 4 instead when the included set is generically active
   * and this value is not 1.
   */
  protected int m_type;
  /**
   * When false, direct rendering sends an empty step back to the parent's control point instead of
   * leaving false on the stack.
   */
  protected boolean m_passEmpty;
  /**
   * Indirect references are the base of their own path (see getBase()) and do not reset their
   * parent in resetProvider().
   */
  protected boolean m_isIndirect;
  protected boolean m_isSingleBinding;
  /**
   * Children created through direct(); null until the first one is added, so every reader checks
   * for null.
   */
  private List<ChildReference> m_children;
  /**
   * Set when a parent's addReference() accepts this reference, which keeps it from being added to
   * a child list a second time.
   */
  protected boolean m_isReferenced;
  /**
   * Copied from included.isGenericActive() at construction; false when no set was given.
   */
  private final boolean m_isGenericallyDecorated;

  /** Variable name for the sequence that is used to iterate over the
    nodes we are walking. */
  private VarReference m_sequenceVar;

  /**
   * Keeps the given included set itself rather than a copy and records its size once;
   * m_setsEntryPoint is turned on for every reference.
   */
  public AbstractReference (XQueryExpression expression,
                            int              axis,
                            boolean          isIndirect,
                            MetaReferenceSet included,
                            boolean          isSingleBinding) {
    super (expression);
    m_axis = axis;
    m_isIndirect = isIndirect;
    m_isSingleBinding = isSingleBinding;
    m_setsEntryPoint = true;
    if (included != null) {
      m_included = included;
      m_includedCount = included.size();
      m_isGenericallyDecorated = included.isGenericActive();
    } else {
      m_isGenericallyDecorated = false;
    }
  }

  /**
   * Normally the next plan step from the superclass; a subsumed reference instead returns its
   * parent's next step when precedes() reports that step as coming first.
   */
  public PlanStep next () {
    PlanStep canidate = super.next();
    if (m_isSubsumed && precedes(m_parent.next())) {
      canidate = m_parent.next();
    }
    return canidate;
  }

  /**
   * A subsumed reference reports its parent's previous step rather than its own.
   */
  public PlanStep previous () {
    return m_isSubsumed ? m_parent.previous() : super.previous();
  }

  /**
   * Writes one element named by getLocalName() with its attributes in a fixed order at level + 1,
   * then the subclass attributes and the lexical form as text. The index counter gives each stored
   * event a running position starting at 1. A single XSInteger is re-attached before each numeric
   * attribute, and a missing parent is written as 0 rather than a hash code.
   */
  public void render (QNameTable table, OutputSequence events, int level)
      throws TLException {
    assert table != null;
    assert events != null;
    QName elementName = table.get(Physical.NAMESPACE_URI, getLocalName());
    QName attrName = table.get(null, "meta-nodes");
    QName parentName = table.get(null, "parent");
    QName idName = table.get(null, "id");
    QName inputModeName = table.get(null, "input-mode");
    QName indirectName = table.get(null, "indirect");
    QName axisName = table.get(null, "axis");
    XSInteger intWrapper = new XSInteger();
    int index = 0;
    events.storeElement(++index, Physical.NAMESPACE_PREFIX, elementName,
        level, null, false);
    events.storeAttribute(++index, null, attrName, constructMetaNodes(),
        level + 1, null, null, true);
    events.storeAttribute(++index, null, inputModeName,
        new CharString(InputMode.getNameFor(m_inputMode)), level + 1, null, null,
        true);

    intWrapper.attachInteger(getId());
    events.storeAttribute(++index, null, idName, intWrapper, level + 1, null, null,
        true);

    intWrapper.attachInteger((m_parent == null) ? 0 : m_parent.hashCode());
    events.storeAttribute(++index, null, parentName, intWrapper, level + 1, null,
        null, true);
    events.storeAttribute(++index, null, indirectName,
        XSBoolean.getBoolean(m_isIndirect), level + 1, null, null, true);
    intWrapper.attachInteger(m_axis);
    events.storeAttribute(++index, null, axisName, intWrapper, level + 1, null, null,
        true);
    events.storeAttribute(++index, null, table.get(null, "is-reset-required"),
        XSBoolean.getBoolean(isResetRequired()), level + 1, null, null, true);

    renderAttributes(table, events, level + 1);
    if (getLexicalForm() != null) {
      events.storeText(++index, getLexicalForm(), level + 1, true);
    }
  }

  /** Renders the attributes used by this Refinable to the {@link
    com.drabenix.xml.io.OutputSequence}.  By default this method
    does nothing.
  @param table The QNameTable of the current run.
  @param events The OutputSequence that events are being sent to.
  @param level The level of the attributes.
  @throws TLException */
  protected void renderAttributes (
      QNameTable table, OutputSequence events, int level) throws TLException {}

  /**
   * Joins the handles of the included set, in its ordered iteration, with single spaces and trims
   * the trailing space, so handles 3 and 7 give "3 7"; an empty set yields an empty buffer and a
   * null set the shared null reference.
   */
  protected CharArrayReference constructMetaNodes () {
    if (m_included != null) {
      UnsyncStringBuffer buffy = new UnsyncStringBuffer();
      Iterator metas = getIncluded().orderedIterator();
      while (metas.hasNext()) {
        buffy.append(((MetaReference) metas.next()).getHandle());
        buffy.append(' ');
      }
      // Keeps an empty set from deleting a character out of an empty buffer.
      if (buffy.length() > 0) {
        buffy.deleteLastChar();
      }
      return buffy;
    } else {
      return CharArrayReference.NULL_REFERENCE;
    }
  }

  /**
   * Allocates the sequence variable only on the first call, so repeated setup keeps the same slot;
   * isRendered() stays false until this has run.
   */
  public void setup (CompilerCache compilerCache) {
    super.setup(compilerCache);
    if (m_sequenceVar == null) {
      m_sequenceVar = VarReference.create(InputSequence.CLASS, compilerCache);
    }
  }

  public int getQueriableIndex() { return m_parent.getQueriableIndex(); }

  /**
   * Resets either the parent (when subsumed) or itself, then, only if a reset is required, walks
   * each child through resetChildren(); children are cast to AbstractReference, so each child must
   * be one.
   */
  public void reset (CompilerCache          compilerCache,
                     ByteCodeOutputStream byteCodeOutputStream) {
    if (m_isSubsumed) {
      m_parent.reset(compilerCache, byteCodeOutputStream);
    } else {
      super.reset(compilerCache, byteCodeOutputStream);
    }
    if (isResetRequired() && m_children != null) {
      Iterator childIterator = m_children.iterator();
      while (childIterator.hasNext()) {
        AbstractReference ref = (AbstractReference) childIterator.next();
        ref.resetChildren(compilerCache, byteCodeOutputStream);
      }
    }
  }

  /** Returns whether or not the position or value of this
    <code>Refinable</code> depends on the position or value at its 0
    depth (base) ancestor. */
  public final boolean isPositionRelative () { return isDependent(); }

  /**
   * Falls back to the parent's counter when the superclass has none; for parents that are
   * references this repeats up the chain until one answers or a parent is null.
   */
  public Counter getPathCounter () {
    Counter c = super.getPathCounter();

    if (c == null) {
      Refinable parent = getParent();
      if (parent != null) {
        c = parent.getPathCounter();
      }
    }

    return c;
  }

  public boolean isRefinable () { return true; }

  /**
   * A subsumed reference resolves to whatever its parent resolves to, so a chain of subsumed
   * references resolves through each parent in turn.
   */
  public Provider getActual () {
    return (m_isSubsumed ? m_parent.getActual() : this);
  }

  public ByteCodeOutputStream pushPosition (
      ByteCodeOutputStream byteCodeOutputStream) {
    if (m_isSubsumed) {
      return m_parent.pushPosition(byteCodeOutputStream);
    } else {
      return super.pushPosition(byteCodeOutputStream);
    }
  }

  public char getDisposition () { return 's'; }

  public void takeControl (ByteCodeOutputStream byteCodeOutputStream) {
    if (m_isSubsumed) {
      m_parent.takeControl(byteCodeOutputStream);
    } else {
      super.takeControl(byteCodeOutputStream);
    }
  }

  /**
   * Hands the static indirect() this reference as parent, together with mustLoad() of its current
   * input mode against the requested one and its own reset requirement.
   */
  public Provider indirect (XQueryExpression expression,
                            int              inputMode,
                            int              nodeMask,
                            boolean          includeSelf) {
    return indirect(expression,
                    inputMode,
                    nodeMask,
                    includeSelf,
                    mustLoad(m_inputMode, inputMode),
                    isResetRequired(),
                    this);
  }

  public VarReference pushLast (CompilerCache          compilerCache,
                                ByteCodeOutputStream byteCodeOutputStream) {
    if (m_isSubsumed) {
      return m_parent.pushLast(compilerCache, byteCodeOutputStream);
    } else {
      return super.pushLast(compilerCache, byteCodeOutputStream);
    }
  }

  public void saveLast () {
    if (m_isSubsumed) {
      m_parent.saveLast();
    } else {
      super.saveLast();
    }
  }

  /**
   * The fn:last bytecode is produced only inside render(), right after the sequence has been
   * advanced.
   */
  public void doFnLast (CompilerCache          compilerCache,
                        ByteCodeOutputStream byteCodeOutputStream) {
    // intentionally does nothing; render() calls the superclass version
  }

  /**
   * Registers this reference as an initializer, then emits one of three shapes; each leaves the
   * sequence variable with a boolean above it (the result of NEXT, false or true), matching
   * getStackNetUsage() of 2.
   */
  public ByteCodeOutputStream render (
      CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
    compilerCache.addInitializer(this);
    if (m_isIndirect) {
      // Indirect with a parent: the sequence is advanced only when the parent's flag is non-zero.
      if (m_parent != null) {
        //non-root
        if (m_positionGenerator != null) {
          m_positionGenerator.reset(compilerCache, byteCodeOutputStream);
        }
        setEntryPoint(byteCodeOutputStream, compilerCache);
        byteCodeOutputStream.load(getSequenceIndex());
        byteCodeOutputStream.push(false);
        // The parent's push leaves a value under a flag, as push() here leaves the sequence under
        // its non-empty flag; swap and pop drop that value so only the flag is tested, and on zero
        // the stack keeps the sequence with false above it.
        m_parent.push(compilerCache, byteCodeOutputStream);
        byteCodeOutputStream.swap();
        byteCodeOutputStream.pop();
        int skip = byteCodeOutputStream.ifEqualToZero();
        // On a non-zero flag the false placeholder is popped and replaced by the result of NEXT on
        // a duplicate of the sequence.
        byteCodeOutputStream.pop();
        byteCodeOutputStream.dup();
        byteCodeOutputStream.invoke(InputSequence.NEXT);
        byteCodeOutputStream.land(skip);
        super.doFnLast(compilerCache, byteCodeOutputStream);
      } else {
        //root
        if (m_positionGenerator != null) {
          m_positionGenerator.reset(compilerCache, byteCodeOutputStream);
        }
        setEntryPoint(byteCodeOutputStream, compilerCache);
        byteCodeOutputStream.load(getSequenceIndex());
        // With no parent the sequence is advanced unconditionally, leaving the sequence and NEXT's
        // result.
        byteCodeOutputStream.dup();
        byteCodeOutputStream.invoke(InputSequence.NEXT);
        super.doFnLast(compilerCache, byteCodeOutputStream);
      }
    } else {
      // ours
      byteCodeOutputStream.write(ByteCode.SWAP);
      // Together with the SWAP above, drops the item under the incoming flag; IFNE then jumps to
      // the advancing code when that flag is non-zero.
      byteCodeOutputStream.write(ByteCode.POP);
      byteCodeOutputStream.write(ByteCode.IFNE);
      int alloc1 = byteCodeOutputStream.leap();
      // Zero flag: leave the sequence with false and jump past the rest, so this sequence is not
      // advanced.
      byteCodeOutputStream.load(getSequenceIndex());
      byteCodeOutputStream.push(false);
      byteCodeOutputStream.write(ByteCode.GOTO);
      int alloc2 = byteCodeOutputStream.leap();
      // Non-zero flag: reset the position generator, install the entry point and advance the
      // sequence, leaving the sequence and NEXT's result.
      byteCodeOutputStream.land(alloc1);
      if (m_positionGenerator != null) {
        m_positionGenerator.reset(compilerCache, byteCodeOutputStream);
      }
      setEntryPoint(byteCodeOutputStream, compilerCache);
      byteCodeOutputStream.load(getSequenceIndex());
      byteCodeOutputStream.write(ByteCode.DUP);
      byteCodeOutputStream.invoke(InputSequence.NEXT);

      if (Debug.DEBUG) {
        Debug.render(compilerCache, byteCodeOutputStream,
            byteCodeOutputStream.size(), Debug.REPORT_INT);
      }

      super.doFnLast(compilerCache, byteCodeOutputStream);
      // When empty steps must not pass, a non-zero NEXT result jumps ahead to push true; a zero
      // result pops the sequence and jumps back to the parent's control point so the parent
      // advances instead.
      if (!m_passEmpty) {
        byteCodeOutputStream.write(ByteCode.IFNE);
        byteCodeOutputStream.leap();
        byteCodeOutputStream.write(ByteCode.POP);
        byteCodeOutputStream.write(ByteCode.GOTO);
        m_parent.takeControl(byteCodeOutputStream);
        byteCodeOutputStream.land();
        byteCodeOutputStream.push(true);
      }
      // The zero-flag path and the advancing path meet here.
      byteCodeOutputStream.land(alloc2);
    }
    return byteCodeOutputStream;
  }

  public void setFnDataType (final int fnDataType) {
    m_type = fnDataType;
  }

  public int getInputMode () { return m_inputMode; }

  /**
   * Peak and net stack depth for this provider; the net 2 is the sequence plus the boolean that
   * push() and render() leave.
   */
  public short getStackUsage () { return 5; }

  public short getStackNetUsage () { return 2; }

  /**
   * Origins are always taken from the parent, never from this reference.
   */
  public Source getOrigin () { return m_parent.getOrigin(); }

  /** Adds this Reference's origin(s) to the supplied List.
    @param origins The list of Reference Sources that we'll add to. */
  public void addOrigins (List<Source> origins) {
    m_parent.addOrigins(origins);
  }

  /**
   * Walks up through direct references until an indirect one, which is its own base; with indirect
   * A, direct child B and direct grandchild C, all three answer A.
   */
  public Provider getBase () {
    if (m_isIndirect) {
      return this;
    } else {
      return m_parent.getBase();
    }
  }

  /**
   * The reverse test of getBase(): a direct reference answers itself, and an indirect one asks its
   * parent.
   */
  public Provider resolveIndirect () {
    if (m_isIndirect) {
      return m_parent.resolveIndirect();
    } else {
      return this;
    }
  }

  /**
   * Once the path has ended, the last counter comes from the base of the path rather than from
   * this reference.
   */
  public Counter getLastCounter (Provider origin) {
    return ((isPathEnded()) ? getBase().getLastCounter(origin) :
        super.getLastCounter(origin));
  }

  /**
   * Sets up and installs this reference's own restrictions, then repeats for each child, so the
   * whole subtree is covered in parent-first order.
   */
  public void defineDynamicRestrictions (
      CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
    setupDynamicRestrictions(compilerCache);
    installDynamicRestrictions(compilerCache, byteCodeOutputStream);
    if (m_children != null) {
      Iterator kids = m_children.iterator();
      while (kids.hasNext()) {
        ChildReference child = (ChildReference) kids.next();
        child.defineDynamicRestrictions(compilerCache, byteCodeOutputStream);
      }
    }
  }

  public void setParent (Refinable parent) {
    assert parent != null : "AbstractReference::setParent(): parent is null.";
    m_parent = parent;
  }

  /**
   * Returns the previous setting; for example, calling passEmpty(true) on a fresh reference
   * returns false.
   */
  public boolean passEmpty (final boolean passEmpty) {
    final boolean oldValue = m_passEmpty;
    m_passEmpty = passEmpty;
    return oldValue;
  }

  /**
   * Only direct references need a parent; isParentDirect() in the superclass reads this.
   */
  public boolean needsParent () { return !m_isIndirect; }

  public MetaReferenceSet getIncluded () { return m_included; }

  /**
   * Builds the child through directImpl() and registers it with addReference(), which returns the
   * child even when it was already referenced and so not added.
   */
  public final ChildReference direct (XQueryExpression expression,
                                      int              axis,
                                      int              inputMode,
                                      MetaReferenceSet included,
                                      int              declaredType) {

    return addReference(directImpl(expression,
                                   axis,
                                   inputMode,
                                   included,
                                   declaredType));
  }

  /**
   * Leaves this reference's sequence on the stack, or whatever the parent's reference() emits when
   * subsumed.
   */
  public void reference (
      ByteCodeOutputStream byteCodeOutputStream, CompilerCache compilerCache) {
    assert byteCodeOutputStream != null : 
        "Reference::reference(): byteCodeOutputStream is null.";
    if (m_isSubsumed) {
      assert m_parent != null : "Reference::reference(): m_parent is null.";
      m_parent.reference(byteCodeOutputStream, compilerCache);
    } else {
      byteCodeOutputStream.load(getSequenceIndex());
    }
  }

  public boolean isSingleBinding () { return m_isSingleBinding; }

  /**
   * A subsumed reference hands its restriction to the parent, which must then be an
   * AbstractRefinable because of the cast.
   */
  public final void restrict (RestrictDynamic restriction) {
    if (m_isSubsumed) {
      ((AbstractRefinable) m_parent).restrict(restriction);
    } else {
      super.restrict(restriction);
    }
  }

  public final boolean isSingleton () { return false; }

  /**
   * Leaves the sequence and a non-empty flag: IS_EMPTY on a duplicate gives 1 for an empty
   * sequence and XOR with true turns that into 0, while a non-empty sequence gives 0 XOR 1 = 1.
   */
  public void push (CompilerCache compilerCache, ByteCodeOutputStream bcstream) {
    if (m_isSubsumed) {
      m_parent.push(compilerCache, bcstream);
    } else {
      bcstream.load(getSequenceIndex());
      bcstream.dup();
      bcstream.invoke(InputSequence.IS_EMPTY);
      bcstream.push(true);
      bcstream.write(ByteCode.IXOR);
    }
  }

  /**
   * Direct references first reset their parent; the position generator is reset only when not
   * subsumed, and the sequence only when a reset is required and the reference is rendered.
   */
  public void resetProvider (CompilerCache compilerCache,
                             ByteCodeOutputStream bcstream) {
    assert compilerCache != null : 
        "AbstractReference::resetProvider(): compilerCache is null.";
    assert bcstream != null : 
        "AbstractReference::resetProvider(): byteCodeOutputStream is null.";
    if (!m_isIndirect) {
      m_parent.reset(compilerCache, bcstream);
    }

    if ((m_positionGenerator != null) && (!m_isSubsumed)) {
      m_positionGenerator.reset(compilerCache, bcstream);
    }

    if (isResetRequired()) {
      resetSequence(bcstream);
    }
  }

  /**
   * Resets this sequence and every rendered descendant without checking isResetRequired(), unlike
   * resetProvider().
   */
  public void restart (CompilerCache compilerCache,
                       ByteCodeOutputStream bcstream) {
    resetSequence(bcstream);
    resetChildSequences(bcstream);
  }

  /**
   * Adds per-requirement handling after the superclass records the requirement; requirements not
   * listed get no extra handling.
   */
  public void require (int requirement) {
    super.require(requirement);
    switch (requirement) {
      case Provider.GET_TYPED_VALUE:
      case Provider.STORE_ALL:
      case Provider.SEQUENTIAL_ITERATION:
        // Input mode 4 is lowered to 0 for these requirements; any other mode is kept.
        if (m_inputMode == 4) {
          m_inputMode = 0;
        }
        break;
      case Provider.RESET:
        // propagate up every refinable until the base of the path is reached
        if (!m_isIndirect) {
          // Only direct references whose path has ended propagate. When the parent is its own
          // base, only the parent is marked; otherwise each ancestor from the parent upward is
          // marked, and the walk stops on reaching the base without marking it, so base B, then
          // P1, P2 and this marks P2 and P1.
          if (isPathEnded()) {
            Provider base = m_parent.getBase();
            Refinable current = m_parent;
            if (m_parent.getBase() == m_parent) {
              m_parent.require(Provider.RESET);
            } else {
              do {
                assert current != null :
                  "AbstractReference::require(): somehow we got null before reaching the base of the path.";
                current.require(Provider.RESET);
                current = current.getParent();
              } while (current != base);
            }
          }
        }
        break;
      // Update requirements are forwarded to the parent unchanged.
      case Provider.UPDATE:
        m_parent.require(requirement);
        break;
    }
  }

  /**
   * A generically decorated reference with m_type 2 reports 4, while one with m_type 1 reports 1.
   */
  public int getType () {
    return ((isGenericallyDecorated() && (m_type != 1)
        ) ? 4 : m_type);
  }

  /**
   * Dependent only when direct and the parent is not single-binding; isPositionRelative() returns
   * this value.
   */
  public boolean isDependent () {
    return !m_isIndirect && !m_parent.isSingleBinding();
  }

  public final boolean isDirect () { return !m_isIndirect; }

  public final Refinable getParent () { return m_parent; }

  public boolean isChildReference () { return true; }

  public final int getAxis () { return m_axis; }

/**
 * Checks to see whether the argument is equivalent to this
 * <code>Reference</code> by comparing the axis, input mode, and meta
 * reference set.
 * @param obj The object to be tested.
 * @return <code>true</code> if the argument is equivalent, shallow-wise, to
 * this object, otherwise <code>false</code>.
 */
  public boolean equals (Object obj) {
    // Shallow comparison of axis, input mode and included sets; any object that is not a reference
    // yields false through the caught ClassCastException. Parent, indirect flag and children take
    // no part.
    boolean equals = false;
    try {
      AbstractReference ref = (AbstractReference) obj;
      // Included sets are equal when both are null or when they compare equal.
      equals = ((ref.getAxis() == getAxis()) &&
          (ref.getInputMode() == getInputMode()) &&
          ((ref.getIncluded() == null) ? (getIncluded() == null) :
              ref.getIncluded().equals(getIncluded())));
    } catch (ClassCastException e) {
      //not a ref
    }
    return equals;
  }

  /**
   * With includeSelf set and no load needed, a fresh Indirect is returned at once and is never
   * marked for reset. Otherwise the parent's existing indirect provider for the same expression,
   * mode, mask and self flag is reused when it gives one, or else a new Indirect is made, and
   * either is marked RESET when resetTest holds.
   */
  public static Provider indirect (
      final XQueryExpression expression,
      final int              inputMode,
      final int              nodeMask,
      final boolean          includeSelf,
      final boolean          loadTest,
      final boolean          resetTest,
            Refinable        parent) {
    Provider provider = null;

    if (!includeSelf || loadTest) {
      provider = parent.getIndirect(expression, inputMode, nodeMask, includeSelf);
      if (provider == null) {
        provider = new Indirect(expression, parent, includeSelf);
      }
    } else {
      return new Indirect(expression, parent, includeSelf);
    }

    if (resetTest) {
      provider.require(Provider.RESET);
    }
    return provider;
  }

  public void setInputMode (final int inputMode) { m_inputMode = inputMode; }

  /** Answers the question: "Does the transition from the src to the dst input
  mode require a load?"

@param src  The source input mode.
@param dst  The destination input mode.
@return  <code>true</code> if a load is required for the given src and dst,
*/
  public static boolean mustLoad (final int src, final int dst) {
    // A load is needed unless one of the listed pairs matches, and a dst of 0 never needs one. For
    // example (4, 0) and (0, 4) give false, while (4, 1) matches no pair and gives true.
    return !(src == dst ||
             (src == 4 && dst == 0) ||
             ((src == 11 || src == 0) && dst == 4) ||
             dst == 0 ||
             (src == 8 && dst == 1) ||
             ((src == 6 || src == 11) && (dst == 1 || dst == 8)));
  }

  /**
   * Removed means not included in the plan; isInPlan() below instead checks the step links.
   */
  public final boolean isRemoved () { return !isIncludedInPlan(); }

  public final void markAsReferenced () { m_isReferenced = true; }

  public final void markAsUnreferenced () { m_isReferenced = false; }

  /**
   * Never returns null: with no children an empty iterator is returned.
   */
  public final Iterator<ChildReference> references () {
    return ((m_children != null) ? m_children.iterator() : NullIterator.getInstance());
  }

  /**
   * Builds text such as the lexical form followed by [axis|mode|handles|exactly-one]; unlike
   * constructMetaNodes() it reads the included set with no null check, so that set must be
   * present.
   */
  public final CharArrayReference describe () {
    UnsyncStringBuffer buffy = new UnsyncStringBuffer();
    buffy.append(this.getLexicalForm());
    buffy.append(' ');
    buffy.append('[');
    buffy.append(AxisTypes.NAMES[this.getAxis()]);
    buffy.append('|');
    buffy.append(InputMode.getNameFor(this.getInputMode()));
    buffy.append('|');
    Iterator metas = this.getIncluded().orderedIterator();
    while (metas.hasNext()) {
      buffy.append(((MetaReference) metas.next()).getHandle());
      buffy.append(' ');
    }
    buffy.deleteLastChar();
    buffy.append('|');
    buffy.append(XSBoolean.getBoolean(this.isExactlyOne()));
    buffy.append(']');
    return buffy;
  }

  /**
   * From here on many calls go to the parent; if this reference tracks position, the parent is
   * asked to track position as well.
   */
  public final void subsume () {
    m_isSubsumed = true;
    if (isPositionTracked()) {
      m_parent.trackPosition();
    }
  }

  /** Gets the <code>MetaReferenceSet</code> instance associated with this
    reference.  This may be <code>null</code> if no data selection is taking
    place at this point in the query.
  @return The <code>MetaReferenceSet</code> instance.  This is never just a
    <i>clone</i> nor is it ever a <i>copy</i> in terms of identity and equality.
    It is always the actual set -- the easy way to say this is that it refers
    to the instance as a pointer in the Java sense. */
  public final MetaReferenceSet getNodes () { return m_included; }

  /** Determines whether this reference is looking at more than one node.
  @return <code>true</code> if this reference is looking at more than one node,
    otherwise <code>false</code>. */
  public final boolean containsMultipleNodes () {
    // Uses the size captured at construction, so a null set counts as zero nodes.
    return (m_includedCount > 1);
  }

  /** Returns the number of nodes that this reference accounts for.
  @return The number of distinct nodes that this reference is looking at. */
  public final int getNodeCount () { return m_includedCount; }

  /** Returns the single node that this reference is walking.  This method is
    only valid and should only be called if there is exactly one node associated
    with this reference.
  @return The integer ID of the single node referenced. */
  public final int getSingleNode () {
    assert m_includedCount == 1 :
      "PhysicalReference::getSingleNode(): count is not 1.";
    // Takes the first handle from the set's plain iterator; under the count assertion it is the
    // only one.
    return m_included.iterator().next().getHandle();
  }

  /**
   * Resets this sequence without checking isResetRequired(), unlike reset(), then recurses into
   * children only while this reference is still included in the plan.
   */
  public void resetChildren (
      CompilerCache compilerCache, ByteCodeOutputStream byteCodeOutputStream) {
    resetSequence(byteCodeOutputStream);

    if (m_children != null && isIncludedInPlan()) {
      Iterator children = m_children.iterator();
      while (children.hasNext()) {
        AbstractReference child = (AbstractReference) children.next();
        child.resetChildren(compilerCache, byteCodeOutputStream);
      }
    }
  }

  /** Returns the local name of the element this reference is rendered as. */
  protected abstract CharArrayReference getLocalName ();

  protected abstract AbstractReference directImpl (XQueryExpression expression,
                                                   int              axis,
                                                   int              inputMode,
                                                   MetaReferenceSet included,
                                                   int              nodeType);

  /**
   * A reference already marked as referenced, under this parent or another, is returned without
   * being added again.
   */
  protected ChildReference addReference (AbstractReference ref) {
    if (!ref.m_isReferenced) {
      if (m_children == null) {
        m_children = new ArrayList();
      }
      m_children.add(ref);
      ref.markAsReferenced();
    }
    return ref;
  }

  /**
   * Removes the child from the list but leaves its referenced flag set.
   */
  protected final void removeReference (ChildReference ref) {
    if (m_children != null) {
      m_children.remove(ref);
    }
  }

  /**
   * Replaces the child list with the given references, reusing the existing list object when there
   * is one.
   */
  protected final void reassume (List<ChildReference> kids) {
    if (m_children == null) {
      m_children = new ArrayList();
    } else {
      m_children.clear();
    }
    m_children.addAll(kids);
  }

  /**
   * Checks each ancestor in turn, starting at the parent and excluding this reference, and stops
   * at the first one that requires a reset.
   */
  protected final boolean parentRequiresReset () {
    boolean requiresReset = false;
    Refinable ref = getParent();
    while (requiresReset == false && ref != null) {
      requiresReset = ref.isResetRequired();
      ref = ref.getParent();
    }
    return requiresReset;
  }

  /**
   * True when this step is linked to a neighbouring step on either side.
   */
  protected final boolean isInPlan () {
    return ((previous() != null) || (next() != null));
  }

  /**
   * Emits InputSequence.RESET on this sequence only when rendered, so a subsumed reference, or one
   * not included in the plan, emits nothing.
   */
  private void resetSequence (ByteCodeOutputStream byteCodeOutputStream) {
    // reset the sequence:
    if (isRendered()) {
      byteCodeOutputStream.load(getSequenceIndex());
      byteCodeOutputStream.invoke(InputSequence.RESET);
    }
  }

  private void resetChildSequences (
      ByteCodeOutputStream byteCodeOutputStream) {
    // An unrendered child stops the walk for its whole subtree.
    if (m_children != null) {
      Iterator children = m_children.iterator();
      while (children.hasNext()) {
        AbstractReference child = (AbstractReference) children.next();
        if (child.isRendered()) {
          child.resetSequence(byteCodeOutputStream);
          child.resetChildSequences(byteCodeOutputStream);
        }
      }
    }
  }

  protected final VarReference getSequenceIndex () { return m_sequenceVar; }

  /**
   * Rendered means not subsumed, included in the plan, and given a sequence variable by setup().
   */
  protected boolean isRendered () {
    return ((!m_isSubsumed) && isIncludedInPlan() && (m_sequenceVar != null));
  }

  protected final boolean isGenericallyDecorated () {
    return m_isGenericallyDecorated;
  }

  /** Returns the identifier rendered for this reference. */
  protected int getId () { return hashCode(); }
}
