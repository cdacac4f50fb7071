package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is its own class so it isn't plugged up by the existing
 * application specific headers.
 *
 */
public class MessageHeader
{
  /**
   * This is the header name for the content type of the input/output.
   */
  public static final CharArrayReference CONTENT_TYPE_HEADER_NAME = new CharString("Content-Type");

  /*
   * This is a Map of all the headers that we have.  This will allow
   * us to add found headers to the headers.
   */
  private Map<CharArrayReference, CharArrayReference> m_headers;



  /**
   * The default constructor.
   */
  public MessageHeader()
  {
    // Keys compare by CharArrayReference equality, so lookups need the same name form that was
    // stored.
    m_headers = new HashMap<>();
  }

  /**
   * This constructors allows for the message headers to be cloned.
   * 
   * @param headers The MessageHeader to clone.
   */
  public MessageHeader(MessageHeader headers)
  {
    Map<CharArrayReference, CharArrayReference> map = headers.m_headers;

    m_headers = new HashMap<>();

    for(Map.Entry<CharArrayReference, CharArrayReference> e : map.entrySet() )
    {
      // Keys and values are copied so the clone does not share buffers with the source; a null
      // value is kept as null.
      CharArrayReference value = e.getValue();
      m_headers.put(e.getKey().copy(false), value == null ? null : value.copy(false));
    }
  }

  /**
   * This method clears all the headers, so it can be reused by one of the
   * asynchronous requests.
   */
  public void clear()
  {
    m_headers.clear();
  }

  /**
   * Use this method to add a map of header names and values to the headers
   * that we have stored.
   *
   * @param headers The headers to add.
   */
  public void addHeaders(Map<String, List<String>> headers)
  {
    assert headers != null :
      "MessageHeader::addHeaders(): headers is null.";

    // One buffer is reused across headers and reset each pass, and each value is copied out before
    // it is stored.
    UnsyncStringBuffer sb = new UnsyncStringBuffer();

    for (Map.Entry<String, List<String>> e : headers.entrySet() )
    {
      String key = e.getKey();

      /*
       * java's http url connection is an implementation of
       * java.net.UrlConnection. In the response header map it used the
       * key "null" to store the response status line.
       */
      if (key != null)
      {
        // Multiple values for one header are joined with no separator, for example "a" and "b"
        // give "ab".
        sb.setLength(0);
        List values = e.getValue();

        if (values != null)
        {
          int vCount = values.size();

          for (int vIndex = 0; vIndex < vCount; vIndex++)
          {
            sb.append((String)values.get(vIndex));
          }
        }

        // A header with no values or only empty values is still recorded, with a null value.
        if (sb.length() > 0)
        {
          addHeader(new CharString(key), sb.copy(false));
        }
        else
        {
          addHeader(new CharString(key), null);
        }
      }
    }
  }

  /**
   * Add the header name and value to the headers Collection. This will only
   * add one header to the collection, so if we receive Content-Type headers
   * several times, the first one is only kept.
   *
   * @param name The header to add.
   * @param value The value of the header we want to add.
   */
  public void addHeader(CharArrayReference name, CharArrayReference value)
  {
    // First value wins: a later header with the same name, even one with a non-null value, is
    // ignored.
    if (m_headers.containsKey(name) == false)
    {
      m_headers.put(name, value);
    }
  }

  /**
   * This method will return the value of the header given the name of the
   * header. This method returns null when the header doesn't exist in the
   * headers collection.
   *
   * @param name The name of the header.
   * @return The header's value if it exists, null if it does not.
   */
  public CharArrayReference getHeader(CharArrayReference name)
  {
    return m_headers.get(name);
  }

  /**
   * This method returns an iterator of all the headers.
   *
   * @return An iterator.
   */
  public final Iterator<Map.Entry<CharArrayReference, CharArrayReference>> iterator()
  {
    // The entries are live; removing through the iterator changes this header set.
    return m_headers.entrySet().iterator();
  }

  public final Set<Map.Entry<CharArrayReference, CharArrayReference>> entries()
  {
    return m_headers.entrySet();
  }
}
