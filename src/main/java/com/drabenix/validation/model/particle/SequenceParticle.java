package com.drabenix.validation.model.particle;

/**
 * A sequence group: its particles in order.
 */
public class SequenceParticle extends ContainerParticle
{
  public int getClassId()
  {
    // Class id 1 is a sequence in the table Particle lists.
    return 1;
  }
}
