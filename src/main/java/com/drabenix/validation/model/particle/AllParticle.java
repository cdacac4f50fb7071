package com.drabenix.validation.model.particle;

import com.drabenix.error.ValidationException;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.ValidationConstraint;

/**
 * An all group: its element particles, each at most once, in any order.
 */
public class AllParticle extends ContainerParticle
{
  public int getClassId()
  {
    return 4;
  }

  /**
   * Only element particles occurring at most once may be added.
   */
  public void add(ValidationContext context, Particle particle) throws ValidationException
  {
    // Class id 2 is an element particle. Any maximum above 1, UNBOUNDED included, is rejected
    // before the particle can join the group.
    if (particle.getClassId() != 2 || particle.getMaximum() > 1)
    {
      throw ValidationConstraint.invalidSchema("an all group holds only elements occurring at most once");
    }
    super.add(context, particle);
  }
}
