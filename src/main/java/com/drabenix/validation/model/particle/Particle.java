package com.drabenix.validation.model.particle;

import com.drabenix.validation.Element;

/**
 * A term of a content model with its occurrence range. Class ids: 1 sequence, 2 element,
 * 3 wildcard, 4 all, 5 choice. An unbounded maximum is Integer.MAX_VALUE.
 */
public abstract class Particle
{
  /**
   * An unbounded maximum is larger than every bounded one, so it fails any "maximum > n" test, as
   * in AllParticle.
   */
  public static final int UNBOUNDED = Integer.MAX_VALUE;

  /**
   * A particle occurs exactly once until setOccurrence changes it.
   */
  private int m_minimum = 1;
  private int m_maximum = 1;

  public abstract int getClassId();

  public final int getMinimum()
  {
    return m_minimum;
  }

  public final int getMaximum()
  {
    return m_maximum;
  }

  /**
   * Both values are stored as given, with no range check; minimum above maximum is not caught
   * here.
   */
  public final void setOccurrence(int minimum, int maximum)
  {
    m_minimum = minimum;
    m_maximum = maximum;
  }

  /**
   * The children of a group, else null.
   */
  public Particle[] getParticles()
  {
    return null;
  }

  /**
   * The element declaration of an element particle, else null.
   */
  public Element getElement()
  {
    return null;
  }
}
