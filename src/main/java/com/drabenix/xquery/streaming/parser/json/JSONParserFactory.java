/*
 * Builds a new JSONParser bound to the given uri for each newParser call, and gives every content
 * type the JSON simple name.
 */
package com.drabenix.xquery.streaming.parser.json;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.ContentTypeSimpleName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.AbstractParserFactory;
import com.drabenix.xquery.streaming.Parser;

public class JSONParserFactory extends AbstractParserFactory
{
  public Parser newParser(QueryRuntime queryRuntime,
                          CharArrayReference uri,
                          CharArrayReference name)
    throws TLException
  {
    return new JSONParser(uri);
  }

  @Override
  public CharArrayReference simpleName(CharArrayReference contentType)
  {
    // The same result whatever contentType is passed.
    return ContentTypeSimpleName.JSON;
  }
}
