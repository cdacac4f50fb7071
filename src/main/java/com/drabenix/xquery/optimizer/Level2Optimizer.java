/*
 * Plans and applies level-2 rewrites of an execution plan. During the logical pass, each
 * restriction step gets a chain of layered Optimization objects: redundancy, set comparison,
 * scheduling, cache pushdown, hash join, pushdown join, pushdown restriction, dynamic restriction
 * and position check. Each step's chain is queued in Level2OptimizerData. postOptimize then drains
 * that queue chain by chain, applying valid entries and recording skipped ones, and defers
 * second-pass entries until all others are done. The shared Level2OptimizerData holds the current
 * context, the scheduling state, one PushdownState per pushdown object, the pushdown group and the
 * registry of prior hash joins. Candidates are registered with a PushdownState at stage 1 (cache
 * and hash work) or stage 2 (queriable pushdown), and later checks read back what earlier stages
 * completed.
 */
package com.drabenix.xquery.optimizer;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.collation.CodepointCollation;
import com.drabenix.xquery.collation.Collation;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.io.pushdown.BinaryFieldSet;
import com.drabenix.xquery.io.pushdown.FieldSet;
import com.drabenix.xquery.join.JoinCompatible;
import com.drabenix.xquery.operator.Equals;
import com.drabenix.xquery.optimizer.pushdown.CacheRestriction;
import com.drabenix.xquery.optimizer.pushdown.HashJoinOptimization;
import com.drabenix.xquery.optimizer.pushdown.PushJoinOptimization;
import com.drabenix.xquery.optimizer.pushdown.PushdownGroup;
import com.drabenix.xquery.optimizer.pushdown.PushdownRestriction;
import com.drabenix.xquery.optimizer.pushdown.PushdownState;
import com.drabenix.xquery.optimizer.pushdown.RestrictionInfo;
import com.drabenix.xquery.optimizer.pushdown.ShallowHashJoinOptimization;
import com.drabenix.xquery.optimizer.scheduling.SchedulingOptimization;
import com.drabenix.xquery.optimizer.scheduling.SchedulingState;
import com.drabenix.xquery.optimizer.simplification.PositionCheckOptimization;
import com.drabenix.xquery.optimizer.simplification.RedundancyOptimization;
import com.drabenix.xquery.optimizer.simplification.SetCompareOptimization;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.logical.Assignment;
import com.drabenix.xquery.plan.logical.Logical;
import com.drabenix.xquery.plan.logical.LogicalStep;
import com.drabenix.xquery.plan.logical.Order;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Compare;
import com.drabenix.xquery.plan.physical.ConstantProvider;
import com.drabenix.xquery.plan.physical.Exists;
import com.drabenix.xquery.plan.physical.External;
import com.drabenix.xquery.plan.physical.GeneralCompare;
import com.drabenix.xquery.plan.physical.Indirect;
import com.drabenix.xquery.plan.physical.Last;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.Source;
import com.drabenix.xquery.plan.physical.cache.CacheProvider;
import com.drabenix.xquery.plan.physical.cache.CacheReference;
import com.drabenix.xquery.plan.physical.cache.Cached;
import com.drabenix.xquery.plan.physical.functions.Property;
import com.drabenix.xquery.plan.physical.join.CacheJoin;
import com.drabenix.xquery.plan.physical.verify.CheckAtomic;

import java.util.ArrayList;
import java.util.List;

/**
 * Optimizer for level 2 and the base for higher levels. It adds restriction-specific planning to
 * the logical pass of Level1Optimizer and applies the queued optimizations before the superclass
 * post-pass runs.
 */
public class Level2Optimizer extends Level1Optimizer{
    /**
     * Package-private constructor that fixes the optimizer level at 2 through the superclass
     * constructor; getOptimizerLevel() later passes this level on to step and operator optimize
     * calls.
     */
    Level2Optimizer(){
        super(2);
    }

    /**
     * Lets subclasses reuse this whole pipeline under their own level number, which is what
     * getOptimizerLevel() then reports to the step and operator optimize calls.
     */
    protected Level2Optimizer(int optimizerLevel){
        super(optimizerLevel);
    }

    /**
     * Plans optimizations for one logical step without changing the plan. Restrictions and
     * orderings first get a specialised chain, which step.optimize may extend. Any resulting chain
     * is queued in the optimizer data and applied later by postOptimize, so the step itself is
     * returned unchanged.
     */
    protected PlanStep logical(LogicalStep step,
                               OptimizationRecord optimizationRecord,
                               ExecutionPlan executionPlan, 
			       OptimizerData data)
        throws TLException{
        
        //handle restriction and order-by statements specially.
        int stepType = step.getStepType();
        // Stays null for step types other than RESTRICT and ORDER, so step.optimize then starts
        // without an existing chain.
        Optimization optimization = null;
        // The cast holds because newOptimizerData below always creates a Level2OptimizerData; a
        // subclass overriding that factory must keep returning this type or a subtype.
        Level2OptimizerData opsm = (Level2OptimizerData)data;

        // A null existing optimization is passed, so the restriction chain is built from scratch
        // for every restriction step.
        if(stepType == Logical.RESTRICT){
            optimization = optimizeRestriction((Restrict)step, executionPlan, data, null);
        }else if(stepType == Logical.ORDER){
            // At this level optimizeOrdering returns what it receives, so with null passed in, an
            // order step reaches step.optimize with no chain.
            optimization = optimizeOrdering((Order)step, executionPlan, data, null);
        }

        //handle regular optimization
        optimization = step.optimize(getOptimizerLevel(), executionPlan, data, optimization);
        // Only non-null chains are queued, so a step with nothing to offer adds no entry for
        // postOptimize to walk.
        if(optimization != null){
            opsm.add(optimization);
        }

        // The same step object goes back to the caller; all rewriting happens later when
        // postOptimize applies the queued optimizations.
        return step;
    }

    /**
     * Applies every queued optimization in two passes, then runs the superclass post-pass. Each
     * queue entry is the head of a chain linked through nextLayered(). A reference node returned
     * by one optimize call is handed to the next call in the same chain and cleared between
     * chains. Entries flagged as second pass are collected on the way and applied only after all
     * first-pass entries.
     */
    protected ExecutionPlan postOptimize(QueryRuntime runtime,
                                         OptimizationRecord optimizationRecord,
                                         ExecutionPlan executionPlan,
					 OptimizerData data)
        throws TLException{
        
        // When assertions are disabled, a wrong data type still fails, but with a
        // ClassCastException at the cast below instead of this message.
        assert (data instanceof Level2OptimizerData):
                    "Level2Optimizer::postOptimize(): optimizerData is not valid.";
        
        // This is the same queue that logical() filled through add(), read back here in order
        // through nextOptimization().
        Level2OptimizerData opsm = (Level2OptimizerData)data;

        //apply the optimizations.
        LogicalStep referenceNode = null;
        // First chain head; a null here means no step produced any optimization, so only the
        // superclass post-pass runs.
        Optimization opt = opsm.nextOptimization();
        // Holds each deferred entry in the second loop.
        Optimization current = null;

        // Created lazily on the first second-pass entry; it stays null when nothing is deferred,
        // which skips the second loop entirely.
        List priorities = null;
        // Walks each chain link by link. When a chain runs out, the next queue entry starts a new
        // chain. The loop ends only when both the chain and the queue are exhausted.
        while(opt != null){
            //separate the priority-positions
            if(opt.isSecondPass()){
                if(priorities == null){
                    priorities = new ArrayList();
                }
                // Deferred entries keep the order in which they were met across all chains, and
                // they are neither applied nor recorded in this loop.
                priorities.add(opt);
            }else{
            
                // Only valid entries touch the plan. Both branches record the entry, with the flag
                // passed to record() false when it was applied and true when it was skipped.
                if(opt.isValid()){
                    // Each optimize call receives the node returned by the previous call in this
                    // chain. For a chain A1 -> A2, A1 gets null and returns r1, then A2 gets r1.
                    referenceNode = opt.optimize(executionPlan, referenceNode);
                    opt.record(optimizationRecord, false);
                }else{
                    // Invalid entries are still recorded so the optimization record lists them,
                    // but the plan and the reference node stay as they were.
                    opt.record(optimizationRecord, true);
                }
            }
            
            //proceed
            opt = opt.nextLayered();

            //layer change; refresh referenceNode
            if(opt == null){
                // A new chain must not see the node left by the previous chain. In the example
                // above, a following chain B1 starts again from null.
                referenceNode = null;
                // Pulls the next chain head; null ends the loop, and by then referenceNode has
                // just been cleared.
                opt = opsm.nextOptimization();
            }
        }

        //perform priority-optimizations if any
        if(priorities != null){
            // Runs the deferred entries in the order collected. referenceNode starts as null here
            // because the first loop always clears it before ending. It is then threaded through
            // all deferred entries without any reset, even when they came from different chains.
            for(int i=0, len=priorities.size(); i < len; i++){
                 current = (Optimization)priorities.get(i);            
                 // Same apply-or-record rule as in the first loop, with the flag passed to
                 // record() false when applied and true when skipped.
                 if(current.isValid()){
                    referenceNode = current.optimize(executionPlan, referenceNode);
                    current.record(optimizationRecord, false);
                }else{
                    current.record(optimizationRecord, true);
                }
            }            
        }

        // The superclass post-pass runs last, so it sees the plan after every level-2 rewrite has
        // been applied.
        return super.postOptimize(runtime, optimizationRecord, executionPlan, data);
    }

    /**
     * Factory for the per-run data. The casts in logical, postOptimize and optimizeRestriction
     * depend on it returning a Level2OptimizerData.
     */
    protected OptimizerData newOptimizerData(QueryRuntime runtime,
	                OptimizationRecord optimizationRecord,
		        ExecutionPlan executionPlan)
	throws TLException{
        // The runtime, plan and record are handed to the data object, which later returns the
        // record through getOptimizationRecord() to the pushdown checks.
        return new Level2OptimizerData(runtime, executionPlan, optimizationRecord);
    }

    /**
     * Determines if scheduling optimization should occur for a particular
     * restriction.
     * <p>
     * This method checks the advisability of scheduling a given predicate
     * restriction, and if appropriate, layers a sceduling optimization on
     * top of the current optimization.
     * </p>
     * @param schedulingState
     * @param restriction
     * @param optimization 
     * @return an Optimization
     */
    private static Optimization checkPredicateSchedule(SchedulingState schedulingState, 
                                                       Restrict restriction,
                                                       Optimization optimization){
        // Both arguments are dereferenced unconditionally below, so callers must pass non-null
        // values.
        assert(schedulingState != null);
        assert(restriction != null);

        // The profile supplies the proper context and the scheduling flags that decide which
        // branch runs.
        RestrictionProfile profile = restriction.getProfile();        
        // Without a proper context nothing is scheduled and the incoming optimization is returned
        // unchanged.
        Provider context = profile.getProperContext();
                
        if(context != null){
            //get the actual context.
            Provider contextStep = Level2Optimizer.getActual(restriction.getContextStep());
            // The restriction is associated with its unwrapped context step even when no
            // scheduling optimization is created. This keeps the scheduling state aware of every
            // restriction under that context.
            schedulingState.associate(contextStep, restriction);
                
            // Scheduling is attempted only for a restriction whose profile reports it as
            // improperly scheduled and whose group has not been marked position relevant.
            // optimizePositionCheck sets that mark, so a position test earlier in the group blocks
            // scheduling here.
            if(profile.isImproperlyScheduled() && !restriction.getGroup().isPositionRelevant()){
                SchedulingOptimization schedOpt = new SchedulingOptimization(schedulingState, context,
                                                                                 restriction, contextStep);
                // For a context with disposition 'e', the scheduling optimization is
                // pre-calculated immediately instead of waiting for an implied pre-calculation.
                if(context.getDisposition() == 'e'){
                    schedOpt.preCalculate();
                }

                //add the scheduling optimization to the state.
                schedulingState.add(schedOpt);

                //set if with or without optimization.
                optimization = ((optimization != null)? schedOpt.layerOver(optimization): schedOpt);
            }else{
                //check if we should check implications for pre-calculation!
                if(restriction.getOrGroup() > 0){
                    // In the other branch, a restriction inside an or-group (getOrGroup() > 0)
                    // triggers implied pre-calculations, but only when scheduling optimizations
                    // are already held in the state.
                    if(schedulingState.containsSchedulingOptimizations()){
                            //implied precalculation.
                            schedulingState.implyPreCalculations();
                    }
                }
            }            
        }
        // Either the incoming optimization or the scheduling optimization layered over it; when
        // nothing was layered, the new one stands alone.
        return optimization;
    }


    /**
     * implements a test for various pushdown opportunities.
     * @param optimizerData
     * @param pushdownState
     * @param restriction
     * @param optimization 
     * @return an Optimization Object
     */
   protected Optimization checkPushdownCandidacy(Level2OptimizerData optimizerData,
                                                         PushdownState pushdownState,
                                                         Restrict restriction,
                                                         Optimization optimization)
                 throws TLException{
        // Both are dereferenced below without null checks, so optimizeRestriction must supply a
        // pushdown state here.
        assert(pushdownState != null);
        assert(restriction != null);

        // The gate that follows admits the restriction when stage-2 pushdown has already
        // completed, or when it is outside any or-group and has no position test. Otherwise the
        // incoming optimization comes back unchanged.
        RestrictionProfile profile = restriction.getProfile();        
            //check to see we have at least met the pre-requisites for
            //pushdown to occur.
            if((pushdownState.wasPushDownComplete(2)) ||
               ((restriction.getOrGroup() == 0) && !profile.containsPositionTest())){

                //check to see the restriction has a context object (required for all kinds of
                //pushdown choices).        
                Provider pushdownObject = profile.getProperContext();
                // Passed into each RestrictionInfo so that validation can report to the same
                // record.
                OptimizationRecord optimizationRecord = optimizerData.getOptimizationRecord();

                //check that the restriction is primary.
                if(restriction.isPrimary() && 
                   (pushdownObject != null) && pushdownObject.isRefinable() && 
                   !restriction.getGroup().isPositionRelevant()){
                    
                    //prepare for predicate optimization.
                    StaticContext sctxt = StaticContext.getInstance();
                    
                    // The profile must be non-empty, since its last character decides which family
                    // of restriction is tried.
                    CharArrayReference profileString = profile.getProfile();
                    // type, query and installationIndex act as a set. Registration at the end
                    // happens only if all three were assigned, with -1 marking an index that was
                    // never found.
                    QName type = null;//is a restriction type.
                    QName query = null;//is a query type.
                    int installationIndex = -1;        
                    // Stays null when no branch matches; the registration guard then fails because
                    // type and query also stay null.
                    PushdownRestriction optimizedRestriction = null;
                    // Passed to the feature-support check as validation input. Its class depends
                    // on the branch: a RestrictionInfo for comparisons, or the PushdownRestriction
                    // itself for the existence and empty tests.
                    Object validationInfo = null;
                    // The last character selects the branch: '?' for comparisons, and "Cs&" or
                    // "Cs|" for existence and empty tests.
                    char lastToken = profileString.charAt(profileString.length()-1);
                        
                    if(lastToken == '?'){//determine what to pushdown.
                        // +X < Y relationship.    
                        Compare comparePredicate = (Compare)restriction.extract(false, '?');
                    
                        // The comparison operator gets first chance to optimize this restriction.
                        // When it returns an optimization, no pushdown restriction is built here.
                        Optimization operatorOptimization = comparePredicate.getOperator().optimize(optimizerData,
                                                                              restriction,
                                                                              getOptimizerLevel());
                    
                        //check if the operation has been optimized.
                        if(operatorOptimization != null){
                            // The operator optimization is placed over the existing chain, or
                            // stands alone when there was none.
                            optimization = ((optimization == null)?
                                                operatorOptimization: operatorOptimization.layerOver(optimization));
                        //otherwise, continue with pushdown.
                        }else{
		           // Profile "CsCs?" without a join is treated as a binary restriction between two
		           // sequences. In this method, extract(true, ...) is used for the left-named
		           // operand and extract(false, ...) for the right.
		           if(!profile.isJoinRestriction() && profileString.equals("CsCs?")){//binary restriction
		                //extract sequences
		                Provider sequenceLeft = (Provider)restriction.extract(true, 's');
		                Provider sequenceRight = (Provider)restriction.extract(false, 's');
		                assert(sequenceLeft != null):"Level2Optimizer::checkPushdownCandidacy(): sequenceLeft is null.";
		                assert(sequenceRight != null):"Level2Optimizer::checkPushdownCandidacy(): sequenceRight is null.";
		                    
		                // The left sequence's queriable index becomes the installation index; the
		                // right must match it for the binary branch to proceed.
		                installationIndex = sequenceLeft.getQueriableIndex();
		                    
		                //ensure that the sequences come from the same Queriable (binary restriction condition)
		                if(installationIndex == sequenceRight.getQueriableIndex()){
		                    // Reached only when both sequences share one queriable index. For
		                    // example, indexes 2 and 2 proceed, while 2 and 3 leave type null, so
		                    // nothing is registered.
		                    type = XQueryFeatures.BINARY_RESTRICTION;
		                    query = comparePredicate.getFeature();
		                    optimizedRestriction = new PushdownRestriction(restriction, 
		                                                                   (Refinable)pushdownObject,
		                                                                   sequenceLeft, 
		                                                                   sequenceRight, 
		                                                                   comparePredicate);
		                    // The assertions run after the restriction object is built, so with
		                    // assertions off a non-refinable sequence is caught only by later
		                    // casts.
		                    assert(sequenceLeft.isRefinable()):"Level2Optimizer::checkPushdownCandidacy(): left sequence is not refinable.";
		                    assert(sequenceRight.isRefinable()):"Level2Optimizer::checkPushdownCandidacy(): right sequence is not refinable.";
		                    
		                    // The validation info carries both sequences and the new restriction
		                    // so that the queriable's feature check can inspect the exact
		                    // operands.
		                    validationInfo = new RestrictionInfo(optimizationRecord,
		                                                         profile,
		                                                         comparePredicate,
		                                                         sequenceLeft,
		                                                         sequenceRight,
		                                                         optimizedRestriction);
		                }
                           }else if((profileString.equals("Csc?")) || (profileString.equals("cCs?")) ||
                                    (profileString.equals("sc?")) || (profileString.equals("cs?")) ){//simple restriction with constant value
                                // The target is the provider under a Property for property
                                // predicates, or the sequence operand otherwise.
                                Provider sequenceTarget;
				if(restriction.isPropertyPredicate()){
                                    sequenceTarget = ((Property)restriction.extract(false, 'P')).getProvider();
				}else{
				    sequenceTarget = (Provider)restriction.extract(false, 's');
				}
                                //get the constant provider
                                //sometimes, the value provider is indirect.
                                Provider value = (Provider)restriction.extract(true, 'c');
                                // A refinable value is taken to be an Indirect that wraps the
                                // constant, so it is unwrapped once; any other value is cast
                                // straight to ConstantProvider.
                                ConstantProvider constantProvider;
                                if(value.isRefinable()){
                                    constantProvider = (ConstantProvider)((Indirect)value).getProvider();
                                }else{
                                    constantProvider = (ConstantProvider)value;
                                }
                                assert(sequenceTarget != null):"Level2Optimizer::checkPushdownCandidacy(): sequence is null.";
                                assert(constantProvider != null):"Level2Optimizer::checkPushdownCandidacy(): constant is null.";
                    
                                //determine if the constant was the left token
                                boolean leftIsTarget = ((profileString.equals("cCs?")) ||
                                                        (profileString.equals("cs?")));
                                // When the sequence is on the right, pushing down is only allowed
                                // for reversible comparisons; otherwise this branch leaves type
                                // null and nothing is registered.
                                if(leftIsTarget && !comparePredicate.isReversible()){
                                    //skip optimization.
                                }else{
                                    // A plain sequence becomes a simple restriction installed at
                                    // the sequence's own queriable index.
                                    if(!restriction.isPropertyPredicate()){
                                        assert(sequenceTarget != null):
                                              "Level2Optimizer::checkPushdownCandidacy(): sequence is null.";
                                        assert(sequenceTarget.isRefinable()):
                                               "Level2Optimizer::checkPushdownCandidacy(): sequence is not refinable.";
                                        
                                        type = XQueryFeatures.SIMPLE_RESTRICTION;
                                        query = comparePredicate.getFeature();
                                        installationIndex = sequenceTarget.getQueriableIndex();
                                        optimizedRestriction = new PushdownRestriction(restriction, 
                                                                                       (Refinable)pushdownObject, 
                                                                                       sequenceTarget, 
                                                                                       constantProvider, 
                                                                                       comparePredicate, 
                                                                                       leftIsTarget);
                                        validationInfo = new RestrictionInfo(optimizationRecord,
                                                                             profile,
                                                                             comparePredicate,
                                                                             sequenceTarget,
                                                                             constantProvider,
                                                                             optimizedRestriction);

                                    }else{
                                        // For property predicates, the Property step itself is the
                                        // restricted target, and it is extracted again here.
                                        Property property = (Property)restriction.extract(false, 'P');
                                        assert(property != null):"Level2Optimizer::checkPushdownCandidacy(): sequence is null.";
                                        
                                        // Property restrictions are installed at the context
                                        // step's queriable index rather than at the target's own
                                        // index.
                                        type = XQueryFeatures.PROPERTY_RESTRICTION;
                                        query = comparePredicate.getFeature();
                                        //installation index represents the index where the target
                                        //resides.
                                        installationIndex = restriction.getContextStep().getQueriableIndex();                                        
                                        optimizedRestriction = new PushdownRestriction(restriction, 
                                                                                       (Refinable)pushdownObject, 
                                                                                       property, 
                                                                                       constantProvider, 
                                                                                       comparePredicate, 
                                                                                       leftIsTarget);
                                        // The Property object takes the place of the sequence in
                                        // the validation info, so the queriable validates against
                                        // the property operand.
                                        validationInfo = new RestrictionInfo(optimizationRecord,
                                                                             profile,
                                                                             comparePredicate,
                                                                             property,
                                                                             constantProvider,
                                                                             optimizedRestriction);
                                    }
                                }
                           }else if((profileString.equals("Cse?")) || (profileString.equals("Cce?"))){
                            //get the target
                            Provider sequence = (Provider)restriction.extract(false, 's');
                            // Profiles "Cse?" and "Cce?" compare a sequence against an external
                            // operand, built as a simple restriction.
                            External external = (External)restriction.extract(true, 'e');
                            assert(sequence != null);
                            assert(external != null);
                            // "Cce?" is the swapped case; like the constant case, it is pushed
                            // only when the comparison is reversible.
                            boolean external2Left = profileString.equals("Cce?");

                            if(!external2Left || comparePredicate.isReversible()){
                                type = XQueryFeatures.SIMPLE_RESTRICTION;
                                query = comparePredicate.getFeature();
                                // The sequence's queriable index is where the restriction is
                                // installed, whichever side the external operand is on.
                                installationIndex = sequence.getQueriableIndex();
                                optimizedRestriction = new PushdownRestriction(restriction, 
                                                                               (Refinable)pushdownObject, 
                                                                               sequence, 
                                                                               external, 
                                                                               comparePredicate, 
                                                                               external2Left);
                                validationInfo = new RestrictionInfo(optimizationRecord,
                                                                     profile,
                                                                     comparePredicate,
                                                                     sequence,
                                                                     external,
                                                                     optimizedRestriction);
                            }
                        
                        }else{//try the default case.
                            
                            // Default case: the operand roles are read from the comparison's two
                            // sides by their disposition characters, instead of from the profile
                            // string.
                            Provider lhs = comparePredicate.getLeftHandSide();
                            Provider rhs = comparePredicate.getRightHandSide();
                            //provider disposition.
                            if((lhs != null) && (rhs != null)){
                                char lhsDisposition = lhs.getDisposition();
                                char rhsDisposition = rhs.getDisposition();

                                //discover the proper functionality supported by the
                                //contained queriable.
                                if(lhsDisposition == 's'){//use the lefthandSide as a restriction object.
                                    if(rhsDisposition == 'c'){//restriction (left, con)
                                        query = comparePredicate.getFeature();
                                        type = XQueryFeatures.SIMPLE_RESTRICTION;
                                        installationIndex = lhs.getQueriableIndex();
                                        // The right side is cast to ConstantProvider only after
                                        // its disposition has been checked as 'c'.
                                        optimizedRestriction = new PushdownRestriction(restriction, 
                                                                                       (Refinable)pushdownObject, 
                                                                                       lhs, 
                                                                                       (ConstantProvider)rhs, 
                                                                                       comparePredicate, 
                                                                                       false);
                                        validationInfo = new RestrictionInfo(optimizationRecord,
                                                                             profile,
                                                                             comparePredicate,
                                                                             lhs,
                                                                             rhs,
                                                                             optimizedRestriction);
                                    }else if(rhsDisposition == 'e'){//restriction(left, ext)
                                        query = comparePredicate.getFeature();
                                        type = XQueryFeatures.SIMPLE_RESTRICTION;
                                        installationIndex = lhs.getQueriableIndex();
                                        // Same shape as the constant case, with the right operand
                                        // cast to External after its disposition is checked as
                                        // 'e'.
                                        optimizedRestriction = new PushdownRestriction(restriction, 
                                                                                       (Refinable)pushdownObject, 
                                                                                       lhs, 
                                                                                       (External)rhs, 
                                                                                       comparePredicate, 
                                                                                       false);
                                        validationInfo = new RestrictionInfo(optimizationRecord,
                                                                             profile,
                                                                             comparePredicate,
                                                                             lhs,
                                                                             rhs,
                                                                             optimizedRestriction);
                                    }
                                }else if(rhsDisposition == 's'){//use the rightHandSide as a restriction object.
                                    // A sequence on the right is used only if the comparison can
                                    // be reversed; the flag true marks the swap.
                                    if(comparePredicate.isReversible()){
                                        if(lhsDisposition == 'c'){//restriction (right, const)
                                            query = comparePredicate.getFeature();
                                            type = XQueryFeatures.SIMPLE_RESTRICTION;
                                            installationIndex = rhs.getQueriableIndex();
                                            // The constant is the left operand here, and the flag
                                            // true tells PushdownRestriction that the operands are
                                            // reversed.
                                            optimizedRestriction = new PushdownRestriction(restriction, 
                                                                                           (Refinable)pushdownObject, 
                                                                                           rhs, 
                                                                                           (ConstantProvider)lhs, 
                                                                                           comparePredicate, 
                                                                                           true);
                                            // The validation info lists the sequence first (rhs,
                                            // then lhs), matching the order used when the sequence
                                            // is on the left.
                                            validationInfo = new RestrictionInfo(optimizationRecord,
                                                                                 profile,
                                                                                 comparePredicate,
                                                                                 rhs,
                                                                                 lhs,
                                                                                 optimizedRestriction);
                                        }else if(lhsDisposition == 'e'){//restriction(right, ext)
                                            query = comparePredicate.getFeature();
                                            type = XQueryFeatures.SIMPLE_RESTRICTION;
                                            installationIndex = rhs.getQueriableIndex();
                                            // Mirror of the right-hand constant case, with the
                                            // left operand cast to External after its disposition
                                            // is checked as 'e'.
                                            optimizedRestriction = new PushdownRestriction(restriction, 
                                                                                           (Refinable)pushdownObject, 
                                                                                           rhs, 
                                                                                           (External)lhs, 
                                                                                           comparePredicate, 
                                                                                           true);
                                            validationInfo = new RestrictionInfo(optimizationRecord,
                                                                                 profile,
                                                                                 comparePredicate,
                                                                                 rhs,
                                                                                 lhs,
                                                                                 optimizedRestriction);
                                        }
                                    }
                                }
                                
                                //mark for partial pushdown.
                                if(optimizedRestriction != null){
                                    // Only restrictions built in this default branch are marked
                                    // for partial pushdown; the profile-matched branches above
                                    // never make this call.
                                    optimizedRestriction.markForPartialPushdown();
                                }
                                
                            }//end null check                                
                        }//operator optimization
                        }
                                        
                    }else if (profileString.equals("Cs&")){//existence restriction
                        // For the "Cs&" existence test, query and type are the same feature name,
                        // and the restriction object itself serves as the validation info.
                        Provider sequence = (Provider)restriction.extract(true, 's');
                        Exists existence = (Exists)restriction.extract(false, '&');
                        query = XQueryFeatures.EXISTS_RESTRICTION;
                        type = XQueryFeatures.EXISTS_RESTRICTION;
                        optimizedRestriction = new PushdownRestriction(restriction, 
                                                                       (Refinable)pushdownObject,
                                                                       sequence,
                                                                       existence);
                        // The sequence's queriable index is where the existence restriction is
                        // installed.
                        installationIndex = sequence.getQueriableIndex();
                        assert(sequence.isRefinable()):"Level2Optimizer::checkPushdownCandidacy(): sequence is not refinable.";
                        // The sequence's included fields are read as a field set, and the
                        // context's included fields are attached to it when the proper context is
                        // refinable.
                        FieldSet fieldSet = ((Refinable)sequence).getIncluded().asFieldSet();
                        Provider ctxt = profile.getProperContext();
                        if((ctxt != null) && ctxt.isRefinable()){
                            fieldSet.setContext(((Refinable)ctxt).getIncluded().asFieldSet()); 
                        }
                        validationInfo = optimizedRestriction;
                    }else if (profileString.equals("Cs|")){//empty sequence test
                        // The "Cs|" empty test has the same shape as the existence test but
                        // attaches no field-set context.
                        Provider sequence = (Provider)restriction.extract(true, 's');
                        Exists existence = (Exists)restriction.extract(false, '|');
                        query = XQueryFeatures.EMPTY_RESTRICTION;
                        type = XQueryFeatures.EMPTY_RESTRICTION;
                        optimizedRestriction = new PushdownRestriction(restriction, 
                                                                       (Refinable)pushdownObject,
                                                                       sequence,
                                                                       existence);
                        // The sequence's queriable index is where the empty-sequence restriction
                        // is installed.
                        installationIndex = sequence.getQueriableIndex();
                        assert(sequence.isRefinable()):"Level2Optimizer::checkPushdownCandidacy(): sequence is not refinable.";
                        validationInfo = optimizedRestriction;
                    }
                
                    //register this restriction as being converted to a cartridge installation
                    if((type != null) && (query != null) && (installationIndex >= 0)){
                        //access the queriable.
                        Queriable queriable = sctxt.getQueriable(installationIndex);                    
                        //add the restriction to the pushdownState.
                        if(
                           (XQueryFeatureSupport.isFullySupported(queriable, type, query, validationInfo)) && 
                           (checkCollationSupport(queriable, type, query))
                        ){
                           //add the optimization to the pushdown state.            
                           pushdownState.addPushdownCandidate(optimizedRestriction, 2);
                           //map the index to the restriction
                           PushdownGroup pushdownGroup = optimizerData.getPushdownGroup();
                           // Reached only when the queriable fully supports the feature and
                           // collation support also passes. The candidate has been added to the
                           // pushdown state at stage 2, and here the installation index is mapped
                           // to the group's plan index before the restriction is layered over the
                           // chain.
                           pushdownGroup.map(installationIndex, restriction.getGroup().getPlanIndex());
                        
                            //layer the restriction over the existing optimization.
                            optimization = ((optimization != null)?
                                                optimizedRestriction.layerOver(optimization):
                                                optimizedRestriction);
                        }
                    }
                }
            }
            
            // Returns the incoming chain, the operator optimization over it, or the pushdown
            // restriction over it.
            return optimization;
    }

    /**
     * Tries to turn a non-join restriction into a restriction applied to a cached provider. It
     * returns the incoming optimization when any condition fails and never touches the pushdown
     * state itself; optimizeRestriction registers the result at stage 1.
     */
    private static Optimization checkCachePushdownCandidacy(PushdownState pushdownState,
                                                            Restrict restriction,
                                                            Optimization optimization){
        RestrictionProfile profile = restriction.getProfile();
        
        // Defaults to the incoming chain, so every failed condition falls through to an unchanged
        // result.
        Optimization returnedOpt = optimization;
        Provider pushdownObject = profile.getProperContext();
        // An or-group value of 0 marks a restriction outside any or-group, which relaxes two of
        // the conditions below.
        int orGroup = restriction.getOrGroup();

        //only optimize positions if it is safe to reassociate them.
        if(!profile.containsPositionTest() && ((pushdownState.wasPushDownComplete(1)) || 
	   ((orGroup == 0) && !profile.containsPositionTest())) &&
           !restriction.getGroup().isPositionRelevant() && 
           ((orGroup == 0) || !pushdownState.usesHash()) &&
           (pushdownObject != null) && pushdownObject.isCached()){

            // Reached only when there is no position test, and either stage-1 pushdown has
            // completed or the restriction is outside an or-group. In addition, the group must not
            // be position relevant, a restriction inside an or-group needs a state that does not
            // use hashing, and the proper context must be cached. The cast relies on isCached()
            // being true.
            Cached possibleCache = (Cached)pushdownObject;
            
            CacheRestriction cacheRestriction = null;
            
            // The cache must not come from a let clause, the restriction must not ask to avoid
            // pushdown or be nested, and every step in the profile must precede the cache's
            // originator.
            if(!possibleCache.isLet()   && 
	       !restriction.shouldAvoidPushdown()  &&
	       !profile.isNestedRestriction() && 
	       profile.allStepsPrecede(possibleCache.getOriginator())){
                
		cacheRestriction = new CacheRestriction(possibleCache, restriction);

            }

            //create the cached restriction.
            if(cacheRestriction != null){
                // The cache restriction is placed over the incoming chain, or stands alone when
                // there was none.
                returnedOpt = ((optimization != null)? 
                               cacheRestriction.layerOver(optimization): cacheRestriction);
            }
        }

        return returnedOpt;
    }

    /**
     * Looks for an equality join between two sequences in which at least one source is cached, and
     * builds a hash-join optimization for it. It registers the result with the pushdown state at
     * stage 1.
     */
    private Optimization checkHashJoinCandidacy(OptimizerData data, 
                                                PushdownState pushdownState,
                                                Restrict restriction,
                                                Optimization optimization){
        assert(data != null);
        assert(pushdownState != null);
        assert(restriction != null);
        
        // Defaults to the incoming optimization so that any failed condition returns it unchanged.
        Optimization returnedOpt = optimization;
        RestrictionProfile profile = restriction.getProfile();
        int orGroup = restriction.getOrGroup();
        // Only a restriction outside any or-group, with no position test, that is primary, whose
        // proper context is refinable, whose group is not position relevant and is alone, passes
        // the gate below.
        Provider pushdownObject = profile.getProperContext();

        //only optimize positions if it is safe to reassociate them.
        if(
           (orGroup == 0) && !profile.containsPositionTest() && restriction.isPrimary() &&
           (pushdownObject != null) && pushdownObject.isRefinable() &&
           !restriction.getGroup().isPositionRelevant() && 
           restriction.getGroup().isAlone()
        ){
            
            // Requires a '?' comparison that the profile reports as a join without nested
            // restrictions.
            CharArrayReference profileString = profile.getProfile();
            char lastToken = profileString.charAt(profileString.length()-1);
            
            if((lastToken == '?') && profile.isJoinRestriction() && !profile.hasNestedRestrictions()){

                // The comparison is extracted one scope level below the restriction, and both
                // operands are unwrapped to their actual providers.
                Compare compare = (Compare)restriction.extract(false, '?', restriction.getScope() + 1);
                Provider sequenceLeft = Level2Optimizer.getActual(compare.getLeftHandSide());
                Provider sequenceRight = Level2Optimizer.getActual(compare.getRightHandSide());                    
                // Equality is checked by identity against the singleton Equals operator, so no
                // other operator builds a hash join.
                if(compare.getOperator() == Equals.getInstance()){
                
                    assert(sequenceLeft != null):"Level2Optimizer::checkHashJoinCandidacy(): sequenceLeft is null.";
                    assert(sequenceRight != null):"Level2Optimizer::checkHashJoinCandidacy(): sequenceRight is null.";
                    
                    //check to see if the profile indicates that the restriction contains a join.
                    List joinTargets = profile.getSources();
                
                    // Exactly two sources are required; any other count leaves the result
                    // unchanged.
                    if(joinTargets.size() == 2){
                        // These two are used only for the cached check; both variables are
                        // reassigned below from the comparison operands.
                        Provider sourceLeft = (Provider)joinTargets.get(0);
                        Provider sourceRight = (Provider)joinTargets.get(1);
                    
                        //perform the hash-join restriction.
                        if(sourceLeft.isCached() || sourceRight.isCached()){

                            //ensure +limitations on the behavior.
                        
                            //(1) neither target may be multi-sourced.
                            //(2) the later of the two origins becomes the hash origin.
                            Source sourceLeftX = sequenceLeft.getOrigin();
                            // Hash origin rule: a multi-sourced operand gives no hash origin.
                            // Otherwise the later of the two origins wins; for example, if the
                            // left origin L precedes the right origin R, then originX is R.
                            Source sourceRightX = sequenceRight.getOrigin();
                            Source originX;
                            //(1)
                            if((sourceLeftX == Source.MULTI_SOURCED) ||
                               (sourceRightX == Source.MULTI_SOURCED)){
                                originX = null;
                            }else{
                                //(2)
                                if(((Provider)sourceLeftX).getActual().precedes(((Provider)sourceRightX).getActual())){
                                    originX = sourceRightX;
                                }else{
                                    originX = sourceLeftX;
                                }
                            }

                            // The operand whose origin is the hash origin, or a multi-sourced left
                            // operand, becomes sourceLeft. Continuing the example, L is not R, so
                            // sourceLeft is the right-hand sequence and sourceRight the left-hand
                            // one.
                            sourceLeft = ((sourceLeftX == originX) || (sourceLeftX == Source.MULTI_SOURCED))?
                                                        sequenceLeft: 
                                                        sequenceRight;
                            
                            sourceRight = (sourceLeft == sequenceLeft)? 
                                                        sequenceRight:
                                                        sequenceLeft;
                            // The cache feeding the chosen side, or null when that side neither is
                            // cached nor has a single cached origin.
                            CacheProvider source = Level2Optimizer.getCacheOrigin(sourceLeft);
                            
                            //(3) if a source is cached, it must cached by a non-let clause.
                            if(!((source == null) || source.isLet() || source.willShadow()) &&
                               pushdownObject.getOrigin() == originX){
                                // Built only when that cache exists, is not a let cache, will not
                                // shadow, and the proper context's origin is exactly the hash
                                // origin. The result is also added to the pushdown state as a
                                // stage-1 candidate.
                                returnedOpt = getHashJoinOptimization(data, 
				                                      pushdownState, 
								      source,
								      originX,
								      sourceLeft,
								      restriction,
								      sourceRight,
								      compare);
                                pushdownState.addPushdownCandidate(returnedOpt, 1);                                                                
                            }
                        }
                    }
                }                    
            }
        }
        
        return returnedOpt;
    }


    /**
     * Builds a hash-join optimization, preferring the shallow variant, then links it with an
     * earlier equivalent hash and marks it globally aware when the queriable allows.
     */
    protected HashJoinOptimization getHashJoinOptimization(OptimizerData data, 
                                                           PushdownState pushdownState,
                                                           CacheProvider source,
						           Source sequenceProxy,
						           Provider sequenceLeft,
						           Restrict restriction,
						           Provider sequenceRight,
                                                           Compare compare
                                                          ){
	HashJoinOptimization returnedOpt = null;
	// The queriable index comes from the hash origin; a negative value means no queriable, which
	// disables the shallow variant.
	int queriableIndex = sequenceProxy.getQueriableIndex();
	Queriable queriable = null;
	
	//set up a shallow hash if it is enabled and supported.
	Level2OptimizerData opSettingManager = (Level2OptimizerData)data;
	// The shallow variant needs the setting enabled, a non-negative index, and full support for
	// random-access cursoring on that queriable.
	if(opSettingManager.isShallowHashEnabled() && (queriableIndex >= 0)){
	    queriable = StaticContext.getInstance().getQueriable(queriableIndex);
	    if(XQueryFeatureSupport.isFullySupported(queriable,
						     XQueryFeatures.RANDOM_ACCESS_CURSORING,
						     XQueryFeatures.RANDOM_ACCESS_CURSORING,
						     null)){    
		//set up a shallow hash-join.		
		returnedOpt = new ShallowHashJoinOptimization(
								  pushdownState, 
								  queriable,
								  source,
								  sequenceLeft,
								  restriction,
								  sequenceRight,
								  compare);
	    }	    
	}
	
	// Falls back to the plain hash join when the shallow variant was not chosen.
	if(returnedOpt == null){	
	    // The queriable is looked up here only for an index above zero; otherwise queriable keeps
	    // its earlier value, which is null when the shallow branch did not run.
	    if(queriableIndex > 0){
		queriable = StaticContext.getInstance().getQueriable(sequenceProxy.getQueriableIndex());
	    }
	    
	    returnedOpt = new HashJoinOptimization(
						   pushdownState, 
						   queriable,
						   source,
						   sequenceLeft,
						   restriction,
						   sequenceRight,
						   compare);
	}
	
	// Hash sharing applies only to the three sequence-to-sequence join profiles "CsCs?", "Css?"
	// and "sCs?".
	CharArrayReference profileString = restriction.getProfile().getProfile();
	    
	//only turn on hash sharing in cases where the query logically joins a
	//contextual cache with a global one.
	if(profileString.equals("CsCs?") || profileString.equals("Css?") || profileString.equals("sCs?")){
	    //check to see if we can re-associate this test with an existing hash-join.	    
	    HashJoinOptimization sharedHash = opSettingManager.identifyPriorHash(returnedOpt.identify());
	    
	    //re-associate the hash-join if hash sharing is enabled and the system supports
	    //meta-node stability.
	    if(opSettingManager.isHashSharingEnabled() && (sharedHash != null) && (queriable != null)){
		// Sharing an earlier hash found through identify() also needs the setting enabled, a known
		// queriable, and stable meta-node support on it.
		if(XQueryFeatureSupport.isFullySupported(queriable,
							 XQueryFeatures.META_NODES_STABLE,
							 XQueryFeatures.META_NODES_STABLE,
							 null)){
		    returnedOpt.shareWith(sharedHash);
		}
	    }
	    // The new hash is registered even when it shares nothing, so a later join with the same
	    // identity can find it.
	    opSettingManager.registerHash(returnedOpt);
	}
	
	//see if we can identify the hashjoin data using a database-stat cache
	if((returnedOpt.identify() != null) && (queriable != null)){
	    // Marked globally aware only when the hash has an identity and the queriable supports
	    // last-update times within collection statistics.
	    if(XQueryFeatureSupport.isFullySupported(queriable,
						     XQueryFeatures.COLLECTION_STATISTICS,
						     XQueryFeatures.LAST_UPDATE_TIME,
						     null)){
		
		returnedOpt.markGloballyAware();
	    }
	}
	
	return returnedOpt;
    }

    /**
     * Looks for a join between two queriable-backed sequences where one side runs off the cached
     * context. When both queriables can perform the join together, it builds a pushdown-join
     * optimization. Any failed condition returns the incoming optimization unchanged.
     */
    protected Optimization checkPushdownJoinCandidacy(Level2OptimizerData optimizerData,
                                                      PushdownState pushdownState,
                                                      Restrict restriction,
                                                      Optimization optimization) throws TLException{        
      
        assert(pushdownState != null):"Level2Optimizer::checkPushdownJoinCandidacy(): pushdownState is null.";
        assert(restriction != null):"Level2Optimizer::checkPushdownJoinCandidacy(): restriction is null.";

        // Defaults to the incoming chain; only the operator path and a successful pushdown join
        // replace it.
        Optimization returnedOpt = optimization;
        RestrictionProfile profile = restriction.getProfile();
        int orGroup = restriction.getOrGroup();
        Provider pushdownObject = profile.getProperContext();
        // Used to report a pushdown join blocked by an outer join.
        OptimizationRecord optimizationRecord = optimizerData.getOptimizationRecord();
        //only optimize positions if it is safe to reassociate them.
        if((pushdownState.wasPushDownComplete(2)) ||
           ((orGroup == 0) && !profile.containsPositionTest())){
            
            if(
               restriction.isPrimary() &&
               (pushdownObject != null) && pushdownObject.isRefinable() &&
               !restriction.getGroup().isPositionRelevant()
            ){

                // The profile must be non-empty, since its last character must be '?' for this
                // path to continue.
                CharArrayReference profileString = profile.getProfile();
                char lastToken = profileString.charAt(profileString.length()-1);
                PushJoinOptimization optimizedRestriction = null;
                if(lastToken == '?'){

                    // As in checkPushdownCandidacy, the operator gets first chance; an operator
                    // optimization ends the pushdown-join analysis.
                    Compare compare = (Compare)restriction.extract(true, '?');
                        
                    Optimization operatorOptimization = compare.getOperator().optimize(optimizerData,
                                                                          restriction,
                                                                          getOptimizerLevel());
                    //check if the operation has been optimized.
                    if(operatorOptimization != null){
                        returnedOpt = ((optimization == null)?
                                       operatorOptimization: 
                                       operatorOptimization.layerOver(optimization));
                      //check for candidacy of push-down join analysis. 
                    }else if(profile.isJoinRestriction()){

                        Provider sequenceLeft = null;//get left hand sequence
                        Provider sequenceRight = null;//get right hand sequence
                                
                        // Maps the supported join profiles to codes 0 to 5. Any other profile
                        // keeps -1, matches no case, leaves both sequences null, and ends the
                        // analysis.
                        int restrictionCode = -1;
                        if(profileString.equals("CsCs?")){
                            restrictionCode = 0;
                        }else if(profileString.equals("Css?")){
                            restrictionCode = 1;
                        }else if(profileString.equals("sCs?")){
                            restrictionCode = 2;
                        }else if(profileString.equals("CsC?")){
                            restrictionCode = 3;
                        }else if(profileString.equals("$ys?")){
                            restrictionCode = 4;
                        }else if(profileString.equals("CC?")){
                            restrictionCode = 5;
                        }

                        // Codes 0 to 2 take a sequence from each side, code 3 takes the right
                        // operand with 'C', code 4 the left with 'C', and code 5 both with 'C'.
                        switch(restrictionCode){
                        case 0:
                        case 1:
                        case 2://sequence to sequence comparison
                            sequenceLeft = (Provider)restriction.extract(true, 's');
                            sequenceRight = (Provider)restriction.extract(false, 's');
                            break;
                        case 3://sequence to static collection
                            sequenceLeft = (Provider)restriction.extract(true, 's');
                            sequenceRight = (Provider)restriction.extract(false, 'C');
                            break;
                        case 4://static collection to sequence
			    sequenceLeft = (Provider)restriction.extract(true, 'C');
                            sequenceRight = (Provider)restriction.extract(false, 's');
                            break;
                        case 5://static collection to static collection                            
			    sequenceRight = (Provider)restriction.extract(false, 'C');
			    sequenceLeft = (Provider)restriction.extract(true, 'C');
                            break;
                        }
                        
                        // Both operands must exist and be different objects, and both must be
                        // refinable before indexes are compared.
                        if((sequenceLeft != null) && (sequenceRight != null) && (sequenceLeft != sequenceRight)){//access the provider items.
                            if(sequenceLeft.isRefinable() && sequenceRight.isRefinable()){

                                assert(sequenceLeft != null):"Level2Optimizer::checkPushdownJoinCandidacy(): sequenceLeft is null.";
                                assert(sequenceRight != null):"Level2Optimizer::checkPushdownJoinCandidacy(): sequenceRight is null.";
                                //get the nominal index of both sequences
                                int leftIndex = sequenceLeft.getQueriableIndex();
                                int rightIndex = sequenceRight.getQueriableIndex();
                   
                                //determine if one of the sequences operates off of a cached context item.
                                if((leftIndex >= 0) && (rightIndex >= 0) && 
                                   (pushdownObject.getQueriableIndex() >= 0) && pushdownObject.isCached()){
                                    
                                    // Reached only when both sequence indexes and the context's
                                    // index are non-negative and the context is cached. Its
                                    // queriable index becomes the cache index.
                                    Cached cacheProvider = (Cached)pushdownObject;
                                    int cacheIndex = cacheProvider.getQueriableIndex();
                                     
                                    //get the nomial binder which will associate the index with the sequences.
                                    Provider primaryComparator;
                                    Provider secondaryComparator;
                                    
                                    // The operand on the cache's queriable becomes secondary. For
                                    // example, with leftIndex 3, rightIndex 5 and cacheIndex 3,
                                    // the right sequence is primary and the left is secondary.
                                    if(leftIndex == cacheIndex){
                                        primaryComparator = sequenceRight;
                                        secondaryComparator = sequenceLeft;
                                    }else{
                                        primaryComparator = sequenceLeft;
                                        secondaryComparator = sequenceRight;
                                    }

                                    //check for assignment containers.
                                    Assignment flwor0 = isInAssignment(primaryComparator);
                                    // Both operands must sit under an assignment, as found by
                                    // isInAssignment. If the secondary's assignment is an outer
                                    // join, the block is logged and the incoming optimization is
                                    // returned at once.
                                    Assignment flwor1 = isInAssignment(secondaryComparator);
                                    if(!((flwor0 == null) || (flwor1 == null))){
                                           //check for the existence of an outer join.
                                            if(flwor1.isOuterJoin()){
                                                optimizationRecord.onBlockedOptimization("pushdown-join", 
                                                                                         restriction.getLexical(),
                                                                                         2, 
                                                                                         "",
                                                                                         "push-join blocked because FLWRExpressions form an outer join.");
                                                return optimization;
                                            }

                                        StaticContext sctxt = StaticContext.getInstance();
                                        // The other queriable is taken from whichever index
                                        // differs from the cache index; in the example above that
                                        // is index 5.
                                        Queriable cacheQueriable = sctxt.getQueriable(cacheIndex);
                                        QName featureRestriction = XQueryFeatures.JOIN_RESTRICTION;
                                        QName feature = compare.getFeature();
                                        Queriable otherQueriable = sctxt.getQueriable((cacheIndex == leftIndex)?
                                                                                            rightIndex:
                                                                                            leftIndex);
                                        //create a placeholder restriction object for validation purposes.
                                        assert(sequenceLeft.isRefinable()):"Level2Optimizer::checkPushdownCandidacy(): left sequence is not refinable.";
                                        assert(sequenceRight.isRefinable()):"Level2Optimizer::checkPushdownCandidacy(): right sequence is not refinable.";
                                        BinaryFieldSet validationInfo;
                                        // The field set lists the non-cache side first and the
                                        // cache side second, matching the primary and secondary
                                        // roles.
                                        if((leftIndex == cacheIndex)){
                                            validationInfo = new BinaryFieldSet(((Refinable)sequenceRight).getIncluded(), 
                                                                                ((Refinable)sequenceLeft).getIncluded());
                                        }else{
                                            validationInfo = new BinaryFieldSet(((Refinable)sequenceLeft).getIncluded(), 
                                                                                ((Refinable)sequenceRight).getIncluded());
                                        }
                                        
                                        //perform discovery operations.
                                        if(XQueryFeatureSupport.isFullySupported(cacheQueriable, 
                                                                                 featureRestriction, 
                                                                                 feature, 
                                                                                 validationInfo) &&
                                           XQueryFeatureSupport.isFullySupported(otherQueriable,
                                                                                 featureRestriction,
                                                                                 feature,
                                                                                 validationInfo) &&
                                            //make sure we're collation compatible
                                            checkCollationSupport(cacheQueriable, featureRestriction,feature) &&
                                            checkCollationSupport(otherQueriable, featureRestriction,feature) 
                                        ){
                                            //access the providers of both sides
                                            JoinCompatible cachePrv;
                                            // Both queriables are asked for their join provider. A
                                            // lookup failure is logged as a warning and treated as
                                            // incompatibility instead of being rethrown.
                                            JoinCompatible otherPrv;
                                            try{
                                                cachePrv = (JoinCompatible)cacheQueriable.discover(featureRestriction);
                                                otherPrv = (JoinCompatible)otherQueriable.discover(featureRestriction);
                                            }catch(TLException e){
                                                sctxt.getSystemLog().warn("pushdown-join-failure", e);
                                                cachePrv = null;
                                                otherPrv = null;
                                            }

                                            // A missing cache-side provider, or one that reports
                                            // the other side as incompatible, ends the analysis.
                                            if((cachePrv != null) && cachePrv.isCompatible(otherPrv)){
                                                //attempt to extract join-compatible paths from the sequences.
                                                Source originLeft = sequenceLeft.getOrigin();
                                                Source originRight = sequenceRight.getOrigin();
                                                Source originCache = cacheProvider.getOrigin();

                                                //left/right and origins must be different.
                                                if(originLeft != originRight){
                                            
                                                    // The operand whose origin is not the cache's origin
                                                    // is the child side; the other is the parent side.
                                                    Provider childSequence = (originLeft == originCache)?
                                                                                         sequenceRight:
                                                                                         sequenceLeft;

                                                    //only one side should be caching type.
                                                    CacheReference childReference;
                                                    // The child reference is the child-side operand, and
                                                    // only when it is refinable and reports itself as a
                                                    // child reference; otherwise it is null and no join
                                                    // is built.
                                                    if(originLeft != originCache){
                                                        if((sequenceRight.isRefinable()) && ((Refinable)sequenceRight).isChildReference()){
                                                            childReference = (CacheReference)sequenceRight;
                                                        }else{
                                                            childReference = null;
                                                        }
                                                    }else{
                                                        if((sequenceLeft.isRefinable()) && ((Refinable)sequenceLeft).isChildReference()){
                                                            childReference = (CacheReference)sequenceLeft;
                                                        }else{
                                                            childReference = null;
                                                        }
                                                    }
                                                    Provider parentSequence = (originLeft == originCache)?
                                                                                             sequenceLeft:
                                                                                             sequenceRight;

                                                    CacheJoin sharedJoin;
                                                    if(parentSequence.isCached()){
                                                        // When the parent side is cached, its originator is
                                                        // taken as a CacheJoin that can be marked for the
                                                        // pushdown join.
                                                        sharedJoin = (CacheJoin)((Cached)parentSequence).getOriginator();
                                                    }else{
                                                        sharedJoin = null;
                                                    }

                                                    //the child reference can only exist once, but the parent can exist multiple times.
                                                    if((childReference != null) && pushdownState.areJoinable(childSequence, childReference)){

                                                        // Both queriable indexes are mapped to the
                                                        // restriction's group here, whereas
                                                        // checkPushdownCandidacy maps an index to the
                                                        // group's plan index.
                                                        PushdownGroup pushdownGroup = optimizerData.getPushdownGroup();
                                                        //keep track of the indexes that we're using.
                                                        pushdownGroup.map(leftIndex, restriction.getGroup());
                                                        pushdownGroup.map(rightIndex, restriction.getGroup());

                                                        //create the push-join optimization.
                                                        optimizedRestriction = new PushJoinOptimization(pushdownState,
                                                                                                        pushdownGroup, 
                                                                                                        restriction, 
                                                                                                        cacheProvider, 
                                                                                                        (ChildReference)childSequence, 
                                                                                                        childReference,
                                                                                                        compare,
                                                                                                        (childSequence == sequenceRight) );//child2Left
                                                        //register the optimization
                                                        pushdownState.addPushdownCandidate(optimizedRestriction, 2);
                                                        if(sharedJoin != null){
                                                            // Marks the parent's originating cache join once the
                                                            // pushdown join has been registered at stage 2.
                                                            sharedJoin.markForPushJoin();
                                                        }

                                                        // The last argument of the constructor is true when
                                                        // the child sequence is the right operand. The new
                                                        // join is placed over the incoming chain, or stands
                                                        // alone.
                                                        returnedOpt = ((optimization == null)?
                                                                                 optimizedRestriction:
                                                                                 optimizedRestriction.layerOver(optimization));
                                                    }//end if the child reference is joinable
                                                }//end if leftOrigin != rightOrigin
                                            }//end if the providers are join-compatible
                                        }//end if the features are supported
                                    }//end if both sequences reside in assignments
                                }//end if the restriction is using cached-evaluation of a sequence.
                            }//end if the restriction has two refinable types (column retrieval optimization)
                        }//end if sequences were identified.
                    }//end if the profile completes a join.
                }//end if the last token is a '?'.
            }//end if the restriction can be optimized                    
        }//end if the restriction application is known.
        
        
        return returnedOpt;
    }
   

    /**
     * Records a restriction as not pushed at the given stage. A successful push leaves the state
     * untouched, so the state only ever learns about failures.
     */
    private static void updatePushState(PushdownState pushdownState, RestrictionProfile profile, int stage, boolean pushed){
        //only bother recording unpushed records.
        if(!pushed){
            pushdownState.notPushed(profile, stage);
        }
    }

    /**
     * Builds the full chain for one restriction in a fixed order. First come redundancy, set
     * comparison and scheduling. Next come the join or non-join pushdown checks, each phase
     * numbered and recorded. The position check comes last. phase is incremented before each
     * record, so the join path records phases 1 and 2, and the non-join path records phase 1 and,
     * when pushdown is enabled and not blocked, phase 2.
     */
    protected Optimization optimizeRestriction(Restrict restriction,
                                               ExecutionPlan executionPlan,
                                               OptimizerData data,
                                               Optimization optimization) throws TLException{

        
        int phase = 0;

        //access profile for construction or retrieval.
        RestrictionProfile profile = restriction.getProfile();
        // The profile must be built before any of its getters are read, here and in every check
        // method called below.
        profile.profile();
        
        //discover proper provider. 
        Provider properContext = profile.getProperContext();
        // The proper context when there is one, otherwise the restriction's context step. This is
        // the key for the pushdown state shared by all restrictions on that object.
        Provider pushdownObject = ((properContext == null)? 
                                            restriction.getContextStep():
                                            properContext);
        
        Level2OptimizerData optimizerData = (Level2OptimizerData)data;
        Provider currentContext = optimizerData.getCurrentContext();
        Provider contextStep = restriction.getContextStep();

        //access the scheduling state.
        SchedulingState schedulingState = optimizerData.getSchedulingState();

        //handle pushdown cartridge and predicate optimization
        PushdownState pushdownState = optimizerData.getPushdownState(pushdownObject);

        //disjoint restrictions skip the hash-join test.
        boolean blockPushdown = restriction.isDisjoint();

        //reset the scheduling stack if a new context is crossed
        if(currentContext != contextStep){
            //update the current context
            optimizerData.setCurrentContext(contextStep);

            //if there's a floating scheduling context, then clear it
            //to ensure that it does capture any inappropriate scheduling
            //optimizations.
            if((currentContext != null) && (schedulingState != null)){
                // The scheduling state is reset only when moving from one known context to a
                // different one, not on the first restriction seen.
                schedulingState.reset();
            }
        }

        //layer on the parent optimization.
        if(restriction.getOriginal() != null){
            // A restriction that has an original gets a redundancy optimization at the bottom of
            // its chain.
            optimization = layerOver(new RedundancyOptimization(restriction), optimization);
        }

        //schedule check for those expressions that are bound for static caching.
        optimization = checkSetOptimization(restriction, optimization);
        // Set comparison is layered before scheduling, so the scheduling optimization sits above
        // it in the chain.
        optimization = checkPredicateSchedule(schedulingState, restriction, optimization);

        //cartridge triple-optimization tests
        if((pushdownState == null) || !pushdownState.tripleSource(profile.getSources(), profile.getOrGroup())){

            // When the pushdown state reports a triple source for these sources and or-group, this
            // method returns the chain as it stands, skipping pushdown and the position check.
            if(profile.isJoinRestriction()){
			    
                //perform cache-join tests and hashreverse analysis			    
		Optimization initialOptimization = optimization;
                if(!blockPushdown){
                    

                    // The hash-join result counts as pushed only when it differs from the chain
                    // before the test and is not null.
                    optimization = checkHashJoinCandidacy(data, pushdownState, restriction, optimization);			
                    //optimize the cache-collection state
                    updatePushState(pushdownState, profile, ++phase,
				    (optimization != initialOptimization) && (optimization != null));
		}else{
                    // With pushdown blocked, phase 1 is recorded as not pushed without trying a
                    // hash join.
                    pushdownState.notPushed(profile, ++phase);			
		}
                
		//perform pushdown join tests			   		    
                boolean pushed = false;
                if(optimizerData.isPushdownEnabled()){
                    // Called with the chain from before the hash-join test, so its result is a
                    // separate chain that is layered over the current optimization only when it
                    // differs from that input.
                    Optimization pushdownOpt = checkPushdownJoinCandidacy
                                                      (optimizerData, 
                                                       pushdownState, 
                                                       restriction, 
                                                       initialOptimization);
                    if((pushdownOpt != initialOptimization) && (pushdownOpt != null)){
                        optimization = ((optimization != null)?
                                        pushdownOpt.layerOver(optimization):
                                        pushdownOpt);
			pushed = true;
                    }else{
                        //perform pushdown restriction tests.
                        pushdownOpt = checkForDynamicRestriction(optimizerData, pushdownState, 
                                                                 restriction, initialOptimization);
                        if((pushdownOpt != initialOptimization) && (pushdownOpt != null)){
                            optimization = ((optimization != null)?
                                                 pushdownOpt.layerOver(optimization):                
                                                 pushdownOpt);
			    pushed = true;
                         }
                     }
		 }
			    

		//record the pushdown state.
                updatePushState(pushdownState, profile, ++phase,
				pushed);
            }else{//all other predicates
		
                // Chain before the cache test, used to detect whether the test added anything.
                Optimization initialOptimization = optimization;

                //perform cache-collection tests against those restrictions not flagged
                //for disjoint-locking.
                optimization = checkCachePushdownCandidacy(pushdownState, restriction, optimization);
		
		if(optimization != initialOptimization){
                    pushdownState.addPushdownCandidate(optimization, 1);
                }
                
                //optimize the cache-collection state
                updatePushState(pushdownState, profile, ++phase,
				(optimization != initialOptimization) && (optimization != null));
                
                //now pushdown tests which are longer-running.
                if(optimizerData.isPushdownEnabled() && !restriction.isPushdownBlocked()){                    
                    // Chain before the pushdown test; phase 2 counts as pushed only if the final
                    // chain differs from it.
                    Optimization initialRestrictionOpt = optimization;
                    optimization = checkPushdownCandidacy(optimizerData,
                                                          pushdownState, 
                                                          restriction, 
                                                          optimization);
                    //only continue on if there's complete failure.
                    if((optimization == null) || (optimization == initialRestrictionOpt)){
                        // Dynamic restriction runs only when the pushdown restriction left the
                        // chain null or unchanged, and its result replaces the chain directly.
                        Optimization dynamicOpt = checkForDynamicRestriction(optimizerData, pushdownState, 
                                                                             restriction, optimization);
                        optimization = dynamicOpt;
                    }
                    
                    updatePushState(pushdownState, profile, ++phase,
				    (optimization != initialRestrictionOpt) && (optimization != null));
                }              
		
            }
        }else{
            //triple-sourced restrictions are left as they are.
            return optimization;
        }


        //if there's a position test, then acquire the IteratorState data for the
        //cached provider.
        if(profile.containsPositionTest()){
            // Runs last, after all pushdown checks, so its group marking affects later
            // restrictions in the same group, not this restriction's pushdown decisions.
            optimization = optimizePositionCheck(pushdownState, restriction, optimization);
        }
        
        return optimization;
    }

    /**
     * Hook for ordering optimizations. At this level it returns the incoming optimization
     * unchanged, which is null when called from logical().
     */
    protected Optimization optimizeOrdering(Order order,
                                            ExecutionPlan executionPlan,
                                            OptimizerData data,
                                            Optimization optimization){
        //no codes for the moment
	return optimization;
    }

    /**
     * Handles a restriction containing a position test. It marks the group as position relevant
     * and invalidates the group's pending pushdown requests. Then, for a group that is alone, it
     * may add a position-check optimization. The marking makes later scheduling, pushdown and hash
     * checks in this group refuse to act.
     */
    private static Optimization optimizePositionCheck(PushdownState pushdownState, Restrict restriction,Optimization optimization){
        assert(restriction.getProfile().containsPositionTest()):
              "Level2Optimizer::optimizePositionCheck(): no position test in this restriction.";
        
        // Starts as the incoming chain and is replaced only when a position-check optimization is
        // built.
        Optimization returnedOpt = optimization;
        
        //optimize.
        RestrictionProfile profile = restriction.getProfile();
                
                //mark the group as being position relevant.
                restriction.getGroup().markPositionAsRelevant();
                //invalidate the requests.
                pushdownState.invalidate(restriction.getGroup());
                
                //only bind the restriction when there is no other context.
                if(restriction.getGroup().isAlone()){//isAlone
                    // The step extracted for '?' may not be a Compare; in that case compare is
                    // null and nothing is layered.
                    PhysicalStep ps = restriction.extract(false, '?');
                    Compare compare = ((ps instanceof Compare)? (Compare)ps: null);
                    //attempt to obtain an uninterrupted context before analyzing
                    //caching.
                    if(compare != null){
                        // Both operands are unwrapped to their actual providers before their
                        // dispositions are read.
                        Provider lhs = getActual(compare.getLeftHandSide());
                        Provider rhs = getActual(compare.getRightHandSide());
                        
                        boolean leftAccess;
                        Provider constant;
                    
                        //discover LHS constant.
                        if((lhs != null) && (lhs.getDisposition() == '@' && 
                                             lhs.getClass() != Last.class)){
                            leftAccess = true;
                            constant = lhs;
                        //discover RHS constant.
                        }else if((rhs != null) && (rhs.getDisposition() == '@' &&
                                                   rhs.getClass() != Last.class)){
                            leftAccess = false;
                            constant = rhs;
                        }else{
                            // With no usable operand, constant stays null, and the leftAccess
                            // value is never used.
                            leftAccess = true;
                            constant = null;
                        }
                
                        //handle last and select entries.
                        if((constant != null) && !constant.isLastSaved()){
                            CharSequence profileString = profile.getProfile();
                            // The comparison must be the very step extracted at the profile's last
                            // character. For a profile ending in '?', extract(false, '?') must
                            // return this same Compare object.
                            if(restriction.extract(false, profileString.charAt(profileString.length() - 1)) == compare){
                                // The position-check optimization is placed over the incoming
                                // chain, or stands alone when there was none.
                                PositionCheckOptimization pcOpt = 
                                          new PositionCheckOptimization(restriction, leftAccess);
                                if(optimization != null){
                                    returnedOpt = pcOpt.layerOver(optimization);
                                }else{
                                    returnedOpt = pcOpt;
                                }
                            }
                        }
                    }
                }                            

                return returnedOpt;
    }

        /**
         * determines if a given step resides under an assignment.
         * @param context
         * @return an Assignment
         */
    private static Assignment isInAssignment(Provider context){
        // Finds the nearest preceding Assignment, with disposition 'A', whose entry point has the
        // same queriable index as the given step. Only steps with a scope above 0 are searched,
        // and null is returned when none matches.
        Assignment returned = null;
        //only scoped steps can reside under an assignment.
        if(context.getScope() > 0){
            //get the index of the step whose direct dependents will be checked.
            int index = context.getQueriableIndex();
            // Walks backwards through previous() until the start of the plan, stopping at the
            // first match.
            PlanStep parent = context.previous();
            while((parent != null)){
                if((parent.getDisposition() == 'A') && (((Assignment)parent).getEntryPoint().getQueriableIndex() == index)){
                    returned = (Assignment)parent;
                    break;
                }else{
                    parent = parent.previous();
                }
            }
        }
        return returned;
    }

    /**
     * get the first cache-origin provider. This may be called if the reference
     * passed in is already of disposition 'C'.
     * @param provider
     * @return a CacheProvider
     */
    protected static CacheProvider getCacheOrigin(Provider provider){
        // Returns the cache behind a provider: a cached provider's originator, or the provider's
        // single origin when that origin is itself cached. Null origins, multi-sourced origins and
        // uncached origins all give null.
        CacheProvider returned = null;
        if(provider.isCached()){
            returned = ((Cached)provider).getOriginator();
        }else{
            Source source = provider.getOrigin();
            // A single origin is assumed to be a Provider; the assertions state this and, in the
            // cached case, that it is a CacheProvider.
            if(!((source == Source.MULTI_SOURCED) || (source == null))){
                assert(source instanceof Provider);
                Provider sourceProvider = (Provider)source;
                if(sourceProvider.isCached()){
                    assert(sourceProvider instanceof CacheProvider);
                    returned = (CacheProvider)sourceProvider;
                }
            }
        }
        return returned;
    }

    
    /**
     * Check to see if a given restriction can be optimized, using set-rules.
     * @param restriction
     * @param optimization 
     * @return an Optimization
     */
    protected Optimization checkSetOptimization(Restrict restriction,
                                                Optimization optimization ){
        
        // The extracted step may be null; only general comparisons using the Equals singleton
        // continue.
        Compare comparison = (Compare)restriction.extract(true, '?');
        //only optimize general comparisons
        if((comparison != null) && comparison.isGeneral()){
            GeneralCompare gc = (GeneralCompare)comparison;
            //only handle equality operator tests.
            if(comparison.getOperator() == Equals.getInstance()){
                //ensure that at least one side is a non-singleton constant.
                Provider left = comparison.getLeftHandSide();
                Provider right = comparison.getRightHandSide();
                    
                // && binds tighter than ||, so either side qualifies on its own when it has
                // disposition 'c' and is not a singleton. For example, a constant sequence of
                // three values on the right triggers the set-compare optimization.
                if((left.getDisposition() == 'c') && !left.isSingleton() ||
                   (right.getDisposition() == 'c') && !right.isSingleton()){
                        // The set-compare optimization is placed over the incoming chain, or
                        // stands alone when there was none.
                        SetCompareOptimization setComparison = new SetCompareOptimization(restriction,gc);
                        if(optimization == null){
                            optimization = setComparison;
                        }else{
                            optimization = setComparison.layerOver(optimization);
                        }
                }
            }
            
        }
        
        return optimization;
    }

    /**
     * check to see if a compare test can be reduced to a dynamic pushdown
     * restriction. When the right-hand operand is used as the source, the
     * restriction information is reversed.
     * @param optimizerData
     * @param pushdownState
     * @param restriction
     * @param optimization 
     * @return an Optimization
     */
    protected Optimization checkForDynamicRestriction(Level2OptimizerData optimizerData,
                                                      PushdownState pushdownState,
                                                      Restrict restriction,
                                                      Optimization optimization
                                     ){
        
        // Starts as null, unlike the other checks. It stays null unless a dynamic restriction is
        // built, and the incoming chain is then returned as is.
        Optimization returnedOpt = null;
        RestrictionProfile profile = restriction.getProfile();        
        int orGroup = restriction.getOrGroup();
        Provider pushdownObject = profile.getProperContext();

        //only optimize positions if it is safe to reassociate them.
        if((pushdownState.wasPushDownComplete(2)) ||
           ((orGroup == 0) && !profile.containsPositionTest())){
            
            if(
               restriction.isPrimary() &&
               (pushdownObject != null) && pushdownObject.isRefinable() &&
               !restriction.getGroup().isPositionRelevant()
            ){
                
                CharArrayReference profileString = profile.getProfile();
                char lastToken = profileString.charAt(profileString.length()-1);
                RestrictionInfo optimizationInfo = null;

                OptimizationRecord record = optimizerData.getOptimizationRecord();
                if(lastToken == '?'){
                    Compare compare = (Compare)restriction.extract(false, '?');
                    // A CheckAtomic wrapper is stripped from each operand before dispositions and
                    // indexes are read.
                    Provider lhOperand = eliminateCheckAtomic(compare.getLeftHandSide());
                    Provider rhOperand = eliminateCheckAtomic(compare.getRightHandSide());

                    //access the disposition of each operand (cache/contctext are really the
                    //only subjects of interest).
                    if((lhOperand != null) && (rhOperand != null)){
                        
                        char lhDisp = lhOperand.getDisposition();
                        char rhDisp = rhOperand.getDisposition();
                        
                        // The left operand is tried first when its disposition is 's' or 'C'.
                        if(lhDisp == 's' || lhDisp == 'C'){//lh is cached.
                            int index = lhOperand.getQueriableIndex();
                            // The operand's index must be non-negative and equal to the context's
                            // queriable index. For example, -1 is skipped, 4 against a context
                            // index of 4 proceeds, and 4 against 2 is skipped.
                            if(!((index < 0) || (index != pushdownObject.getQueriableIndex()))){
                                // Dependent operands are never used as the restriction source.
                                if(!lhOperand.isDependent()){
                                    optimizationInfo = new RestrictionInfo(record, profile, compare, 
                                                                           lhOperand, rhOperand, null);
                                    //use the left-hand side as the source of the restriction.
                                    StaticContext sctxt = StaticContext.getInstance();
                                    Queriable queriable = sctxt.getQueriable(index);
                
                                    QName query = compare.getFeature();
                                    // Both full feature support for a dynamic restriction and
                                    // collation support are required before the restriction is
                                    // created with the reversed flag false.
                                    if(XQueryFeatureSupport.isFullySupported
                                                           (queriable, 
                                                            XQueryFeatures.DYNAMIC_RESTRICTION, 
                                                            query,
                                                            optimizationInfo
                                                            )
                                      ){
                                        
                                        //check collation support.
                                        if(checkCollationSupport(queriable,
                                                                 XQueryFeatures.DYNAMIC_RESTRICTION,
                                                                 query)
                                          ){
                                            Refinable source = (Refinable)lhOperand;
                                            Refinable context = (Refinable)pushdownObject;
                                            PushdownRestriction optimizedRestriction = 
                                                                PushdownRestriction.createDynamicRestriction(restriction, 
                                                                                                             context, 
                                                                                                             compare,
                                                                                                             source, 
                                                                                                             rhOperand,
                                                                                                             false);
                                            returnedOpt = optimizedRestriction;
                                        }
                                    }
                                }
                            }
                        }
                        // The right operand is tried only when the left produced nothing, with the
                        // same index and dependency rules.
                        if((returnedOpt == null) && 
                           (rhDisp == 's' || rhDisp == 'C')){//rh is cached
                            int index = rhOperand.getQueriableIndex();
                            if(!((index < 0) || (index != pushdownObject.getQueriableIndex()))){
                                if(!rhOperand.isDependent()){                                
                                    // The validation info is reversed, so the queriable sees the
                                    // right operand in the source position.
                                    optimizationInfo = new RestrictionInfo(record, profile, compare, 
                                                                           lhOperand, rhOperand, null).reverse();
                                    
                                    //use the right-hand side as the source of the restriction.
                                    StaticContext sctxt = StaticContext.getInstance();
                                    Queriable queriable = sctxt.getQueriable(index);
                
                                    QName query = compare.getFeature();
                                    if(XQueryFeatureSupport.isFullySupported
                                                       (queriable, 
                                                        XQueryFeatures.DYNAMIC_RESTRICTION, 
                                                        query,
                                                        optimizationInfo
                                                        )
                                      ){
                                        
                                        //check collation support.
                                        if(checkCollationSupport(queriable,
                                                                     XQueryFeatures.DYNAMIC_RESTRICTION,
                                                                 query)
                                          ){
                                            // Created with the reversed flag true and the left
                                            // operand as the compared value.
                                            Refinable source = (Refinable)rhOperand;//source
                                            Refinable context = (Refinable)pushdownObject;
                                            PushdownRestriction optimizedRestriction = 
                                                                PushdownRestriction.createDynamicRestriction(restriction, 
                                                                                                             context, 
                                                                                                             compare,
                                                                                                             source, 
                                                                                                             lhOperand,
                                                                                                             true);
                                            returnedOpt = optimizedRestriction;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }//end check of last token == '?'
            }
        }

            // A new restriction is placed over the incoming chain; without one, the incoming
            // chain, possibly null, is returned.
            if(returnedOpt != null){
                if(optimization != null){
                    returnedOpt = returnedOpt.layerOver(optimization);
                }
            }else{
                returnedOpt = optimization;
            }

            return returnedOpt;
         
            
    }

    /**
     * Null-tolerant unwrap to the actual provider, used because comparison operands may be
     * missing.
     */
    private static Provider getActual(Provider provider){
        return ((provider != null)? provider.getActual(): null);
    }
    
    /**
     * Strips the CheckAtomic from an atomic provider.
     * @param operand 
     * @return an Provider object
     */
    private static Provider eliminateCheckAtomic(Provider operand){
        // Unwraps only an exact CheckAtomic instance and only one level; subclasses and any other
        // provider are returned as they are.
        return (((operand != null) && (operand.getClass() == CheckAtomic.class))?
                        ((CheckAtomic)operand).getProvider() : operand);
    }
    
    /**
     * Places target over the existing layer; a null layer leaves target on its own, and target
     * must be non-null.
     */
    private static Optimization layerOver(Optimization target, Optimization layer){
        return ((layer != null)? target.layerOver(layer): target);
    }

  
    /**
     * checks to see the classes of the collation indicate sufficient support
     * for the restriction.
     * @param queriable
     * @param featureRestriction
     * @param feature 
     * @return a boolean
     */
    private static boolean checkCollationSupport(Queriable queriable,
                                                 QName featureRestriction,
                                                 QName feature){
        // Defaults to true, so restriction kinds and features outside the listed ones never fail
        // on collation.
        boolean okay = true;
        
        //get the current collation interface        
        if( ((featureRestriction == XQueryFeatures.SIMPLE_RESTRICTION) ||
             (featureRestriction == XQueryFeatures.BINARY_RESTRICTION) ||
             (featureRestriction == XQueryFeatures.DYNAMIC_RESTRICTION) ||
             (featureRestriction == XQueryFeatures.JOIN_RESTRICTION))
             &&
            ((feature == XQueryFeatures.STRING_COMPARISON) ||
             (feature == XQueryFeatures.UNTYPED_COMPARISON))){
            
            Collation collation = Collation.getInstance(StaticContext.getInstance());
            // Under the codepoint collation no check is made. Any other collation must be fully
            // supported by the queriable, with the collation passed as the validation info.
            if(collation != CodepointCollation.getInstance()){
                okay = XQueryFeatureSupport.isFullySupported(queriable,
                                                                 XQueryFeatures.COLLATION,
                                                                 null, collation);
            }
        }
        
        return okay;
    }

}
