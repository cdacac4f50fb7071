/*
 * Carries a Wildcard as a content-model particle with class id 3. Its occurrence range comes from
 * Particle and defaults to exactly once.
 */
package com.drabenix.validation.model.particle;

import com.drabenix.validation.Wildcard;

/**
 * An element wildcard (xs:any).
 */
public class WildcardParticle extends Particle
{
  private final Wildcard m_wildcard;

  public WildcardParticle(Wildcard wildcard)
  {
    m_wildcard = wildcard;
  }

  public int getClassId()
  {
    return 3;
  }

  public final Wildcard getWildcard()
  {
    return m_wildcard;
  }
}
