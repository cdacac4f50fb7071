package com.drabenix.xquery.compile.arithmetic;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.error.TypeException;

/**
 * QueryRuntime-bound class to hold various runtime query options.
 * This class resolves the query options only once and can be used to test
 * for these runtime options more efficiently.
 */
public final class NativeArithmetic
{
  // The QueryRuntime we're attached to provides access to the runtime options
  private final QueryRuntime  m_queryRuntime;

  // these values are lazily loaded
  private Boolean             m_useNativeArithmetic;    // do we use native arithmetic?
  /**
   * Null means the option has not been read yet.
   */
  private Boolean             m_forceNativeArithmetic;  // alternatively is native arithmetic forced?
  /**
   * Valid only after forceNativeArithmetic has returned true.
   */
  private int                 m_forcedNativeType;       // forced native arithmetic type
  
  /**
   * Create a new NativeArithmetic object that is bound to the specified QueryRuntime.
   * @param queryRuntime  The QueryRuntime, cannot be null.
   */
  public NativeArithmetic(QueryRuntime queryRuntime)
  {
    m_queryRuntime = queryRuntime;
  }

  /**
   * @return true if native arithmetics are enabled
   */
  public final boolean useNativeArithmetic()
  {
    if (m_useNativeArithmetic == null)
    {
      try
      {
        m_useNativeArithmetic = XQueryOptions.getBooleanOption(m_queryRuntime, XQueryOptions.USE_NATIVE_ARITHMETIC, false);
      }
      catch (TLException tlE)
      {
        // A failed lookup leaves the field null, and the unboxing below then throws; the assertion
        // flags this earlier in development builds.
        assert false;
      }
    }
    // Forced arithmetic takes priority, so the optional mode reports false whenever forcing is
    // active.
    return m_useNativeArithmetic && !forceNativeArithmetic();
  }

  /**
   * @return true if native arithmetics are required and forced
   */
  public final boolean forceNativeArithmetic()
  {
    if (m_forceNativeArithmetic == null)
    {
      // Presence of the option alone turns forcing on; its value only selects the type.
      CharArrayReference tlString = m_queryRuntime.getOption(XQueryOptions.FORCE_NATIVE_ARITHMETIC);
      if (tlString != null) 
      {
        m_forceNativeArithmetic = Boolean.TRUE;
        if (tlString.equals(XQueryOptions.INT))
          m_forcedNativeType = 32;
        else
        if (tlString.equals(XQueryOptions.LONG))
          m_forcedNativeType = 35;
        else
        if (tlString.equals(XQueryOptions.DOUBLE))
          m_forcedNativeType = 18;
        else
        {
          // Any value not matching the other three ends up as float when assertions are disabled.
          assert (tlString.equals(XQueryOptions.FLOAT));
          m_forcedNativeType = 22;
        }
      }
      else
        m_forceNativeArithmetic = Boolean.FALSE;
    }
    return m_forceNativeArithmetic;
  }

  /**
   * @return forced native type
   *  @see BaseAtomicType#XS_DOUBLE
   *  @see BaseAtomicType#XS_FLOAT
   *  @see BaseAtomicType#XS_INT
   *  @see BaseAtomicType#XS_LONG
   */
  public final int getForcedNativeType()
  {
    // Calling this before forceNativeArithmetic has returned true trips the assertion, or returns
    // the default of 0 when assertions are off.
    assert (m_forceNativeArithmetic != null && m_forceNativeArithmetic);
    return m_forcedNativeType;
  }
  
  /**
   * Issues a potential precision loss warning for the given sequence,
   * using the forced native arithmetic type.
   */
  public void notifyOfPrecision(Sequence seq) throws TLException
  {
    notifyOfPrecision(seq, getForcedNativeType());
  }
  /**
   * Issues a potential precision loss warning for the given sequence,
   * using the given native arithmetic type.
   */
  public void notifyOfPrecision(Sequence seq, int nativeType) throws TLException
  {
    String precision;
    switch (nativeType)
    {
    case 18:  precision = "double (64 bit)"; break;
    case 22:   precision = "float (32 bit)"; break;
    case 32:     precision = "int (32 bit signed)"; break;
    case 35:    precision = "long (64 bit signed)"; break;
    // An unknown type is reported as int so that a warning is still issued.
    default: // That's all we support up to now...
      assert false;
      precision = "int (32 bit signed)";
    }
    m_queryRuntime.warning(TypeException.potentialLossOfPrecision(seq.getLexicalValue().toString(), precision));
  }
}
