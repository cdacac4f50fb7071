/*
 * Compiles an XQuery path, meaning an optional base expression followed by a list of steps,
 * through three phases that must run in order. setBase walks the steps from left to right.
 * Starting from the context's (or base's) meta references, it records on each step the schema
 * nodes that step can reach, decorates each step's predicates, and leaves the final set in
 * m_metaReferenceSet. simplify then uses those sets and the context item that setBase built. It
 * rewrites numeric predicates into position tests, drops predicates that are statically true,
 * merges a nested base path, removes subsumed steps and collapses paths that cannot match to an
 * empty result. translate, select and restrict turn the surviving steps into providers of an
 * ExecutionPlan, and inline redoes the setBase decoration when the context meta information has
 * changed.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.NodeTest;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.compile.conditional.EqualExpression;
import com.drabenix.xquery.compile.conditional.ExistenceExpression;
import com.drabenix.xquery.compile.functions.FNPosition;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.metadata.CompoundMetaReferenceSet;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.ConcreteCounter;
import com.drabenix.xquery.plan.physical.Exists;
import com.drabenix.xquery.plan.physical.LoadDocument;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.Source;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The options field is a bit set built from ROOTED, RELATIVE and TERMINAL, and the instance state
 * (base, steps, recorded meta data) is changed in place by setBase, simplify, inline and
 * extractBase.
 */
public class PathExpression extends Expression implements Path
{
    public static final int CLASS_ID = getUniqueClassId();

    /**
     * The three option values are distinct bits, so they can be combined with OR; isRooted,
     * isRelative and isTerminal each test one bit with a mask.
     */
    public static final short ROOTED = 1;

    public static final short RELATIVE = 2;

    public static final short TERMINAL = 4;

    /**
     * Holds the option bits. setOptions replaces the whole set rather than adding to it.
     */
    private short m_options;

    /**
     * This is the expression whose items the first step navigates, and null means the steps start
     * at the context. It is replaced by extractBase, by simplify (root node or simplified base),
     * by inline and by subsumeInlinedBase.
     */
    private Sequence m_base;

    /**
     * The reference is final but the list is not. Steps are appended and prepended, deleted during
     * step omission, and prepended from a nested base path.
     */
    private final StepList m_steps;

    /**
     * Created only by setBase for a rooted path without a base. simplify turns it into a
     * RootNodeExpression base, so for such paths setBase must run before simplify.
     */
    protected ContextItemExpression m_contextItem;

    /**
     * The schema definition that fed the first step on the last setBase or inline pass. inline
     * compares the new context's schema against it to decide whether to redecorate.
     */
    private SchemaDefinition m_baseSchemaDefinition;

    /**
     * Keeps the invalidate flag given to setBase so that inline and decorateCompoundStep can pass
     * the same flag to decorateStep later.
     */
    private boolean m_invalidate;

    /**
     * The meta references that fed the first step. translateBase reads the queriable index from it
     * when there is neither a base nor an input provider, so it must be set by setBase or inline
     * before translation.
     */
    private MetaReferenceSet m_baseMetaData;

    public PathExpression()
    {
        // Starts with an empty step list and no option bits set, so the path is neither rooted,
        // relative nor terminal until setOptions is called.
        this(new StepList(),(short)0);
    }

    public PathExpression(short options)
    {
        this(new StepList(),options);
    }

    /**
     * Stores the given list itself rather than a copy, so later addStep, setFirstStep and
     * extractBase calls change the caller's list too.
     */
    public PathExpression(StepList steps, short options)
    {
        m_steps=steps;
        m_options=options;
    }

    public PathExpression(
        StepList steps,
        Expression baseExpression,
        short options)
    {
        m_steps=steps;
        m_base=baseExpression;
        m_options=options;
    }

    /**
     * Steps and base are copied through their own copy methods, while the schema definition and
     * base meta data are shared by reference with the source.
     */
    private PathExpression(PathExpression source)
        throws TLException
    {
        super(source);

        m_steps=source.m_steps.copy();
        m_base=source.m_base!=null?
            source.m_base.copy():
            null;
        m_options=source.m_options;
        m_baseSchemaDefinition=source.m_baseSchemaDefinition;
        m_baseMetaData=source.m_baseMetaData;
    }

    /**
     * Only the base can supply a variable, so a path without a base reports null.
     */
    public Variable getVariable()
    {
        Variable variable=null;

        if (m_base!=null) {
            variable=m_base.getVariable();
        }

        return variable;
    }

    /**
     * Writes the base first, then each step's lexical text, separated by '/'. A slash goes before
     * the first step only when there is a base or the path is rooted. For example, a rooted path
     * with steps a and b writes "/a/b", the same steps relative write "a/b", and with a base the
     * base's own text comes before "/a".
     */
    public void rewrite(Writer writer)
        throws IOException
    {
        if (m_base!=null) {
            m_base.rewrite(writer);
        }

        for (int n=0,stepCount=m_steps.getSize();n<stepCount;n++) {
            Step step=m_steps.getStepAt(n);
            CharArrayReference stepValue=step.getLexicalValue();

            if (n>0||m_base!=null||isRooted()) {
                writer.write('/');
            }

            writer.write(stepValue.getArray(),
                stepValue.getOffset(),
                stepValue.getLength());
        }
    }

    /**
     * Answers property queries by numeric code. Code 1 is always true and code 2 holds when any
     * step has predicates. Codes 5 and 8 are delegated to the base and are false without one. Code
     * 18 holds when no step has predicates or a reverse axis. Every other code yields false.
     */
    public final boolean is(int op)
    {
        boolean result=false;

        switch(op)
        {
            case 1:
                result=true;
                break;
            case 2:
                result=m_steps.hasPredicates();
                break;
            case 5:
            case 8:
                result=m_base!=null&&m_base.is(op);
                break;
            case 18:
                result=!m_steps.hasPredicates()&&!m_steps.hasReverseAxis();
                break;
        }

        return result;
    }

    /**
     * The flag is passed on to the base, to the context item and to each step's extracted primary
     * expression, so the whole path shares one setting.
     */
    public void setIsUnordered(boolean unordered)
    {
        super.setIsUnordered(unordered);

        if (m_base!=null) {
            m_base.setIsUnordered(unordered);
        }

        if (m_contextItem!=null) {
            m_contextItem.setIsUnordered(unordered);
        }

        for (int n=0,stepCount=m_steps.getSize();n<stepCount;n++) {
            Step step=m_steps.getStepAt(n);
            Sequence primary=step.extractBase();

            if (primary!=null) {
                primary.setIsUnordered(unordered);
            }
        }
    }

    public final int getClassId()
    {
        return CLASS_ID;
    }

    /**
     * Static pass. It fixes the input set for the first step, then decorates step after step,
     * passing each step's output on as the next step's input. Errors and warnings go to the
     * StaticContext singleton. The result parameter collects context sets that are kept rather
     * than pruned.
     */
    public final void setBase(
        MetaReferenceSet baseMetaReferences,
        boolean invalidate,
        SchemaDefinition baseSchemaDefinition,
        Stack result)
        throws TLException
    {
        int stepCount=m_steps.getSize();
        MetaReferenceSet current=null;
        SchemaDefinition schemaDefinition=null;
        StaticContext sc=StaticContext.getInstance();

        // The base is decorated with the caller's context first, and its meta information then
        // becomes the input of the first step and the recorded base meta data.
        if (m_base!=null) {
            m_base.setBase(baseMetaReferences,
                invalidate,
                baseSchemaDefinition,result);
            current=m_base.getMetaInfo();
            m_baseMetaData=current;

            // A base with no meta references is only an error when steps have to navigate from it;
            // a base with zero steps passes silently.
            if (current==null) {
                // the base expression yields no meta references.
                if (stepCount>0) {
                    sc.error(
                        StaticException.baseOfPathInvalid(
                            m_base.getLexicalValue().toString(),
                            getLexicalValue().toString()));
                }
            } else {
                // use the base expression's schema definition.
                schemaDefinition=current.getSchemaDefinition(); 
            }
        } else {
            // Special case: a path without a base that consists of one primary step with
            // predicates. The primary expression is decorated against the context and each
            // predicate against the primary's result, always with invalidate true. The method then
            // returns early without setting m_baseMetaData, m_baseSchemaDefinition or
            // m_invalidate.
            if (stepCount==1) {
                Step step=m_steps.getStepAt(0);
                List predicates=step.getPredicates();

                // The exact class comparison means a subclass of PrimaryStep takes the general
                // path below.
                if (predicates!=null&&step.getClass()==PrimaryStep.class) {
                    int count=predicates.size();
                    Sequence primary
                        =((PrimaryStep)step).getPrimaryExpression();
                    MetaReferenceSet predicateMetaReferenceSet=null;

                    primary.setBase(baseMetaReferences,
                        invalidate,baseSchemaDefinition,result);

                    predicateMetaReferenceSet=primary.getMetaInfo();

                    for (int n=0;n<count;n++) {
                        Sequence predicate=(Sequence)predicates.get(n);

                        predicate.setBase(
                            predicateMetaReferenceSet,
                            true,
                            predicateMetaReferenceSet==null?
                                null:
                                predicateMetaReferenceSet.getSchemaDefinition(),
                            result);
                    }

                    m_metaReferenceSet=predicateMetaReferenceSet;
                    return;
                }
            }

            // without a base expression the context meta references
            // serve as the input of the first step.
            //
            m_baseMetaData=baseMetaReferences;
            schemaDefinition=baseSchemaDefinition;
            current=baseMetaReferences;

            // A rooted path starts from a fresh set holding only the schema root, or from null
            // when no schema definition is known. The context item is decorated with the original
            // context so that simplify can later turn it into the root node base.
            if (isRooted()) {
                if (baseSchemaDefinition!=null) {
                    // start from the root of the schema definition.
                    MetaReference rootMetaReference=
                        new MetaReference(
                            baseSchemaDefinition.getRoot());

                    current=new MetaReferenceSet(
                        baseSchemaDefinition,
                        baseMetaReferences);

                    current.add(rootMetaReference);
                } else {
                    current=null;
                }

                m_contextItem=new ContextItemExpression();
                m_contextItem.setBase(
                    baseMetaReferences,
                    invalidate,
                    baseSchemaDefinition,
                    result);
            }

            // With no schema definition and a context that is null or not compound there is
            // nothing to navigate implicitly, which is reported as fatal.
            if (schemaDefinition==null&&
                (baseMetaReferences==null||!baseMetaReferences.isCompound())) {
                sc.fatal(
                    StaticException.noImplicitContext(getLexicalValue().toString()));
            }
        }

        m_baseSchemaDefinition=schemaDefinition;
        SchemaIterator schemaIterator=new SchemaIterator();
        boolean autoPrune=invalidate||m_base!=null;

        m_invalidate=invalidate;
        // Walk the steps from left to right.
        //
        for (int n=0;n<stepCount;n++) {
          // A compound input is handled part by part. Each part is decorated on its own
          // (recursively when the part is itself compound), and the output is stored at the same
          // index in a new compound set.
          if (current!=null&&current.isCompound()) {
            boolean empty=current.isEmpty();
            CompoundMetaReferenceSet composite
                =(CompoundMetaReferenceSet)current;
            int subReferenceCount=composite.getCount();
            CompoundMetaReferenceSet compoundSet
                =new CompoundMetaReferenceSet(subReferenceCount);
            // The step is resolved once and the same resolved step is decorated against every
            // part, so its reference set is overwritten once per part.
            Step step
                =m_steps.getStepAt(n).resolve(sc);

            for (int x=0;x<subReferenceCount;x++) {
                MetaReferenceSet subReferenceSet=composite.getReferenceSet(x);
                MetaReferenceSet uniSet;

                if (subReferenceSet!=null) {
                    if (subReferenceSet.isCompound()) {
                        uniSet=decorateCompoundStep(
                            (CompoundMetaReferenceSet)subReferenceSet,
                            step,
                            schemaIterator,
                            invalidate,
                            result,
                            false);
                    } else {
                        uniSet=decorateStep(
                            step,
                            subReferenceSet.getSchemaDefinition(),
                            schemaIterator,
                            invalidate,
                            autoPrune,
                            result,
                            subReferenceSet);
                    }

                    compoundSet.associate(x,uniSet);
                } else {
                    // A null part means that base item yielded no meta references. The error names
                    // that item when the base has one at index x, and otherwise names the whole
                    // base, or the path itself when there is no base.
                    Sequence cursor=m_base;

                    // Example: a base with two items and a null part at index 1 names the base's
                    // item 1; with index 2 the error names the whole base.
                    if (m_base!=null&&m_base.getCount()>x) {
                        cursor=m_base.itemAt(x);
                    }

                    sc.error(
                        StaticException.baseOfPathInvalid(
                            (cursor!=null?cursor.getLexicalValue():getLexicalValue()).toString(),
                            getLexicalValue().toString()));
                }
            }

            // When the new compound set reports isAllAtomic, the following steps get a null input.
            current=compoundSet.isAllAtomic()?null:compoundSet;
                // now check explicitely for an empty path.
            
            if (!empty) {
              checkForEmptyPath(step,current);
            }
            
            // decorate the predicate expressions...
            decorateStepPredicates(step,schemaDefinition,result,current);
            // Replaces the per-part reference set that each decorateStep call stored on the step
            // with the combined compound set.
            step.setReferenceSet(compoundSet);
          } else {
            // only warn about an empty path if the step's input wasn't empty already.
            int checkEmpty=current!=null&&current.isEmpty()?0:1;
            // resolve the step's node test against scope, if possible.
            Step step=m_steps.getStepAt(n).resolve(sc);
            // decorate meta reference set...
            MetaReferenceSet uniSet=decorateStep(
                step,
                schemaDefinition,
                schemaIterator,
                invalidate,
                autoPrune,
                result,
                current);

            if (checkEmpty!=0) {
              checkForEmptyPath(step,uniSet);
            }

            // The step's output set becomes the next step's input; the same set is used to
            // decorate this step's predicates.
            current=uniSet;
            // now, decorate the predicate expressions...
            decorateStepPredicates(step,schemaDefinition,result,uniSet);
          }
            autoPrune=true;
        }

        // Holds the final set, which is null when the path ends in atomic parts or had no meta
        // references to start with.
        m_metaReferenceSet=current;
    }

    /**
     * Must run after setBase. The order of work is: root base, early empty checks, base
     * simplification, per-step simplification and predicate folding, result type, singleton
     * marking, merging of a nested base path, then step omission. It returns this, an empty
     * sequence, or the bare base when there are no steps.
     */
    public final Sequence simplify()
        throws TLException
    {
        // if the path is rooted, the root node becomes
        // its base expression.

        if (isRooted()&&m_contextItem!=null) {
            // m_contextItem is only set by setBase for a rooted path, so only those paths gain a
            // root node base here. The root node takes its meta information from the context item.
            m_base=new RootNodeExpression(
                m_contextItem.getLexicalValue(),
                m_contextItem.getMetaInfo(),
                m_contextItem.simplify(),
                true);
        }

        if (m_steps!=null&&m_steps.getSize()!=0) {
            // A non-null but empty set means setBase found no schema node reachable by the path.
            if (m_metaReferenceSet!=null&&m_metaReferenceSet.isEmpty()) {
                return normalizeToEmpty();
            }

            int stepCount=m_steps.getSize();
            StaticContext sc=StaticContext.getInstance();
            SequenceType lastSequenceType=sc.getContextType();
            boolean singleton=false;

            if (m_base!=null) {
                // simplify the base expression
                m_base=m_base.simplify();
                // A base that simplifies to zero items makes the whole path empty without looking
                // at the steps.
                if (m_base!=null&&m_base.getCount()==0) {
                    return EMPTY;
                }

                assert m_base!=null;

                lastSequenceType=sc.swapContextType(
                    m_base.getSequenceType());
            }

            //
            // Walk the step expression, simplify the predicates,
            // decorate the expressions individually and simplify them.
            //
            for (int n=0;n<stepCount;n++) {
                Step step=m_steps.getStepAt(n);
                List predicates=step.getPredicates();
                
                step.simplify(m_steps);
                
                ItemType commonAncestor=step.getSequenceType(false).lowestCommonAncestor();
                        
                // only the last step may yield atomic values...
                if (n<stepCount-1&&
                    BaseAtomicType.XS_ANY_SIMPLE_TYPE.matches(commonAncestor,true)) {
                    sc.error(
                        StaticException.stepInPathInvalid(
                            step.getLexicalValue().toString(),
                            getLexicalValue().toString()));
                }

                // From here on, the predicates of this step are simplified with this step's own
                // type as the context.
                sc.swapContextType(step.getSequenceType(false));

                //
                // simplify the predicates...
                //
                if (predicates!=null) {
                    boolean substituted=false;
                    int count=predicates.size();

                    // Each predicate is simplified and passed through positionTest. A non-static
                    // result replaces the predicate. A static false makes the whole path empty. A
                    // static true is removed, and x and count are lowered so that the element that
                    // moved into slot x is still visited.
                    for (int x=0;x<count;x++) {
                        Sequence predicate=((Sequence)predicates.get(x)).simplify();
                        Sequence replacement=positionTest(
                            m_metaReferenceSet,
                            predicate);

                        substituted=!substituted&&predicate==replacement?false:true;

                        if (replacement.isStatic()==false) {
                            predicates.set(x,replacement);
                        } else {
                            XSBoolean test=(XSBoolean)replacement.effectiveBooleanValue().getValue();

                            if (!test.getBooleanValue()) {
                                sc.swapContextType(lastSequenceType);
                                return EMPTY;
                            }

                            predicates.remove(x);
                            x--;
                            count--;
                        }
                    }

                    // An emptied list is stored as null, so the null checks in getGenerationAxis,
                    // translatePredicates and decorateStepPredicates treat the step as having no
                    // predicates.
                    step.setPredicates(predicates.isEmpty()?null:predicates);
                    singleton=substituted&&stepCount==1;
                }

                // The pairing of axis and node test is checked for every step after its predicates
                // have been folded.
                testConsistency(step.getAxis(),step.getNodeTest());
            }

            sc.swapContextType(lastSequenceType);
            setSequenceType(m_steps.getLast().getSequenceType(true));
            sc.swapContextType(lastSequenceType);

            // If no type could be derived for the last step, the path is replaced by the empty
            // sequence.
            if (m_sequenceType==null) {
                return EMPTY;
            }

            // a single step of node type 2 over a base of at most one item
            // yields exactly one item.
            //
            singleton=singleton||stepCount==1&&
                !m_sequenceType.isEmpty()&&
                    m_sequenceType.getNodeType()==2&&
                        (m_base==null||!m_base.getSequenceType().mayBeMultiple());

            if (singleton) {
                m_sequenceType.setOccurrenceIndicator(-3);
            }

            // A base that is itself a PathExpression is merged into this one before the base is
            // told about its use.
            subsumeInlinedBase();
            
            // The base always receives tell(1), and also tell(2) when some step keeps predicates
            // after folding.
            if (m_base!=null) {
              m_base.tell(1);

              if (m_steps.hasPredicates()) {
                m_base.tell(2);
              }
            }

            // Step omission compares each step with the last step that was kept. isSubsumedBy
            // returns null when undecided, so the step is kept and becomes the new previous. TRUE
            // folds the next step into the previous one and deletes it, keeping the index so the
            // step that moved up is compared with the same previous. FALSE means the path can
            // never match.
            if (stepCount>0) {
              Step previous=m_steps.getStepAt(0);

              for (int n=1;n<stepCount;n++) {
                Step next=m_steps.getStepAt(n);

                // Step omission...
                Boolean implication=next.isSubsumedBy(previous);

                if (implication!=null) {
                  if (implication.booleanValue()) {
                    previous.subsume(next);
                    m_steps.delete(n);
                    n--;
                    stepCount--;
                  } else {
                    return normalizeToEmpty();
                  }

                  continue;
                }

                previous=next;
              }
            }

            return this;
        } 
        
        // A path without steps reduces to its simplified base, or to EMPTY, and takes that
        // result's type.
        Sequence base=(m_base==null
            ?EMPTY
            :m_base.simplify());
      
        setSequenceType(base.getSequenceType());
        
        return base;
    }

    /**
     * Translates the base, applies the steps, and wraps the resulting provider in an Exists node
     * that is added to the plan. The out, restrict and complement parameters do not take part in
     * the navigation.
     */
    public Provider restrict(
         ExecutionPlan plan,Provider in,Provider out,boolean restrict,boolean complement)
        throws TLException
    {
        assert m_steps!=null:
            "PathExpression::restrict(): m_steps is null.";

        Provider input=translateBase(plan,in);

        return (Provider)plan.add(
           new Exists(getLexicalValue(),true,processSteps(plan,input,in)));
    }

    /**
     * The steps are applied only when the base provider is refinable; otherwise the base provider
     * itself is returned.
     */
    public final Provider translate(
         ExecutionPlan plan,Provider cursor)
        throws TLException
    {
        assert m_steps!=null:
            "PathExpression::translate(): m_steps is null.";

        Provider input=translateBase(plan,cursor);

        return   input.isRefinable()?
            processSteps(plan,input,cursor):
            input;
    }

    public final void addStep(Step step)
    {
        assert m_steps!=null:
            "PathExpression::addStep(): m_steps is null.";
        assert step!=null:
            "PathExpression::addStep(): step is null.";

        m_steps.addStep(step);
    }

    public final void setFirstStep(Step step)
    {
        assert m_steps!=null:
            "PathExpression::setFirstStep(): m_steps is null.";
        assert step!=null:
            "PathExpression::setFirstStep(): step is null.";

        m_steps.prepend(step);
    }

    public final void setOptions(short options)
    {
        m_options=options;
    }

    /**
     * When the path is not rooted and its first step has node test 8, the expression inside that
     * step becomes the base and the step is removed. Its predicates are kept by wrapping the
     * expression in a PredicatedExpression, whose last argument tells whether further steps
     * follow. A context item expression is left in place as a step.
     */
    public final void extractBase()
    {
        assert m_steps!=null:
            "PathExpression::extractBase(): m_steps is null.";

        Step step=m_steps.getFirst();

        if (!isRooted()&&step.getNodeTest()==8) {
            Sequence expression=step.extractBase();
            List predicates=step.getPredicates();

            // paths cannot use the context item expression as primary/base
            // expression!
            if (expression.getClassId()!=ContextItemExpression.CLASS_ID) {
                expression=predicates!=null
                    ?new PredicatedExpression(
                        step.getLexicalValue(),
                        expression,
                        predicates,
                        m_steps.getSize()>1)
                    :expression;
            
                m_base=expression;
                m_steps.removeFirst();
            }
        }
    }

    /**
     * The three option bits are tested independently, so options value 3 reports both rooted and
     * relative.
     */
    public final boolean isRooted()
    {
        return (ROOTED&m_options)==ROOTED;
    }

    public final boolean isRelative()
    {
        return (RELATIVE&m_options)==RELATIVE;
    }

    public final boolean isTerminal()
    {
        return (TERMINAL&m_options)==TERMINAL;
    }

    public final StepList getSteps()
    {
        return m_steps;
    }

    public final Sequence getBase()
    {
        return m_base;
    }

    /**
     * Falls back from the path's own text to the base's string, and finally to the four-character
     * text "null".
     */
    public String toString()
    {
        if (getLexicalValue()!=null) {
            return getLexicalValue().toString();
        }

        if (m_base!=null) {
            return m_base.toString();
        }

        return null+"";
    }

    /**
     * A predicate whose type is non-empty, matches the numeric type and cannot hold several items
     * is rewritten as a position comparison. For example, [3] becomes fn:position() = 3: the
     * position call is decorated with referenceSet, without invalidation, and then simplified. Its
     * lexical text is built as "fn:position() = " followed by the predicate's text, and the
     * EqualExpression is given the predicate's item type as its common datatype. Every other
     * predicate is returned unchanged.
     */
    protected static Sequence positionTest(
         MetaReferenceSet referenceSet,Sequence predicate)
        throws TLException
    {
        SequenceType type=predicate.getSequenceType();

        if (!type.isEmpty()&&
            type.lowestCommonAncestor().matches(
                BaseAtomicType.FS_NUMERIC,true)&&
            !type.mayBeMultiple()) {
            List subExpressions=new ArrayList(0);
            Sequence position=new FunctionCallExpression(
                predicate.getLexicalValue(),
                FNPosition.NAME,
                subExpressions);
            Sequence replacement;
            UnsyncStringBuffer expression
                =new UnsyncStringBuffer("fn:position()");

            position.setBase(referenceSet,false,null,null);
            position=position.simplify();
            expression.append(" = ");
            expression.append(predicate.getLexicalValue());

            replacement=new EqualExpression(predicate.getLexicalValue(),
                    position,
                    predicate,
                    false);
            replacement.setLexicalValue(
                new XQueryExpression(
                    replacement.getLexicalValue(),expression));
            ((EqualExpression)replacement).setCommonDatatype(
                type.getItemType());

            predicate=replacement;
        }

        return predicate;
    }

    /**
     * Rejects axis and node-test pairs that cannot match. Axes 3 and 4 reject test 9 and fall
     * through, so they also reject tests 0 and 1; axes 0, 1, 5 and 6 reject tests 0 and 1; axis 2
     * accepts only tests 2, 11 and 4; axis 7 accepts every test. A rejected pair is reported as a
     * static error naming both through the NAMES tables.
     */
    private static void testConsistency(int axis, int test)
        throws TLException
    {
        boolean fail=false;

        assert  axis==0||axis==1||axis==2||axis==3||
            axis==4||axis==5||axis==6||axis==7:
            "PathExpression::testConsistency(): "+
                "axis is not sound.";
        assert  test==1||test==2||test==0||test==4||
            test==3||test==6||test==5||test==7||
                test==10||test==9||test==8||test==11:
            "PathExpression::testConsistency(): "+
                "test is not sound.";

        switch (axis)
        {
            case 3:
            case 4:
                if (test==9) {
                    fail=true;
                }
                // fall through
            case 0:
            case 1:
            case 5:
            case 6:
                if (test==0||test==1) {
                    fail=true;
                }  
                break;
            case 2:
                if (test!=2&&test!=11&&test!=4) {
                    fail=true;
                }
                break;
            case 7:
                break;
            default: assert false:
                "PathExpression::testConsistency(): "+
                    "invalid axis type ("+axis+").";
        }

        if (fail) {
            StaticContext.getInstance().error(
                StaticException.nodeTestAxisMismatch(
                    AxisTypes.NAMES[axis].toString(),
                    NodeTest.NAMES[test].toString()));
        }
    }

    /**
     * Returns the path's text from its start through the end of the given step. For example, with
     * the path at offset 10 and a step at offset 14 of length 3, the subsequence from 0 covers
     * 14+3-10 = 7 characters. If the path starts after the step, the step's own text is returned.
     */
    private CharArrayReference extractLexicalValueTo(Step step)
    {
        CharArrayReference base=step.getLexicalValue();
        int offset=base.getOffset();
        int expressionOffset=getLexicalValue().getOffset();

        if (expressionOffset>offset) {
            return base;
        } else {
            base=getLexicalValue().getSubSequence(
                0,
                offset+base.getLength()-expressionOffset);
        }

        return base;
    }

    /**
     * getGenerationAxis uses this to decide whether one extra step may lie between two generation
     * steps and whether the first generation step keeps its own axis.
     */
    private static boolean isContentKindTest(int test)
    {
        switch (test)
        {
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                return true;
        }

        return false;
    }

    /**
     * Builds the provider for one generation step. Node tests 4 and 8 to 11 are delegated to the
     * step's own translate. Tests 2, 3, 5, 6 and 7 call direct on the input with a step mode and
     * result type chosen here, and any other test throws. The input must be Refinable, because it
     * is cast without a check.
     */
    protected Provider translateStep(
         Step step,
         ExecutionPlan plan,
         boolean lastStep,
         Provider input,
         Provider scopeCandidate)
        throws TLException
    {
        assert step!=null:
            "PathExpression::translateStep(): step is null.";

        Refinable output=null;
        int resultingBasicType=4;
        int inputMode=4;
        int axis=step.getAxis();
        int stepMode;

        switch (step.getNodeTest())
        {
            case 2:
            {
                SequenceType type=step.getSequenceType(true);

                // An untyped step keeps basic type 4; otherwise the basic type comes from applying
                // fn:data to the step's sequence type.
                if (type.isUntyped()) {
                    resultingBasicType=4;
                } else {
                    resultingBasicType=type.fnDataSequenceType(
                        StaticContext.getInstance(),step.getLexicalValue()).getBasicType();
                }

                stepMode=lastStep?
                    inputMode(false):inputMode;
            } break;
            case 3:
                stepMode=3;
                break;
            case 4:
            {
                // Type 11 is chosen only when the step is the last or comes before a primary step,
                // and its axis is neither 2, 7 nor a reverse axis; every other case uses 4.
                if (m_steps.isLastOrPrePrimary(step)&&
                    axis!=2) {
                    resultingBasicType=axis==7
                        ||AxisTypes.isReverseAxis(axis)?
                            4:
                            11;
                } else {
                    resultingBasicType=4;
                }
                return step.translate(
                    getStepLexical(step),plan,resultingBasicType,(Refinable)input);
            }
            case 5:
                stepMode=5;
                break;
            case 6:
                stepMode=6;
                break;
            case 7:
                stepMode=7;
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                    return step.translate(getStepLexical(step),plan,
                        lastStep?inputMode(false):inputMode,(Refinable)input);
            default:
                throw new UnsupportedOperationException();
        }

        // When the m_fnData flag is false, the type chosen above is replaced by 1 for every direct
        // step.
        if (!m_fnData) {
            resultingBasicType=1;
        }

        output=((Refinable)input).direct(
            getStepLexical(step),
            axis,
            stepMode,
            step.getReferenceSet(),
            resultingBasicType);

        // if an enclosing expression introduced a new variable scope and the
        // input lies outside of it, the refinement must be re-evaluated
        // for each context.
        Provider outputScoping=plan.getInScope(); 
        Provider base=output.getBase();
        Source origin=output.getOrigin();

        // Re-evaluation per context is required when the enclosing scope is neither the output's
        // origin nor its base, and either that scope needs resetting or the base is a refinable
        // provider whose parent is another provider.
        if (outputScoping!=null) {
            if ( outputScoping!=origin&&
                 outputScoping!=base&&
                    ( outputScoping.isResetRequired()==true||
                        (base.isRefinable()==true&&
                           ((Refinable)base).getParent()!=outputScoping))) {
                output.require(2);
            }
        }

        // The same requirement applies when a scope candidate was passed in that is neither the
        // output's origin nor its base.
        if (scopeCandidate!=null&&
            scopeCandidate!=origin&& 
            scopeCandidate!=base) {
            output.require(2);
        }

        return (Provider)plan.add(output);
    }

    /**
     * A scope is opened on the base provider before the steps are translated and reverted with the
     * returned handle afterwards, so step translation sees that scope as the one in force.
     */
    public Provider select(ExecutionPlan plan,Provider in)
        throws TLException
    {
        assert m_steps!=null:
            "PathExpression::select(): m_steps is null.";

        Provider input=translateBase(plan,in);
        Provider scopeCandidate=plan.newScope(input);
        Provider scope=processSteps(plan,input,in);

        plan.revertScope(scopeCandidate);

        return scope;
    }

    /**
     * For each predicate, a restriction on the input is added inside its own scope level. The plan
     * state is pushed before the first predicate and popped after the last. Every predicate after
     * the first marks its restriction as augmenting.
     */
    private void translatePredicates(
         List<Sequence> predicates,ExecutionPlan plan,Provider input)
        throws TLException
    {
        if (predicates!=null) {
            plan.pushState();

            int predicateCount=predicates.size();

            for (int n=0;n<predicateCount;n++) {
                Sequence predicate=predicates.get(n);

                // A position test needs its own counter from the second predicate on, or when the
                // input path has already ended, because the earlier step's positions no longer
                // apply. It stands in the restrictions' scope, not inside the last one, so an item
                // that any operand of an earlier "or" lets through is counted.
                if ((n>0||input.isPathEnded())&&
                        predicate.containsPositionTest()) {
                    plan.add(new ConcreteCounter(input));
                }

                // The or-group is reset before each predicate, so restrictions from one predicate
                // are not grouped with those of the next.
                plan.resetOrGroup();

                boolean optimizeEffectiveBoolean=true;

                // Effective boolean optimisation is turned off for all predicates of the path when
                // the base answers true to code 15.
                if (m_base!=null&&m_base.is(15)) {
                    optimizeEffectiveBoolean=false;
                }

                Restrict restrict=plan.addRestriction(
                    input,
                    true,
                    predicate.getLexicalValue(),
                    optimizeEffectiveBoolean).getRestrict();
                plan.increaseScope();

                if (n>0) {
                    restrict.markAsAugmentingPredicate();
                }

                predicate.restrict(
                    plan, 
                    input, 
                    null, 
                    true, 
                    optimizeEffectiveBoolean);

                plan.decreaseScope();
            }

            plan.popState();
        }
    }

    /**
     * Inlines every step against metaInfo. The steps are decorated again only when the context has
     * changed: inlining altered the base or its meta information, or, without a base, the new
     * context's schema differs from the one recorded. The method always returns this, and it
     * stores the new meta information only when that decoration produced a non-null set.
     */
    public Sequence inline(MetaReferenceSet metaInfo)
        throws TLException
    {
        MetaReferenceSet contextMetaInfo=null;
        SchemaDefinition schemaDefinition=null;
        SchemaIterator schemaIterator=null;
        Stack resultTypes=null;
        boolean inline=false;

        if (m_base!=null) {
            Sequence inlinedExpression=m_base.inline(metaInfo);

            // Comparing references detects both a replaced base and a base whose meta information
            // changed since setBase recorded it.
            inline=inlinedExpression!=m_base||
                m_baseMetaData!=m_base.getMetaInfo();

            m_base=inlinedExpression;
            assert m_base!=null:
                "PathExpression::inline(): "+
                "base became null after inlining!";
            subsumeInlinedBase();

            if (inline) {
                m_base.tell(1);

                if (m_steps.hasPredicates()) {
                    m_base.tell(2);
                }
            }
        } else {
            inline=metaInfo!=null&&
                metaInfo.getSchemaDefinition()!=m_baseSchemaDefinition;
        }

        // The second clause also triggers decoration when the base is unchanged but its meta
        // information now carries another schema definition.
        if (inline||
            !inline&&
                m_base!=null&&
                    m_base.getMetaInfo()!=null&&
                        m_base.getMetaInfo().
                            getSchemaDefinition()!=m_baseSchemaDefinition) {

            inline=true;
            contextMetaInfo=m_base!=null?m_base.getMetaInfo():metaInfo;
            m_baseMetaData=contextMetaInfo;

            // The iterator and result stack are created only when there is context meta
            // information; otherwise decoration starts from a null input and no schema definition.
            if (contextMetaInfo!=null) {
                schemaDefinition=contextMetaInfo.getSchemaDefinition();
                schemaIterator=new SchemaIterator();
                resultTypes=new Stack();
            }
        }

        StaticContext sc=StaticContext.getInstance();
        int stepCount=m_steps.getSize();
        MetaReferenceSet current=contextMetaInfo;
        boolean autoPrune=false;

        for (int n=0;n<stepCount;n++) {
            Step step=m_steps.getStepAt(n);

            // Steps are inlined whether or not they are decorated again, so inner expressions
            // always see the new meta information.
            step.inline(metaInfo);

            if (inline) {
              // Unlike setBase, the top-level compound call here passes true, so
              // decorateCompoundStep decorates the predicates itself against the combined set.
              if (current!=null&&current.isCompound()) {
                current=decorateCompoundStep(
                    (CompoundMetaReferenceSet)current,
                    step,
                    schemaIterator,
                    autoPrune,
                    resultTypes,
                    true);
              } else {
                // only warn about an empty path if the step's input wasn't empty already.
                int checkEmpty=current!=null&&current.isEmpty()?0:1;
                // resolve the step's node test against scope, if possible.
                Step resolvedStep=step.resolve(sc);
                // decorate the meta references...
                current=decorateStep(
                    resolvedStep,
                    schemaDefinition, 
                    schemaIterator,
                    m_invalidate,
                    autoPrune,
                    resultTypes,
                    current);
                
                if (checkEmpty!=0) {
                    checkForEmptyPath(resolvedStep,current);    
                } 
                // now, decorate the predicate expressions...
                decorateStepPredicates(resolvedStep,schemaDefinition,resultTypes,current);
              }
            }

            // As in setBase, only the first step may keep its context set instead of pruning it.
            autoPrune=true;
        }

        if (inline&&current!=null) {
            setMetaInfo(current);
        }

        return this;
    }

    /**
     * Flattens one level of nesting. For example, a base $x/a with steps b/c becomes base $x with
     * steps a/b/c. A base of the nested path that is itself a path stays nested until a later
     * call.
     */
    private boolean subsumeInlinedBase()
    {
        boolean subsumed=false;

        if (m_base!=null&&m_base.getClassId()==CLASS_ID) {
            PathExpression subordinate=(PathExpression)m_base;

            m_steps.prependList(subordinate.m_steps);
            m_base=subordinate.m_base;
            subsumed=true;
        }

        return subsumed;
    }

    public Sequence copy()
        throws TLException
    {
        return new PathExpression(this);
    }

    /**
     * Translates only the steps for which getGenerationAxis returns an axis; a step given -1
     * produces no provider of its own. A generating step's axis is overwritten with the chosen
     * one. previousStepIndex starts below zero, so the first call sees no previous generation
     * step.
     */
    private Provider processSteps(
         ExecutionPlan plan,Provider input,Provider scopeCandidate)
        throws TLException
    {
        int stepCount=m_steps.getSize();
        boolean previousWasReverse=false;
        int previousStepIndex=Integer.MIN_VALUE;

        for(int n=0;n<stepCount;n++) {
            int axis=getGenerationAxis(previousStepIndex,n);

            if (axis>=0) {
                Step step=m_steps.getStepAt(n);

                step.setAxis(axis);
                previousStepIndex=n;
                // push input and build navigation
                input=translateStep(step,plan,n+1==stepCount,input,scopeCandidate);
                // handle predicates...
                translatePredicates(
                    step.getPredicates(),plan,input);

                // The direction is tracked only across generating steps, so skipped steps do not
                // count when detecting a change of direction.
                boolean currentIsReverse=AxisTypes.isReverseAxis(axis);

                if (previousWasReverse&&AxisTypes.isForwardAxis(axis)||currentIsReverse) {
                    // reverse axes and a return from a reverse to a
                    // forward axis require ordering.
                    //
                    input.require(2);
                }

                previousWasReverse=currentIsReverse;
            }
        }
        
        // A root node base always requires ordering of the final provider, whatever the steps'
        // axes.
        if (m_base!=null&&m_base.getClassId()==RootNodeExpression.CLASS_ID) {
            input.require(2);
        }                                
        
        // allow child providers to reconfigure the provider tree
        // if required...
        input.endPathPredication();

        return input;
    }

    /**
     * A base is translated on its own. Without a base, a missing input provider means the path
     * loads its queriable, whose third argument is true when that queriable is not a document. A
     * present input is redirected with indirect and registered in the plan.
     */
    private Provider translateBase(ExecutionPlan plan,Provider input)
        throws TLException
    {
        Provider output;

        if (m_base!=null) {
            output=m_base.translate(plan,input);
        } else {
            // With no input provider, the path loads its queriable as the implicit context. This
            // depends on the context meta info from setBase (a path ending in atomic values has none
            // of its own).
            if (input==null) {
                int resIndex=m_baseMetaData.getQueriableIndex();
                Queriable queriable=StaticContext.getInstance().getQueriable(resIndex);
                LoadDocument loadDocument
                    =new LoadDocument(
                        getLexicalValue(),
                        resIndex,
                        !queriable.isDocument(StaticContext.getInstance()),
                        4,
                        null);

                output=loadDocument.markAsImplicitContext();
                plan.add(output);
            } else {
                output=input.indirect(getLexicalValue(),4,
                    0,true);
                plan.add(output); // register independent instances to plan..
            }
        }

        return output;
    }

    /**
     * Decides whether step index produces its own provider, and on which axis. -1 means the step
     * is folded into a later generation step. A primary step always generates on axis 7. Worked
     * case: for three non-primary steps with no predicates, one forward axis, no position tests
     * and nothing forcing generation, steps 0 and 1 return -1. Step 2 is last, has no earlier
     * generation step and is not a content kind test, so it returns 4.
     */
    private int getGenerationAxis(int previousIndex,int index)
    {
        int stepCount=m_steps.getSize();
        Step step=m_steps.getStepAt(index);
        Step previous=previousIndex>=0?m_steps.getStepAt(previousIndex):null;
        int currentAxis=step.getAxis();
        boolean isReverseAxis=AxisTypes.isReverseAxis(currentAxis);

        assert index>=0&&index<m_steps.getSize():
            "PathExpression::getGenerationAxis(): index out of range.";

        // chose the axis for the generation step...
        if (step.getStepKind()==PrimaryStep.STEP_ID) {
            return 7;
        } else {
            boolean requiresOrder=false;

            // A step needs its own provider when it is last, when the direction changes at the
            // next step, when it has predicates, or when the previous generation step forces it. A
            // first step that is a kind test with node test 3, 5, 6 or 7 also needs one.
            if (stepCount==index+1) {
                requiresOrder=true;
            } else if (AxisTypes.isReverseAxis(currentAxis)^
                AxisTypes.isReverseAxis(
                    m_steps.getStepAt(index+1).getAxis())) {
                requiresOrder=true;
            } else if (step.getPredicates()!=null) {
                requiresOrder=true;
            } else if (previous!=null) {
                requiresOrder=previous.forcesGeneration(step);
            } else if (step.getStepKind()==KindTestStep.STEP_ID) {
                switch (step.getNodeTest())
                {
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                        requiresOrder=true;
                    default: break;
                }
            }

            // a position test or primary expression in the following steps, or a
            // parent step next (never widened), requires generation as well...
            if (!requiresOrder) {
                // index+1 always exists here, because a last step has already set requiresOrder.
                Step next=m_steps.getStepAt(index+1);
                requiresOrder=next.containsPositionTest()||next.isPrimaryExpression()||next.getAxis()==6;
                if (!requiresOrder&&index+2<stepCount) { 
                    next=m_steps.getStepAt(index+2);
                    Sequence expression=next.extractBase();
                    requiresOrder=expression!=null&&expression.containsPositionTest();
                }
            }

            if (requiresOrder) {
                int nodeTest=step.getNodeTest();
                boolean isKindTest=isContentKindTest(nodeTest);
                
                // When there is no previous generation step or the direction is unchanged: a first
                // generation step after folded steps widens to 4 (forward) or 0 (reverse) unless
                // it is a content kind test. A later generation step keeps its axis if it directly
                // follows the previous one, with one extra step allowed for a content kind test.
                if (previous==null
                    ||!(AxisTypes.isReverseAxis(previous.getAxis())^isReverseAxis)) {
                    if (previousIndex<0) {
                        if (!isKindTest&&index>0) {
                            if (AxisTypes.isForwardAxis(currentAxis)) {
                                return 4;
                            }

                            if (AxisTypes.isReverseAxis(currentAxis)) {
                                return 0;
                            }
                        }

                        return currentAxis;
                    }

                    if (previousIndex+(isKindTest?1:0)+1==index) {
                        return currentAxis;
                    }
                }

                // Checks whether every step from just after the previous generation step up to
                // this one uses a self axis, which picks the narrower axis below.
                int top=Math.max(previousIndex+1,0);
                // Only self axes since the previous generation step?
                boolean only=true;

                while (only&&top<=index) {
                    only&=AxisTypes.isSelfAxis(
                        m_steps.getStepAt(top).getAxis());
                    top++;
                }

                // Reverse steps keep axis 6 and otherwise get 1 when only self axes lie between,
                // else 0.
                if (isReverseAxis) {
                    if (currentAxis==6) {
                        return currentAxis;
                    }

                    return only?1:0;
                }

                // Node test 4 keeps its own axis unless the step before it uses axis 5 or the step
                // after it has node test 8. Axis 2 always keeps its own.
                if (nodeTest==4) {
                    Step prev=index>0?m_steps.getStepAt(index-1):null;
                    Step next=index+1<m_steps.getSize()?m_steps.getStepAt(index+1):null;

                    if ((prev==null||prev.getAxis()!=5)&&
                            (next==null||next.getNodeTest()!=8)||
                        currentAxis==2) {
                        return currentAxis;
                    }
                }
                // directly following the previous generation step?...
                else if (previousIndex+1==index) {
                    return currentAxis;
                }
                
                return only?5:4;

            }
        }

        return -1;
    }

    /**
     * Computes the meta references a step reaches from contextSet and stores them on the step. A
     * context item primary passes the context through unchanged. Otherwise each context node is
     * navigated according to the node test, and every schema node the iterator then yields becomes
     * a child reference of that context node. A null context yields an empty new set.
     */
    private static MetaReferenceSet decorateStep(
         Step step,
         SchemaDefinition schemaDefinition,
         SchemaIterator schemaIterator,
         boolean invalidate,
         boolean autoPrune,
         Stack<MetaReferenceSet> resultTypes,
         MetaReferenceSet contextSet) 
        throws TLException
    {
        Sequence primaryExpression=step.extractBase();
        MetaReferenceSet current;

        if (primaryExpression!=null&&
            primaryExpression.getClass()==ContextItemExpression.class) {
            current=contextSet; 
            // not a real step...
        } else {
            current=new MetaReferenceSet(schemaDefinition,contextSet);

            if (contextSet!=null) {
                int queriableIndex=contextSet.getQueriableIndex();
                Queriable queriable=queriableIndex>=0?
                    StaticContext.getInstance().getQueriable(queriableIndex):
                    null;

                for (Iterator subSet
                        =contextSet.iterator();subSet.hasNext();) {
                    MetaReference ctxNode=(MetaReference)subSet.next();

                    // handle navigation on meta references...
                    switch (step.getNodeTest())
                    {
                        case 2:
                        case 4:
                        case 7:
                        case 9:
                        case 10:
                        case 11:
                            // step.setBase fills schemaIterator with the schema nodes reachable
                            // from this context node; the while loop below turns them into
                            // references.
                            step.setBase(queriable,schemaIterator, ctxNode.getMetaNode(),
                                invalidate,schemaDefinition,resultTypes);

                            // generate references...
                            if (contextSet.isGenericTrackingEnabled()&&
                                    schemaIterator.getCount()>0) {
                                current.decorateGeneric(step);
                            }

                            break;
                        // no reference construction for these tests...
                        case 3:
                        case 5:
                        case 6:
                            contextSet.incrementRefs();
                            schemaIterator.clear();
                            current=contextSet;
                            ctxNode=null;
                            break;
                        // A primary step decorates its expression against the whole context set
                        // and takes the expression's meta information as output, with the context
                        // set's reference count raised.
                        case 8:
                        {
                            primaryExpression=((PrimaryStep)step).getPrimaryExpression();

                            assert primaryExpression!=null:
                                "PathExpression::decorateStep(): "+
                                    "primary expression is null.";

                            contextSet.incrementRefs();

                            // now, decorate this 
                            primaryExpression.setBase(
                                contextSet,
                                autoPrune,
                                schemaDefinition,
                                resultTypes);

                            current=primaryExpression.getMetaInfo();
                        } break;
                        default: throw new RuntimeException(
                            "Unsupported test type.");
                    }

                    // expand sub set if schema iterator yields results...
                    if (schemaIterator.hasNext()) {
                        assert ctxNode!=null;

                        // The anchor is the context node's own context when it has one, else its
                        // meta node. It is left null when the step has predicates.
                        MetaNode baseNode=ctxNode.getContext()!=null?
                            ctxNode.getContext():
                            ctxNode.getMetaNode();

                        // add a reference for each schema node found...
                        while (schemaIterator.hasNext()) {
                            MetaReference reference=new MetaReference(
                                ctxNode,schemaIterator.next(),
                                step.getPredicates()!=null?null:baseNode);

                            ctxNode.add(reference);
                            current.add(reference);
                        }
                    }
                }
            }

            // prune the context set now or keep it for later.
            if (contextSet!=null) {
              // A pruned context set is finished with here; an unpruned one is pushed onto
              // resultTypes so the caller can deal with it later.
              if  (autoPrune) {
                contextSet.prune();
              } else {
                resultTypes.push(contextSet);
              }
            }
        }

        step.setReferenceSet(current);

        return current;
    }

    /**
     * Warns, rather than fails, when a step reaches no schema node; the message quotes the path
     * text up to that step. A null set never warns.
     */
    private void checkForEmptyPath(Step step,MetaReferenceSet set) 
        throws TLException
    {
        if (set!=null&&set.isEmpty()) { // path without results?
          StaticContext.getInstance().warning(
              StaticException.invalidPath(
                 extractLexicalValueTo(step).toString()));
        }
    }

    /**
     * Each predicate is decorated against the step's output set with invalidate true, since
     * predicates are evaluated per item of that output.
     */
    private static void decorateStepPredicates(
         Step step,
         SchemaDefinition schemaDefinition,
         Stack<MetaReferenceSet> resultTypes,
         MetaReferenceSet referenceSet)
        throws TLException
    {
        List predicates=step.getPredicates();

        if (predicates!=null) {
            for (int n=0,count=predicates.size();n<count;n++) {
                ((Sequence)predicates.get(n)).setBase(
                    referenceSet,true,schemaDefinition,resultTypes);
            }
        }
    }

    /**
     * The last step is labelled with the whole path text. Another step gets the prefix of the path
     * ending where the step ends, provided both share one character array and the step does not
     * start before the path. Example: in "a/b/c" at offset 0, step b at offset 2 with length 1
     * gives "a/b". Otherwise the step's own text is used.
     */
    private XQueryExpression getStepLexical(Step step)
    {
        XQueryExpression pathExpression=getLexicalValue();

        if (m_steps.getLast()==step) {
            return pathExpression;
        }

        XQueryExpression stepExpression=step.getLexicalValue();

        if (pathExpression.getArray()==stepExpression.getArray()&&
                pathExpression.getOffset()<=stepExpression.getOffset()) {
            int offset=stepExpression.getOffset()-pathExpression.getOffset();
            int length=stepExpression.length();

            return new XQueryExpression(
                pathExpression,
                pathExpression.getSubSequence(0,offset+length));
        }

        return stepExpression;
    }

    /**
     * The path's type becomes empty. When the base answers true to code 8 or 13, the result is an
     * if expression whose condition tests the simplified base and whose branches are both EMPTY,
     * carrying the base's meta information. Otherwise the constant EMPTY is returned.
     */
    private Sequence normalizeToEmpty()
        throws TLException
    {
        setSequenceType(SequenceType.EMPTY);

        if (m_base!=null&&(m_base.is(8)||m_base.is(13))) {
            Sequence ee=new ExistenceExpression(getLexicalValue(),m_base.simplify());
            IfExpression expression=new IfExpression(ee,EMPTY,EMPTY);
            StaticContext sc=StaticContext.getInstance();
            
            ee.setLexicalValue(m_base.getLexicalValue());
            expression.setLexicalValue(ee.getLexicalValue());
            expression.setSequenceType(SequenceType.getEmpty(sc));
            expression.setMetaInfo(m_base.getMetaInfo());
                
            return expression;
        }

        return EMPTY;
    }

    /**
     * Decorates each non-null part of a compound context separately, recursing into nested
     * compound parts. Each result is stored at the part's index, and null parts leave their index
     * unassociated. Recursive calls pass false, so predicates are decorated only once, against the
     * outermost combined set, and only when submitPredicateSets is true.
     */
    private CompoundMetaReferenceSet decorateCompoundStep(
         CompoundMetaReferenceSet contextSet,
         Step step,
         SchemaIterator schemaIterator,
         boolean autoPrune,
         Stack<MetaReferenceSet> resultTypes,
         boolean submitPredicateSets)
        throws TLException
    {
        boolean empty=contextSet.isEmpty();
        int count=contextSet.getCount();
        CompoundMetaReferenceSet compoundSet
            =new CompoundMetaReferenceSet(count);

        for (int n=0;n<count;n++) {
            MetaReferenceSet subReferenceSet=contextSet.getReferenceSet(n);

            if (subReferenceSet!=null) {
                MetaReferenceSet current;

                if (subReferenceSet.isCompound()) {
                    current=decorateCompoundStep(
                        (CompoundMetaReferenceSet)subReferenceSet,
                        step,
                        schemaIterator,
                        autoPrune,
                        resultTypes,
                        false);
                } else {
                    current=decorateStep(
                        step,
                        subReferenceSet.getSchemaDefinition(),
                        schemaIterator,
                        m_invalidate,
                        autoPrune,
                        resultTypes,
                        subReferenceSet);
                } 

                compoundSet.associate(n,current);
            }
        }

        // decorate the predicate expressions...
        if (submitPredicateSets) {
            decorateStepPredicates(step,null,resultTypes,compoundSet);
        }
        
        // now check explicitely for an empty path.
        if (!empty) {
          checkForEmptyPath(step,compoundSet);
        }

        step.setReferenceSet(compoundSet);

        return compoundSet;
    }
}
