/*
 * Wraps another text model so the document's header details are reported before its text. On the
 * first process call each header field that is present goes to the listener as a named property,
 * then every call, the first included, is passed to the wrapped model. begin is forwarded and
 * hints are ignored.
 */
package com.drabenix.xquery.streaming.parser.text;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSString;

public class GutenbergTextModel implements TextModel
{
  private final GutenbergTextModelFactory.Header m_header;

  private final TextModel m_textModel;

  /**
   * Set on the first process call and never cleared, not even by begin, so the header is emitted
   * at most once per instance.
   */
  private boolean m_isHeaderOutput;

  public GutenbergTextModel(final GutenbergTextModelFactory.Header header,
                            final TextModel textModel) 
  {
    m_header    = header;
    m_textModel = textModel;
  }

  /** {@inheritDoc} */
  @Override
  public void begin()
  {
    m_textModel.begin();
  }

  /** {@inheritDoc} */
  @Override
  public void hint(Hint hint)
  {
    // not used
  }

  /** {@inheritDoc} */
  @Override
  public boolean usesNestedItems()
  {
    return true;
  }

  /** {@inheritDoc} */
  @Override
  public void process(TextListener listener, CharArrayReference value,
                      boolean finished) throws TLException
  {
    if (!m_isHeaderOutput)
    {
      m_isHeaderOutput = true;
      // The same XSString is attached to each string field in turn, so the listener sees one
      // object holding a new value per call.
      XSString string = new XSString();
      if (m_header.m_title != null)
      {
        string.attach(m_header.m_title);
        listener.property("title", string);
      }
      if (m_header.m_author != null)
      {
        string.attach(m_header.m_author);
        listener.property("author", string);
      }
      if (m_header.m_editor != null)
      {
        string.attach(m_header.m_editor);
        listener.property("editor", string);
      }
      if (m_header.m_translator != null)
      {
        string.attach(m_header.m_translator);
        listener.property("translator", string);
      }
      if (m_header.m_language != null)
      {
        string.attach(m_header.m_language);
        listener.property("language", string);
      }
      // The release date is passed as stored, while the ebook number is wrapped in a new
      // XSInteger.
      if (m_header.m_releaseDate != null)
        listener.property("release-date", m_header.m_releaseDate);
      if (m_header.m_ebook != null)
        listener.property("ebook", new XSInteger(m_header.m_ebook));
    }
    m_textModel.process(listener, value, finished);
  }
}
