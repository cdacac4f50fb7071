/*
 * Tests the optimizer through one engine shared by every test, started before the first and shut
 * down after the last. Two stub classes stand in for an optimization and an optimization record,
 * so that the layering and queueing links can be checked without touching a plan. Most tests build
 * an ExecutionPlan from EndTextNode steps by hand, then replace, move or delete steps and compare
 * the plan's order, head and tail with toArray, head, tail and isValid. The last test runs the
 * same query with optimization off and at the default level, then compares the output and the
 * names of the optimizations that were reported.
 */
package com.drabenix.xquery.optimizer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.util.CharString;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.XQueryStatement;
import com.drabenix.xquery.common.StandaloneQueryContext;
import com.drabenix.xquery.optimizer.scheduling.RestrictionSet;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.PlanStep;
import com.drabenix.xquery.plan.logical.LogicalStep;
import com.drabenix.xquery.plan.logical.Restrict;
import com.drabenix.xquery.plan.logical.RestrictionGroup;
import com.drabenix.xquery.plan.physical.EndTextNode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The optimizer: how optimizations are chained and queued, and a rewrite that changes the plan
 * but not the result.
 */
class OptimizerTest
{
	private static XQueryEngine s_engine;

	@BeforeAll
	static void startEngine() throws Exception
	{
		s_engine = new XQueryEngine();
		// The engine is initialized and then started, in that order, before any statement is
		// created.
		s_engine.initialize();
		s_engine.startup();
	}

	@AfterAll
	static void stopEngine()
	{
		s_engine.shutdown();
	}

	/** An optimization that does nothing but exist. */
	private static final class Plain extends Optimization
	{
		/**
		 * Returns its continuation unchanged and records nothing, so it can be layered and queued
		 * without changing any plan.
		 */
		public boolean isProhibitive() { return false; }
		public LogicalStep optimize(ExecutionPlan plan, LogicalStep continuation) { return continuation; }
		public void record(OptimizationRecord record, boolean blocked) { }
	}

	/** Keeps the names of the optimizations applied. */
	private static final class Names implements OptimizationRecord
	{
		/**
		 * Holds the names in the order they were reported, and may hold a name more than once.
		 */
		final List<String> m_applied = new ArrayList<String>();
		/**
		 * Returns true for every code, so every applied optimization reaches onOptimization.
		 */
		public boolean isOfInterest(int code) { return true; }
		public void onOptimization(String optimization, CharSequence expression, int code, Object reason) { m_applied.add(optimization); }
		public void onBlockedOptimization(String optimization, CharSequence expression, int code, Object reason, Object blocker) { }
	}

	/**
	 * Compiles a transient statement, executes it into a UTF-8 byte buffer and returns the text; a
	 * null level leaves the optimize option unset, so the engine's default level applies, and the
	 * finally block closes the statement even when execution throws.
	 */
	private static String run(String query, String level, OptimizationRecord record) throws Exception
	{
		XQueryStatement statement = s_engine.createTransientQuery(query);
		try
		{
			// The record is installed before execute, so the optimizations applied while the
			// statement runs are reported to it.
			statement.overrideOptimizationRecord(record);
			StandaloneQueryContext context = new StandaloneQueryContext();
			if (level != null)
				context.setOption(XQueryOptions.OPTIMIZE, new CharString(level));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			statement.execute(context, new OutputSequenceSerializer(bytes, "UTF-8", false));
			return bytes.toString("UTF-8");
		}
		finally
		{
			statement.close();
		}
	}

	@Test
	void layersRunFromTheTopDownAndChainsQueueInOrder()
	{
		Optimization bottom = new Plain(), middle = new Plain(), top = new Plain(), other = new Plain();
		// layerOver returns its receiver, and nextLayered walks down the layers: top, then middle,
		// then bottom, then null.
		assertSame(middle, middle.layerOver(bottom));
		assertSame(top, top.layerOver(middle));
		assertSame(middle, top.nextLayered());
		assertSame(bottom, middle.nextLayered());
		assertNull(bottom.nextLayered());

		// add queues other behind top, where next() reaches it; invalidating other leaves top
		// valid, so validity belongs to each optimization on its own.
		top.add(other);
		assertSame(other, top.next());
		other.invalidate();
		assertFalse(other.isValid());
		assertTrue(top.isValid());
	}

	@Test
	void levelZeroLeavesThePlanAlone() throws Exception
	{
		ExecutionPlan plan = new ExecutionPlan();
		// At level 0 the same plan instance comes back, even with null arguments.
		assertSame(plan, Optimizer.getOptimizer(0).optimize(null, null, plan));
		// A negative level is asserted to give level 2.
		assertEquals(2, Optimizer.getOptimizer(-1).getOptimizerLevel());
	}

	@Test
	void replacingAStepWithItsNestedStepsKeepsTheFinalStepAfterThem()
	{
		// As a full pushdown replaces a restriction and its nested steps with the pushed step.
		ExecutionPlan plan = new ExecutionPlan();
		PlanStep first = plan.add(new EndTextNode(false)), old = plan.add(new EndTextNode(false));
		plan.increaseScope();
		plan.add(new EndTextNode(false));
		plan.decreaseScope();
		PlanStep last = plan.add(new EndTextNode(true)), replacement = new EndTextNode(false);
		// The plan is first, old, old's nested step and last; replaceAll drops old and its nested
		// step, so the plan becomes first, replacement, last.
		plan.replaceAll(old, replacement);
		assertArrayEquals(new PlanStep[] {first, replacement, last}, plan.toArray());
	}

	@Test
	void replacingAStepWithAChainOfStepsKeepsTheWholeChain()
	{
		ExecutionPlan plan = new ExecutionPlan(), chain = new ExecutionPlan(), tailChain = new ExecutionPlan();
		PlanStep first = plan.add(new EndTextNode(false)), old = plan.add(new EndTextNode(false));
		PlanStep last = plan.add(new EndTextNode(true));
		PlanStep replacement = chain.add(new EndTextNode(false)), following = chain.add(new EndTextNode(false));
		// replacement heads a two-step chain, so following is spliced in after it.
		plan.replaceAll(old, replacement);
		assertArrayEquals(new PlanStep[] {first, replacement, following, last}, plan.toArray());

		// Replacing the tail: the chain's last step becomes the tail, linked back, and the old tail is removed.
		PlanStep end = tailChain.add(new EndTextNode(true)), endFollowing = tailChain.add(new EndTextNode(true));
		plan.replaceAll(last, end);
		// The new step lands after endFollowing, which shows that the plan's tail moved to the end
		// of the spliced chain.
		PlanStep added = plan.add(new EndTextNode(false));
		assertArrayEquals(new PlanStep[] {first, replacement, following, end, endFollowing, added}, plan.toArray());
		assertTrue(plan.isValid());
		assertFalse(last.isIncludedInPlan());
	}

	@Test
	void replacingAStepWithAStepOfThePlanMovesThatStep()
	{
		ExecutionPlan plan = new ExecutionPlan();
		PlanStep a = plan.add(new EndTextNode(false)), b = plan.add(new EndTextNode(false)), c = plan.add(new EndTextNode(false)), d = plan.add(new EndTextNode(false));
		// Starting from a, b, c, d: replacing b with c gives a, c, d, and replacing c with a then
		// gives a, d, with nothing before a.
		plan.replace(b, c); // with the step after it
		assertTrue(plan.isValid());
		plan.replace(c, a); // with the step before it
		assertTrue(plan.isValid());
		assertNull(a.previous());
		assertArrayEquals(new PlanStep[] {a, d}, plan.toArray());
		PlanStep e = plan.add(new EndTextNode(false));
		// From a, d, e: e moves to the head and replaces a, giving e, d; after f is added, f is
		// replaced by e, giving d, e.
		plan.replace(a, e); // with the tail, from the head
		assertArrayEquals(new PlanStep[] {e, d}, plan.toArray());
		PlanStep f = plan.add(new EndTextNode(false));
		plan.replace(f, e); // with the head, from the tail
		assertArrayEquals(new PlanStep[] {d, e}, plan.toArray());
	}

	@Test
	void movingABlockFromOrToAnEndOfThePlanMovesTheHeadAndTail()
	{
		ExecutionPlan plan = new ExecutionPlan();
		PlanStep a = plan.add(new EndTextNode(false)), b = plan.add(new EndTextNode(false)), c = plan.add(new EndTextNode(false));
		// From a, b, c: a goes after c, giving b, c, a; a then goes after b, giving b, a, c, and d
		// is appended.
		plan.moveToAfter(a, c); // the head goes after the tail
		assertArrayEquals(new PlanStep[] {b, c, a}, plan.toArray());
		plan.moveToAfter(a, b); // the tail goes between
		PlanStep d = plan.add(new EndTextNode(false));
		assertArrayEquals(new PlanStep[] {b, a, c, d}, plan.toArray());
		assertTrue(plan.isValid());
		// A null target moves the step to the head: d, b, a, c, then a, d, b, c, and a stays at
		// the head on the third call, so e is appended last.
		plan.moveToAfter(d, null); // the tail goes to the head
		plan.moveToAfter(a, null); // a middle step goes to the head
		plan.moveToAfter(a, null); // the head stays
		assertTrue(plan.isValid());
		PlanStep e = plan.add(new EndTextNode(false));
		assertArrayEquals(new PlanStep[] {a, d, b, c, e}, plan.toArray());
	}

	@Test
	void deletingStepsFromAnEndOfThePlanRemovesAndNotifiesJustThem()
	{
		ExecutionPlan plan = new ExecutionPlan();
		PlanStep a = plan.add(new EndTextNode(false)), b = plan.add(new EndTextNode(false)), c = plan.add(new EndTextNode(false));
		// From a, b, c, the range a to b is removed, which makes c the head.
		plan.deleteAll(a, b, true); // a range from the head
		assertNull(c.previous());
		assertFalse(a.isIncludedInPlan() || b.isIncludedInPlan());
		assertArrayEquals(new PlanStep[] {c}, plan.toArray());

		plan.increaseScope();
		PlanStep nested = plan.add(new EndTextNode(false));
		plan.decreaseScope();
		PlanStep d = plan.add(new EndTextNode(false)), e = plan.add(new EndTextNode(false));
		// c and its nested step go together, and then the tail e goes, leaving only d; g is
		// appended after it.
		plan.deleteAll(c, true); // the head step and its nested step
		plan.deleteAll(e, true); // the tail step
		assertFalse(c.isIncludedInPlan() || nested.isIncludedInPlan() || e.isIncludedInPlan());
		PlanStep g = plan.add(new EndTextNode(false));
		assertArrayEquals(new PlanStep[] {d, g}, plan.toArray());

		plan.increaseScope();
		plan.add(new EndTextNode(false));
		plan.decreaseScope();
		// g's nested step is the tail, so deleting g must reset the tail to d before h and i are
		// added and deleted as a range, leaving d, j.
		plan.deleteAll(g, true); // a step whose nested steps run to the tail
		PlanStep h = plan.add(new EndTextNode(false)), i = plan.add(new EndTextNode(false));
		plan.deleteAll(h, i, true); // a range to the tail
		PlanStep j = plan.add(new EndTextNode(false));
		assertArrayEquals(new PlanStep[] {d, j}, plan.toArray());
	}

	@Test
	void deletingTheOnlyStepLeavesAnEmptyPlan()
	{
		ExecutionPlan plan = new ExecutionPlan();
		// Deleting the only step clears the tail as well as the head.
		plan.delete(plan.add(new EndTextNode(false)));
		assertNull(plan.tail());
		plan.add(new EndTextNode(false));
		Iterator<PlanStep> steps = plan.physicalSteps();
		steps.next();
		// Removing through the iterator of physical steps must also leave the plan with no head.
		steps.remove(); // through the iterator
		assertNull(plan.head());
		plan.add(new EndTextNode(false));
		plan.deleteLast();
		assertNull(plan.head());
	}

	@Test
	void aRestrictionSetSkipsAnOrGroupLeftEmpty()
	{
		Restrict first = new Restrict(null, new RestrictionGroup(0, 0, true), null, false);
		Restrict second = new Restrict(null, new RestrictionGroup(0, 1, false), null, false);
		RestrictionSet set = new RestrictionSet();
		set.add(first);
		set.add(second);
		set.remove(first);
		// Each of the two iterator orders must skip the group that first left empty and yield
		// second alone.
		for (Iterator<?> i : new Iterator<?>[] {set.iterator(true), set.iterator(false)})
		{
			assertSame(second, i.next());
			assertFalse(i.hasNext());
		}
	}

	@Test
	void setCompareRewriteKeepsTheResult() throws Exception
	{
		// The where clause compares $i with a sequence, a general comparison, and this is the case
		// the set-compare rewrite is expected to handle.
		String query = "for $i in 1 to 20 where $i = (2, 3, 5, 7, 11, 13, 17, 19) return $i";
		Names unoptimized = new Names(), optimized = new Names();
		// Level "0" gives the unoptimized output used as the expected result, with set-compare not
		// applied.
		String expected = run(query, "0", unoptimized);
		assertEquals("2 3 5 7 11 13 17 19", expected);
		assertFalse(unoptimized.m_applied.contains("set-compare"));

		assertEquals(expected, run(query, null, optimized));
		// The list of applied names is the failure message, so a missing rewrite shows what was
		// applied instead.
		assertTrue(optimized.m_applied.contains("set-compare"), optimized.m_applied.toString());
	}
}
