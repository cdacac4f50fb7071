package com.drabenix.xquery.optimizer;

import com.drabenix.error.TLException;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.logical.LogicalStep;
import com.drabenix.xquery.plan.physical.Aggregate;
import com.drabenix.xquery.plan.physical.LoadDocument;
import com.drabenix.xquery.plan.physical.PhysicalStep;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.aggregate.Count;
import com.drabenix.xquery.plan.physical.optimized.CollectionCount;
import com.drabenix.xquery.plan.physical.optimized.NodeCount;

/**
 * This class implements the optimizatons of level one.
 */

class Level1Optimizer extends AbstractOptimizer {

	/*
	 * Constructor for a level one optimizer.
	 */

	Level1Optimizer() {
		super(1);
	}

	/*
	 * Constructor for specfied optimization level.
	 */
	protected Level1Optimizer(final int level) {
		super(level);
	}

	/*
	 * Optimize any logical steps that are applicable - default behaviour is to
	 * leave step unchanged.
	 */
	protected PlanStep logical(final LogicalStep logical, final OptimizationRecord auditRecord, final ExecutionPlan executionPlan, final OptimizerData context) throws TLException {
		return logical; // by default, no logical steps are optimized.
	}

	/*
	 * Optimize any physical steps that are applicable - default behaviour is to
	 * replace steps with their equivalent "optimized form".
	 */
	protected PlanStep physical(final PhysicalStep physical, final OptimizationRecord auditRecord, final ExecutionPlan executionPlan, final OptimizerData context) throws TLException {

		final PhysicalStep result = physical.optimize(); // allow the step to optimize itself

		if (result != physical) {

			executionPlan.replace(physical, result); // replace the step, with its optimized form, in the execution plan

		} else { // the step returned itself i.e. no "optimized" form

			// Only a step that stays unchanged and has the '#' disposition is passed on for
			// aggregate checks.
			switch (result.getDisposition()) {

			case '#': // a lifted aggregation method - may have scope for optimization

				return checkAggregateOptimization((Provider) result, auditRecord, executionPlan, context); // optimize it if
																										// appropriate

			}

		}

		return result;

	}

	/*
	 * Produce handcoded physical operators for common simple patterns such as...
	 * 
	 * count(doc(U)) -> n-documents node
	 * 
	 * where U is the location URL of a collection of documents.
	 */
	protected PhysicalStep checkAggregateOptimization(final Provider provider, final OptimizationRecord auditRecord, final ExecutionPlan executionPlan, final OptimizerData context)
			throws TLException {

		assert provider != null : "Level1Optimizer::checkAggregateOptimization(): aggregate is null.";
		assert executionPlan != null : "Level1Optimizer::checkAggregateOptimization(): executionPlan is null.";

		Provider result = provider; // by default, the step returned is unchanged.

		if (provider.getClass() == Count.class) {

			final Aggregate aggregate = (Aggregate) provider; // aggregate: a count() operator

			final Provider argument = aggregate.getArgument(); // argument to the count() operator

			// The argument must sit directly before the count, so deleting it cannot leave a gap
			// for other steps that use it.
			if (argument.next() == provider) { // the argument immediately precedes the count() in the plan

				if (argument.getClass() == LoadDocument.class) { // doc() function call where no result path specified

					final StaticContext staticContext = StaticContext.getInstance(); // get static context for optimizer
																						// features - collection,
																						// document etc.

					final int queriableIndex = argument.getQueriableIndex();

					// The rewrite needs the source to support both collection statistics and
					// document count; otherwise the step is kept unchanged.
					if (((LoadDocument) argument).isCollection() && XQueryFeatureSupport.isFullySupported(staticContext.getQueriable(queriableIndex),
							XQueryFeatures.COLLECTION_STATISTICS, XQueryFeatures.DOCUMENT_COUNT)) {

						result = new CollectionCount(provider.getLexicalForm(), queriableIndex);

						executionPlan.delete(argument); // remove the doc() function call
						executionPlan.replace(provider, result); // replace the count() call with the optimized form

						((Count) provider).setOptimized(result); // record the optimized form on the count() step

						if (auditRecord != null && auditRecord.isOfInterest(0)) {

							auditRecord.onOptimization("collection-count", provider.getLexicalForm(), 0,
									"Direct access to document count");

						}

					}

				} else { // check for a count of nodes beneath a doc() reference

					if (argument.isRefinable() && ((Refinable) argument).isChildReference()) { // trace back in
																								// execution plan to doc
																								// reference

						/*
						 * The following conditions must be met for this optimization to apply, 1) The
						 * refinement must be strictly attached to the prior step i.e. attached by a
						 * horizontal reference. 2) This must back up to the doc reference.
						 */

						boolean OK = true;
						Refinable step = (Refinable) argument;

						// Walks back up the refinement chain, allowing one skipped parent level,
						// until it reaches a LoadDocument; any break in adjacency stops the
						// rewrite.
						do {

							final Refinable parent = step.getParent();

							final PlanStep prior = step.previous(); // get the previous provider in the plan

							OK = (prior == parent);

							if (!OK && parent != null) {

								step = parent.getParent();

								OK = (prior == step);

							} else {

								step = parent;

							}

						} while (OK && step.getClass() != LoadDocument.class);

						if (OK) { // we've traced back to the doc-function without break in contiguity

							final LoadDocument documentLoad = (LoadDocument) step;

							if (documentLoad.isCollection() && documentLoad.getContentType() == null) { // doc
																											// function
																											// found

								final MetaReferenceSet included = ((Refinable) argument).getIncluded(); // the required
																										// document
																										// paths

								final StaticContext staticContext = StaticContext.getInstance(); // get static context for
																									// optimizer features -
																									// collection,
																									// document etc.

								final int queriableIndex = argument.getQueriableIndex();

								if (XQueryFeatureSupport.isFullySupported(staticContext.getQueriable(queriableIndex),
										XQueryFeatures.COLLECTION_STATISTICS, XQueryFeatures.GET_NODE_COUNT, included)) {

									result = new NodeCount(provider.getLexicalForm(), queriableIndex, included);

									// delete the path refinements and the document reference in the physical plan

									for (PlanStep walker = argument; walker != documentLoad; walker = walker.previous()) {

										executionPlan.delete(walker);

									}

									executionPlan.delete(documentLoad); // remove the document reference

									executionPlan.replace(provider, result); // replace the step with the optimized form

									((Count) provider).setOptimized(result); // record the optimized form on the count() step

									if (auditRecord != null && auditRecord.isOfInterest(0)) {

										auditRecord.onOptimization("node-count", provider.getLexicalForm(), 0,
												"Direct access to node count");

									}

								}

							}

						}

					}

				}

			}

		}

		return result; // return the optimized plan step, if applicable, otherwise the unchanged step

	}

}
