package com.drabenix.validation.model.particle;

/**
 * A choice group: one of its particles.
 */
public class ChoiceParticle extends ContainerParticle
{
  public int getClassId()
  {
    // Class id 5 is a choice in the table Particle lists.
    return 5;
  }
}
