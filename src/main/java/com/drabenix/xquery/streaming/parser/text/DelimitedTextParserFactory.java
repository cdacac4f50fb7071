/*
 * Picks the settings for a delimited text parser from the content type: four content type strings
 * map to a comma set and a tab set. When no type or auto is given, the type is first derived from
 * the filename's extension. The comma set reads no header row by default, the tab set takes the
 * first row as column names.
 */
package com.drabenix.xquery.streaming.parser.text;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.ContentTypeSimpleName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.AbstractParserFactory;
import com.drabenix.xquery.streaming.Parser;
import com.drabenix.xquery.streaming.parser.AutoParserFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * A parser factory that detects delimited text and creates an appropriate
 * parser.
 *
 */
public class DelimitedTextParserFactory
  extends AbstractParserFactory
{
  private static final Map<CharSequence, DelimitedTextProperties> DELIMITER_MAP =
    new HashMap<CharSequence, DelimitedTextProperties>();

  static
  {
    final DelimitedTextProperties CSV =
      new DelimitedTextProperties(ContentType.TEXT_COMMA_SEPARATED_VALUES,
                                  ',', 
                                  false, false);
    // Only the tab set has whitespace trimming set.
    final DelimitedTextProperties TSV =
      new DelimitedTextProperties(ContentType.TEXT_TAB_SEPARATED_VALUES,
                                  '\t',
                                  true, true);
    DELIMITER_MAP.put("text/csv",CSV);
    DELIMITER_MAP.put("text/comma-separated-values",CSV);
    DELIMITER_MAP.put("text/tsv",TSV);
    DELIMITER_MAP.put("text/tab-separated-values",TSV);
  }

  /** {@inheritDoc} */
  public Parser newParser(QueryRuntime runtime,
                          CharArrayReference filename,
                          CharArrayReference contentType)
    throws TLException
  {
    // The extension reference is released once the content type has been found from it.
    if (contentType == null || 
        contentType.equals("auto"))
    {
      CharArrayReference ext =
        AutoParserFactory.getExtension(filename, true);
      contentType = ContentType.getContentType(ext);
      ext.release();
      ext = null;
    }
    // Callers must pass one of the four registered types; the assert checks this only with
    // assertions enabled, and otherwise get would hand the parser constructor a null property set.
    assert DELIMITER_MAP.containsKey(contentType) :
      "Only registered content types should pass to this factory.";
    return new DelimitedTextParser(runtime, DELIMITER_MAP.get(contentType));
  }

  /** {@inheritDoc} */
  public CharArrayReference simpleName(CharArrayReference contentType)
  {
    // Every content type gets the plain text simple name.
    return ContentTypeSimpleName.PLAIN_TEXT;
  }

  /**
   * Properties used to parameterize delimited text parsers.
   */
  static final class DelimitedTextProperties
  {
    /** The specific content-type that triggers this instance */
    final CharArrayReference m_contentType;
    /** The character that separates columns */
    final char m_delimiter; 
    /** Whether whitespace should be trimmed. */
    final boolean m_isWhitespaceTrimmed;
    /** Whether the first row is a header row */
    final boolean m_isFirstRowNames;

    DelimitedTextProperties(final CharArrayReference contentType, 
                            final char delimiter,
                            final boolean isWhitespaceTrimmed,
                            final boolean isFirstRowNames)
    {
      m_contentType = contentType;
      m_delimiter = delimiter;
      m_isWhitespaceTrimmed = isWhitespaceTrimmed;
      m_isFirstRowNames     = isFirstRowNames;
    }
  }
}
