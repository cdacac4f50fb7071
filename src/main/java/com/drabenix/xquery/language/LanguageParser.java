package com.drabenix.xquery.language;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

/**
 * A LanguageParser is capable of parsing queries created in the same language.
 * Example, If an implementation knows how to parse XQuery, the such an
 * implementation would be an XQueryParser.
 * 
 */
public interface LanguageParser {
	/**
	 * Called by the framework when the LanguageParser becomes active.
	 * 
	 */
	void initialize();

	/**
	 * Called by the framework when the LanguageParser is exiting.
	 * 
	 */
	void destroy();

	/**
	 * Parses the provided query and returns the parsed query.
	 * 
	 * @param query The query to parse.
	 * @return The parsed query.
	 * @throws TLException - If an issue occurs while parsing the query.
	 */
	Object parse(CharArrayReference query) throws TLException;
	
  /**
   * Parses the provided query and returns the parsed query.
   * 
   * @param query The query to parse.
   * @param tokenModel - A TokenModel for the provided query. This must be a non-lazy TokenModel.
   * @return The parsed query.
   * @throws TLException - If an issue occurs while parsing the query.
   */
  Object parse(CharArrayReference query,TokenModel tokenModel) throws TLException;

  /**
   * Returns the TokenModel used to parse the query, or null.
   */
  TokenModel getTokenModel();
}
