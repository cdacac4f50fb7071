package com.drabenix.xquery.language;

import com.drabenix.error.TLException;
import com.drabenix.xquery.XQueryVersion;

import java.util.Iterator;

/**
 * Turns XQuery input into a list of tokens held in a token model.
 */
public interface Lexxer
{
  /**
   * Create a token list from given stream.
   * 
   * @param tokenModel token model in which to construct token list
   * @throws TLException on errors.
   */
  public void lexx(TokenModel tokenModel)
    throws TLException;
  
  /**
   * Create a token list from given stream
   * 
   * @param tokenModel token model in which to construct token list
   * @param strictMode whether to lexx in strict mode
   * 
   * @throws TLException on errors.
   */
  public void lexx(TokenModel tokenModel, boolean strictMode)
    throws TLException;

  /**
   * Get parsed tokens.
   * 
   * @return parsed tokens
   * @throws TLException on errors
   */
  public Iterator<Token> getTokens()
    throws TLException;
  
  /** 
   * Return the current version.
   * @return the current version
   */
  public XQueryVersion getXQueryVersion();
    
}
// end of file
