/*
 * Validates sequences of child elements against a particle tree. For most roots the tree is
 * compiled once, lazily and under a lock, into a nondeterministic automaton stored as three
 * parallel per-state lists. Each ContentModelState then holds a BitSet of live states: accept
 * advances it by one element and closes it over empty moves, and complete looks for the final
 * state. A root with class id 4 builds no automaton; its state holds one occurrence count per
 * child particle, so children may come in any order.
 */
package com.drabenix.validation.model;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ContentModel;
import com.drabenix.validation.ContentModelState;
import com.drabenix.validation.Element;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.Wildcard;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.model.particle.AtomicParticle;
import com.drabenix.validation.model.particle.Particle;
import com.drabenix.validation.model.particle.WildcardParticle;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * A content model given by a particle tree. The tree is turned into an automaton (states joined
 * by empty moves and by element or wildcard particles) whose set of current states a
 * ContentModelState holds; a root all group keeps a count per particle instead.
 */
public class ParticleModel implements ContentModel
{
  private final Particle m_root;
  /** Per state: empty moves, then the particles leaving it and their targets. */
  private List<List<Integer>> m_empty;
  private List<List<Particle>> m_particles;
  private List<List<Integer>> m_targets;
  /**
   * This is the end state of the whole tree; content is complete only when this state is live.
   */
  private int m_final;

  public ParticleModel(Particle root)
  {
    m_root = root;
  }

  public final Particle getRoot()
  {
    return m_root;
  }

  private boolean isAll()
  {
    return m_root.getClassId() == 4;
  }

  public ContentModelState newContext()
  {
    if (isAll())
    {
      return new ContentModelState(new int[m_root.getParticles().length]);
    }
    // Every state this model creates shares one automaton, so it is built once under this lock;
    // the first newState call makes state 0, which is therefore the start.
    synchronized (this)
    {
      if (m_empty == null)
      {
        m_empty = new ArrayList<>();
        m_particles = new ArrayList<>();
        m_targets = new ArrayList<>();
        m_final = build(m_root, newState());
      }
    }
    BitSet start = new BitSet();
    start.set(0);
    return new ContentModelState(close(start));
  }

  public void accept(ValidationContext context, SchemaComponent component, ContentModelState state, QName name)
    throws TLException
  {
    String key = Wildcard.key(name);

    if (isAll())
    {
      int[] counts = (int[])state.getData();
      Particle[] particles = m_root.getParticles();
      for (int i = 0; i < particles.length; i++)
      {
        // The first child that matches and is below its maximum takes the element; a matching
        // child already at its maximum lets a later matching child try.
        Element element = ((AtomicParticle)particles[i]).match(key);
        if (element != null && counts[i] < particles[i].getMaximum())
        {
          counts[i]++;
          state.setCurrentScope(element, 0);
          return;
        }
      }
      reject(context, component, state, name);
      return;
    }

    BitSet current = (BitSet)state.getData();
    BitSet next = new BitSet();
    SchemaComponent scope = null;
    int processingModel = 0;
    boolean isMatched = false;

    // Every live state's outgoing particles are tried, and each match adds its target, so
    // ambiguous content keeps all of its paths alive.
    for (int s = current.nextSetBit(0); s >= 0; s = current.nextSetBit(s + 1))
    {
      List<Particle> particles = m_particles.get(s);
      for (int i = 0; i < particles.size(); i++)
      {
        Particle particle = particles.get(i);
        Element element = particle instanceof AtomicParticle ? ((AtomicParticle)particle).match(key) : null;
        boolean isWildcard = element == null && particle instanceof WildcardParticle
          && ((WildcardParticle)particle).getWildcard().allows(name);

        if (element != null || isWildcard)
        {
          // Only the first match decides the scope and processing model; a wildcard match gives a
          // null scope and its process contents value.
          if (!isMatched)
          {
            scope = element;
            processingModel = isWildcard ? ((WildcardParticle)particle).getWildcard().getProcessContents() : 0;
            isMatched = true;
          }
          next.set(m_targets.get(s).get(i));
        }
      }
    }
    if (!isMatched)
    {
      // On a mismatch the live set is left unchanged, so the next sibling is checked against the
      // same position.
      reject(context, component, state, name);
      return;
    }
    state.setData(close(next));
    state.setCurrentScope(scope, processingModel);
  }

  private void reject(ValidationContext context, SchemaComponent component, ContentModelState state, QName name)
    throws TLException
  {
    state.setCurrentScope(null, 2);
    context.error(ValidationConstraint.unexpectedElement(name.toString(), String.valueOf(component)));
  }

  public void complete(ValidationContext context, SchemaComponent component, ContentModelState state)
    throws TLException
  {
    boolean isComplete;

    if (isAll())
    {
      int[] counts = (int[])state.getData();
      Particle[] particles = m_root.getParticles();
      boolean isEmpty = true;
      isComplete = true;
      for (int i = 0; i < particles.length; i++)
      {
        isComplete = isComplete && counts[i] >= particles[i].getMinimum();
        isEmpty = isEmpty && counts[i] == 0;
      }
      // An all group with minimum 0 is also complete when no child appeared at all, even if some
      // children have a nonzero minimum.
      isComplete = isComplete || (isEmpty && m_root.getMinimum() == 0);
    }
    else
    {
      isComplete = ((BitSet)state.getData()).get(m_final);
    }
    if (!isComplete)
    {
      context.error(ValidationConstraint.incompleteContent(String.valueOf(component)));
    }
  }

  private int newState()
  {
    m_empty.add(new ArrayList<>());
    m_particles.add(new ArrayList<>());
    m_targets.add(new ArrayList<>());
    return m_empty.size() - 1;
  }

  private void empty(int from, int to)
  {
    m_empty.get(from).add(to);
  }

  /**
   * Adds the states for particle with its occurrence range after start; returns the end state.
   */
  private int build(Particle particle, int start)
  {
    int current = start;
    int minimum = particle.getMinimum();
    int maximum = particle.getMaximum();

    // This unrolls the occurrence range: for minimum 1 and maximum 3, one required copy is
    // chained, then two optional copies, each preceded by an empty move to the end state, so 1, 2
    // or 3 occurrences all reach it.
    for (int i = 0; i < minimum; i++)
    {
      current = buildOnce(particle, current);
    }
    if (maximum == Particle.UNBOUNDED)
    {
      // After the required copies an unbounded particle gets a loop state; one copy runs from that
      // state back to it, and the loop state serves as the end.
      int loop = newState();
      empty(current, loop);
      empty(buildOnce(particle, loop), loop);
      return loop;
    }
    int end = newState();
    for (int i = minimum; i < maximum; i++)
    {
      empty(current, end);
      current = buildOnce(particle, current);
    }
    empty(current, end);
    return end;
  }

  private int buildOnce(Particle particle, int start)
  {
    Particle[] children = particle.getParticles();

    if (children == null)
    {
      int end = newState();
      m_particles.get(start).add(particle);
      m_targets.get(start).add(end);
      return end;
    }
    // Class id 5 children all start from the same state and join one end state, so each child is
    // an alternative; with no children an empty move lets empty content through.
    if (particle.getClassId() == 5)
    {
      int end = newState();
      for (Particle child : children)
      {
        empty(build(child, start), end);
      }
      if (children.length == 0)
      {
        empty(start, end);
      }
      return end;
    }
    // Any other group chains its children in order.
    int current = start;
    for (Particle child : children)
    {
      current = build(child, current);
    }
    return current;
  }

  /**
   * Adds every state reachable through empty moves.
   */
  private BitSet close(BitSet states)
  {
    // Uses a stack of states and extends the given BitSet in place; a state already set is not
    // queued again, so empty-move cycles end.
    List<Integer> pending = new ArrayList<>();

    for (int s = states.nextSetBit(0); s >= 0; s = states.nextSetBit(s + 1))
    {
      pending.add(s);
    }
    while (!pending.isEmpty())
    {
      int s = pending.remove(pending.size() - 1);
      for (int target : m_empty.get(s))
      {
        if (!states.get(target))
        {
          states.set(target);
          pending.add(target);
        }
      }
    }
    return states;
  }
}
