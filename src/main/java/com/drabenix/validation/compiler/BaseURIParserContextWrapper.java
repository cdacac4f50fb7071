package com.drabenix.validation.compiler;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.DelegatingParserContext;
import com.drabenix.xml.parser.ParserContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A parser context that resolves relative URIs against the base URI of the document being read
 * before the wrapped context reads them.
 */
public class BaseURIParserContextWrapper extends DelegatingParserContext
{
  private URI m_baseURI;

  public BaseURIParserContextWrapper(ParserContext context)
  {
    super(context);
  }

  /**
   * Takes the base URI from the URI of the document; a URI that does not parse leaves none.
   */
  public final void extractBaseURI(Object documentURI)
  {
    try
    {
      // Surrounding blanks are trimmed. A null or blank URI leaves no base, so later URIs pass
      // through unchanged.
      m_baseURI = documentURI == null || documentURI.toString().trim().isEmpty() ? null : new URI(documentURI.toString().trim());
    }
    catch (Exception e)
    {
      // Catches URISyntaxException among others, so a bad document URI never stops the read.
      m_baseURI = null;
    }
  }

  /**
   * uri resolved against the base URI; as it is when there is none or it is absolute.
   */
  public final CharArrayReference resolve(CharArrayReference uri)
  {
    if (uri == null || m_baseURI == null)
    {
      return uri;
    }
    try
    {
      // For example, base "schemas/main.xsd" and "types.xsd" give "schemas/types.xsd". The result
      // is a new CharString, not the argument.
      return new CharString(m_baseURI.resolve(uri.toString().trim()).toString());
    }
    catch (IllegalArgumentException e)
    {
      // A URI that does not parse goes on exactly as given, untrimmed.
      return uri;
    }
  }

  /**
   * The locations resolved; a location that is not a CharArrayReference (an xs:string) is taken
   * by its string value.
   */
  private Iterator<CharArrayReference> resolve(Iterator<?> locations)
  {
    // Drains the given iterator up front, so it cannot be read again afterwards.
    List<CharArrayReference> result = new ArrayList<>();

    // A null iterator yields an empty one, never null.
    while (locations != null && locations.hasNext())
    {
      Object location = locations.next();
      result.add(resolve(location instanceof CharArrayReference ? (CharArrayReference)location
        : new CharString(String.valueOf(location))));
    }
    return result.iterator();
  }

  public InputStream read(CharArrayReference uri) throws IOException, TLException
  {
    return super.read(resolve(uri));
  }

  public InputStream read(CharArrayReference uri, Iterator<CharArrayReference> locations)
    throws IOException, TLException
  {
    // Only the locations are resolved here; uri is passed on as given.
    return super.read(uri, resolve((Iterator<?>)locations));
  }

  public void read(CharArrayReference uri, OutputSequence outputSequence) throws IOException, TLException
  {
    super.read(resolve(uri), outputSequence);
  }

  public void read(CharArrayReference uri, Iterator<CharArrayReference> locations, OutputSequence outputSequence)
    throws IOException, TLException
  {
    // As above, uri is passed on unresolved.
    super.read(uri, resolve((Iterator<?>)locations), outputSequence);
  }
}
