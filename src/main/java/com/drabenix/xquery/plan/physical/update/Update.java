/*
 * Generates the bytecode for an XQuery update or transform step in the physical plan, and renders
 * the step as an element in the plan document. A chain of nested updates shares one update
 * processor and one set of local variables, all owned by the root (the update with no parent).
 * setup allocates those locals on the root, and render makes each child copy them from its parent,
 * so setup must run on the root before any child renders. The root's preamble creates, initializes
 * and starts the processor. Each render wraps the UpdateOp's code in a pre step, which binds and
 * begins only while the bounds-check flag is clear, and a post step, which ends the update and,
 * for the last update, stores the count of successful updates into the result. cleanUp and
 * ensureComplete end a processor that is still held, then null its local.
 */
package com.drabenix.xquery.plan.physical.update;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.VarReference;
import com.drabenix.xquery.codegen.XMLTypes;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.physical.AbstractProvider;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.update.LockModel;
import com.drabenix.xquery.update.TransformationBroker;
import com.drabenix.xquery.update.TransformationProcessor;
import com.drabenix.xquery.update.UpdateProcessor;

public class Update extends AbstractProvider
{
    /**
     * When set, this model is bound as the update base; when null, the UpdateOp's target base is
     * used instead.
     */
    private final Refinable m_baseDataModel;
    /**
     * A non-null parent means this update reuses the parent's processor and local variables rather
     * than allocating its own.
     */
    private final Update m_parent;

    private final UpdateOp m_updateOp;
    /**
     * Only the last update closes the begin/end pair, publishes the count into the result and, for
     * the root, clears the bounds-check flag.
     */
    private final boolean m_isLastUpdate;
    private final boolean m_isUpdateTargetDynamic;     // whether the queriable of the update target is dynamic, not
                                                       // whether there is a dynamic path into the queriable; i.e.
                                                       // "/*:doc" is indeterminate, but still static
    private final boolean m_isInComplexUpdate;         // is this part of a larger update, like insert following
    private boolean m_isTransform;
    /**
     * Set only through markResultHasBeenPushed from within this package.
     */
    private boolean m_hasResultBeenPushed;
    private boolean m_isOptimistic;

    /**
     * Four locals shared across the update chain; render copies them from the parent when one
     * exists.
     */
    private VarReference m_updateProcessorIndex;
    private VarReference m_updateCounterIndex;
    private VarReference m_updateResultIndex;
    /**
     * A boolean local that is nonzero after the pre step has bound and begun, so later passes skip
     * that work until a post step resets it.
     */
    private VarReference m_boundsCheckIndex;
    
    public Update(XQueryExpression lexicalForm, Refinable baseDataModel,
                  int queriableIndex, Refinable updateTarget, Provider updateContent, boolean isLastUpdate, boolean isInComplexUpdate)
    {
        // Builds a root update, which owns its locals and registers its own preamble.
        this(lexicalForm, baseDataModel, null, queriableIndex, updateTarget, updateContent, isLastUpdate, isInComplexUpdate);                
    }

    public Update(XQueryExpression lexicalForm, Refinable baseDataModel, Update parent,
                  int queriableIndex, Refinable updateTarget, Provider updateContent, boolean isLastUpdate, boolean isInComplexUpdate)
    {
        super(lexicalForm);

        m_parent = parent;
        m_baseDataModel = baseDataModel;
        // The operation gets a back reference to this step.
        m_updateOp = new UpdateOp(this, queriableIndex, updateTarget, updateContent);

        m_isLastUpdate = isLastUpdate;
        
        // Uses the queriable index of the update target, not the queriableIndex argument.
        m_isUpdateTargetDynamic = isQueriableDynamic(updateTarget.getQueriableIndex());
        m_isInComplexUpdate = isInComplexUpdate;

        // The root does the binding for the whole chain, so a child must share its static or
        // dynamic binding strategy.
        assert parent == null || m_isUpdateTargetDynamic == parent.m_isUpdateTargetDynamic : "Update(): inconsistent targets.";
    }

    public final void render(QNameTable qNameTable, OutputSequence output, int depth) throws TLException
    {
        int elementTag = 1;
        // Writes an empty element named transform or update in the physical-plan namespace at the
        // given depth.
        output.storeElement(elementTag, Physical.NAMESPACE_PREFIX,
                            qNameTable.get("http://www.rainingdata.com/xquery/physical-plan", m_isTransform ? "transform" : "update"),
                            depth, null, true);
    }

    public final char getDisposition()
    {
        return 'U';
    }
    
    public final short getStackUsage() 
    { 
        return 10; // conservative estimate
    }

    public final short getStackNetUsage() 
    { 
        return 0; 
    }

    public final ByteCodeOutputStream preamble(CompilerCache cache, ByteCodeOutputStream output)
    {
        // A transform wraps a fresh TransformationProcessor in a TransformationBroker. Any other
        // update looks up a processor from the dynamic context, keyed by queriable index and
        // last-update flag.
        if (m_isTransform) {
            output.newObject(TransformationBroker.CLASS);
            output.dup();
            output.newObject(TransformationProcessor.CLASS);
            output.dup();
            output.invoke(TransformationProcessor.CONSTRUCTOR);
            output.invoke(TransformationBroker.CONSTRUCTOR);
        } else {
            output.load(XQueryClassInstance.DYNAMIC_INDEX);
            output.push(m_updateOp.getQueriableIndex());
            output.push(m_isLastUpdate);

            output.invoke(UpdateHelper.LOOKUP_UPDATE_PROCESSOR);    // pushes the update processor onto the stack
        }

        output.dup();        
        output.load(XQueryClassInstance.DYNAMIC_INDEX);
        // The lock model is chosen by the last markAsOptimistic or markAsPessimistic call before
        // code generation.
        output.getStatic(m_isOptimistic ? LockModel.OPTIMISTIC_FIELD : LockModel.PESSIMISTIC_FIELD);
        output.invoke(UpdateProcessor.INITIALIZE);

        // A static, non-transform target is bound once here. Dynamic targets and transforms bind
        // in the pre step instead.
        if (!m_isUpdateTargetDynamic && !m_isTransform) {
            // WARNING: The transformation broker is conceptually special (in that it is also an update processor,
            //          but only to push down relative paths into an implicit projection. therefore, we won't bind
            //          it until performing the projection...
            output.dup();               
            if (m_baseDataModel != null) {
                m_baseDataModel.reference(output, cache);
            } else {
                m_updateOp.referenceTargetBase(cache, output);
            }
            m_updateOp.referenceTarget(cache, output);
            output.invoke(UpdateProcessor.BIND_TO);
        }
        
        output.dup();        
        output.invoke(UpdateProcessor.START);

        // The started processor is left on the stack by the dup and kept in the shared local.
        output.store(m_updateProcessorIndex);

        if (!m_isTransform) {
            // initialize the result and count index variables

            output.push(0);
            output.store(m_updateCounterIndex);

            // the result is always initialized, even if not used
            
            output.load(m_updateResultIndex);
            output.push(0);
            // Attaches integer 0 to the result object, so the result is valid before any update
            // runs.
            output.invoke(XMLTypes.ATTACH_INTEGER);
        }
        
        // Null unless setup allocated it, which it does for every root.
        if (m_boundsCheckIndex != null) {
            // consistent update state checking
            
            output.push(false);
            output.store(m_boundsCheckIndex);
        }

        return output;
    }

    public void setup(CompilerCache cache)
    {
        // Only the root allocates locals. Children get theirs in render. markAsTransform must come
        // before this call, because transforms get no result or counter locals.
        if (m_parent == null) {
            m_updateProcessorIndex = VarReference.create(UpdateProcessor.CLASS, cache);
            m_boundsCheckIndex = VarReference.create(ClassInfo.PRIMITIVE_BOOLEAN, cache);

            if (!m_isTransform) {                
                // Same type code that getType reports for a non-transform update.
                m_updateResultIndex = VarReference.create(33, cache);
                m_updateCounterIndex = VarReference.create(ClassInfo.PRIMITIVE_INT, cache);
            }
        }        
    }
    
    public final ByteCodeOutputStream render(CompilerCache cache, ByteCodeOutputStream output)
    {
        if (m_parent == null) {
            // The root registers itself as an initializer, passing the cache this update instance.
            cache.addInitializer(this);
        } else {
            m_updateProcessorIndex = m_parent.m_updateProcessorIndex;
            m_updateResultIndex = m_parent.m_updateResultIndex;
            m_updateCounterIndex = m_parent.m_updateCounterIndex;
            m_boundsCheckIndex = m_parent.m_boundsCheckIndex;
        }

        // Pre step, operation body, post step, in that order; the post step relies on the
        // processor having been bound and begun.
        preDoUpdate(cache, output);
            
        m_updateOp.render(cache, output);

        postDoUpdate(output);

        return output;
    }
    
    public final void cleanUp(CompilerCache cache, ByteCodeOutputStream output)
    {
        // XXX There doesn't appear to be a good way to ensure that this up is called in all error cases. Could be a problem from a pooling point of view...

        if (m_parent == null) {
            output.load(m_updateProcessorIndex);
            // Skips the end call when the processor was already released by the post step or
            // ensureComplete, so cleanup is a no-op there.
            int jump = output.ifNull();
                
            output.load(m_updateProcessorIndex);
            output.invoke(UpdateHelper.UPDATE_SAFE_END);
            
            output.push(null);
            // Nulling the local makes a repeated cleanup skip the end call.
            output.store(m_updateProcessorIndex);                

            output.land(jump);
        }
    }

    public final int getType()
    {
        // Type code 1 for a transform, 33 otherwise, matching the result local created in setup.
        return (m_isTransform ? 1 : 33);
    }

    public final void push(CompilerCache cache, ByteCodeOutputStream output)
    {
        output.load(m_updateResultIndex);
    }

    public final boolean isSingleton()
    {
        // A non-transform update yields one integer count.
        return !m_isTransform;        
    }

    public final void markAsOptimistic()
    {
        m_isOptimistic = true;
    }
    
    public final void markAsPessimistic()
    {
        m_isOptimistic = false;
    }
    
    public final boolean hasResultBeenPushed()
    {
        return m_hasResultBeenPushed;
    }

    final void markResultHasBeenPushed()
    {
        m_hasResultBeenPushed = true;
    }

    public final boolean isTransform()
    {
        return m_isTransform;
    }

    public final void ensureComplete(CompilerCache cache, ByteCodeOutputStream output) 
    {
        // Runs only while the processor local is still non-null, meaning no post step released it.
        output.load(m_updateProcessorIndex);
        int endJump = output.ifNull();
        // Ends the processor, then computes counter minus failed updates and attaches it to the
        // result. For example, 5 bumps with 2 failures give 3.
        output.load(m_updateCounterIndex);

        // XXX orgy of method invocations for result counting; expand...
        
        output.load(m_updateProcessorIndex);
        output.dup();
        output.invoke(UpdateProcessor.END);
        output.invoke(UpdateProcessor.COUNT_FAILED_UPDATES);
        output.sub(int.class);        
        output.load(m_updateResultIndex);
        output.swap();                
        output.invoke(XMLTypes.ATTACH_INTEGER);
        
        output.push(null);
        // Releases the processor so cleanUp later skips it.
        output.store(m_updateProcessorIndex);

        output.land(endJump);
    }

    public final void bumpResultCount(CompilerCache cache, ByteCodeOutputStream output)
    {
        // Transforms have no counter local, so nothing is incremented for them.
        if (!m_isTransform) {
            output.increment(m_updateCounterIndex, 1);
        }
    }

    public final VarReference getResultCountIndex()
    {
        return m_updateCounterIndex;
    }

    public final void markAsTransform()
    {
        m_isTransform = true;
    }

    public final Update getUpdateParent()
    {
        return m_parent;
    }

    private void preDoUpdate(CompilerCache cache, ByteCodeOutputStream output)
    {
        if (m_isTransform) {
            preDoTransform(cache, output);
        } else {
            preDoPartialUpdate(cache, output);
        }
    }

    private void postDoUpdate(ByteCodeOutputStream output)
    {
        if (m_isTransform) {
            postDoTransform(output);
        } else {
            postDoPartialUpdate(output);
        }
    }

    private void preDoPartialUpdate(CompilerCache cache, ByteCodeOutputStream output)
    {
        if (m_parent == null) {                        
            output.load(m_boundsCheckIndex);
            // A nonzero flag jumps past the bind and begin, so within a loop they run only on the
            // first pass after a reset.
            int boundsCheckDst = output.ifNotEqualToZero();
            
            // we have to re-bind iteratively for dynamic update targets

            if (m_isUpdateTargetDynamic) {
                // A dynamic target can change per pass, so the root rebinds each time the flag is
                // clear. The base reference is pushed twice as both arguments.
                output.load(m_updateProcessorIndex);            
                if (m_baseDataModel != null) {
                    m_baseDataModel.reference(output, cache);
                    m_baseDataModel.reference(output, cache);
                } else {
                    m_updateOp.referenceTargetBase(cache, output);
                    m_updateOp.referenceTargetBase(cache, output);
                }
                
                output.invoke(UpdateProcessor.BIND_TO);
            }
            
            // The last update skips setting the flag and beginning here.
            if (!m_isLastUpdate) {
                output.increment(m_boundsCheckIndex, 1);
                
                output.load(m_updateProcessorIndex);
                output.invoke(UpdateProcessor.BEGIN_UPDATE);
            }
            
            output.land(boundsCheckDst);
        }        
    }

    private void preDoTransform(CompilerCache cache, ByteCodeOutputStream output)
    {
        if (m_parent == null) {         
            output.load(m_boundsCheckIndex);
            // As in the partial-update case, the broker binds and begins only while the flag is
            // clear.
            int boundsCheckDst =  output.ifNotEqualToZero();

            output.increment(m_boundsCheckIndex, 1);
            
            output.load(m_updateProcessorIndex);
            output.dup();
            // The processor local is typed as UpdateProcessor, so it is cast before the
            // broker-specific bind with the output and current depth.
            output.checkCast(getLexicalForm(), TransformationBroker.CLASS);
            
            output.load(XQueryClassInstance.OUTPUT_INDEX);
            cache.pushDepth(output);
            output.invoke(TransformationBroker.BIND);

            output.dup();
            if (m_baseDataModel != null) {
                m_baseDataModel.reference(output, cache);
                m_baseDataModel.reference(output, cache);
            } else {
                m_updateOp.referenceTargetBase(cache, output);
                m_updateOp.referenceTargetBase(cache, output);
            }
            
            // The dup before the bind leaves the broker on the stack as the receiver for
            // BEGIN_UPDATE.
            output.invoke(UpdateProcessor.BIND_TO);
            
            output.invoke(UpdateProcessor.BEGIN_UPDATE);
            
            output.land(boundsCheckDst);                       
        }
    }
    
    private void postDoPartialUpdate(ByteCodeOutputStream output)
    {
        // Only the last update in a chain emits closing code; earlier ones leave the processor
        // open.
        if (m_isLastUpdate) {
            if (m_parent != null) {
                output.load(m_updateProcessorIndex);
                output.invoke(UpdateProcessor.END_UPDATE);

                // Clearing the flag lets the next pass bind and begin again.
                output.push(false);
                output.store(m_boundsCheckIndex);
            }
            
            // only close the update processor when this is not part of a larger update
            
            if (!m_isInComplexUpdate) {
                output.load(m_updateProcessorIndex);
                output.invoke(UpdateProcessor.END);
            }

            // store the count of successful updates into the result; the result is always initialized to an integer
            // object, even if not used
            
            output.load(m_updateCounterIndex);                 // (...; int)
            output.load(m_updateProcessorIndex);        // (...; int; up)
            output.invoke(UpdateProcessor.COUNT_FAILED_UPDATES); // (...; int; int)
            output.sub(int.class);        // (...; int)
            output.load(m_updateResultIndex);     //  (...; int; XMLInteger)
            // The dup keeps one copy of the result object on the stack after the attach, giving
            // the value of the expression.
            output.dupX1();                 // (...; XMLInteger; int; XMLInteger;)
            output.swap();                  // (...; XMLInteger; XMLInteger; int)
            output.invoke(XMLTypes.ATTACH_INTEGER); // (...; XMLInteger)
            
            if (!m_isInComplexUpdate) {
                output.push(null);             // don't leak; if nulled during an error, cleanup will be a no-op
                output.store(m_updateProcessorIndex);
            }
        }
    }

    private void postDoTransform(ByteCodeOutputStream output)
    {
        // Ends the transform's update and clears the flag so the next pass rebinds the broker.
        if (m_isLastUpdate) {               
            output.load(m_updateProcessorIndex);
            output.invoke(UpdateProcessor.END_UPDATE);

            output.push(false);
            output.store(m_boundsCheckIndex);
        }
    }
    
    public final static boolean isQueriableDynamic(int queriableIndex)
    {
        // Asks the query environment of the current static context whether the queriable at this
        // index is dynamic.
        return StaticContext.getInstance().getQueryEnvironment().isQueriableDynamic(queriableIndex);
    }

    protected final void pushUpdateProcessor(ByteCodeOutputStream output)
    {
        // Walks up the parent chain to the root, whose local holds the shared processor.
        if (m_parent == null) {
            output.load(m_updateProcessorIndex);
        } else {
            m_parent.pushUpdateProcessor(output);
        }
    }
}
