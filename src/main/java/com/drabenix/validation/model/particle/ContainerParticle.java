/*
 * Keeps a model group's particles in a list, in the order add appends them. getCount and
 * getParticles read that list, and subclasses such as AllParticle check a particle in add before
 * calling this append.
 */
package com.drabenix.validation.model.particle;

import com.drabenix.error.ValidationException;
import com.drabenix.validation.ValidationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * A model group: its particles in order.
 */
public abstract class ContainerParticle extends Particle
{
  private final List<Particle> m_particles = new ArrayList<>();

  public final int getCount()
  {
    return m_particles.size();
  }

  public final Particle[] getParticles()
  {
    // Returns a newly built array on each call, so changing it leaves the group's own list as it
    // was.
    return m_particles.toArray(new Particle[m_particles.size()]);
  }

  /**
   * Appends particle to the group.
   */
  public void add(ValidationContext context, Particle particle) throws ValidationException
  {
    assert particle != null : "ContainerParticle::add(): particle is null.";

    m_particles.add(particle);
  }
}
