/*
 * Keeps a registry of plain text model factories ordered by priority and binds an input stream to
 * the first one that claims it. bind wraps the stream in a PushbackInputStream sized to the
 * largest getMaximumInspectedBytes of any registered factory and strips a recognized byte order
 * mark. It then calls apply on each factory in ascending priority; the first non-null Reader wins,
 * and newInstance receives whatever that factory stored in the shared payload slot. register and
 * deregister keep the sort order, the buffer size and the general text model current. A factory
 * that does not claim the input is expected to push back what it read, so later factories see the
 * same bytes.
 */
package com.drabenix.xquery.streaming.parser.text;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequenceProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class PlainTextModelFactory
  implements Comparable<PlainTextModelFactory>
{
  /**
   * Among factories whose handlesGeneralText is true, the one with the lowest priority; null when
   * there are none.
   */
  private static PlainTextModelFactory PRIORITY_GENERAL_MODEL = null;

  private static int MINIMUM_FOR_BYTE_ORDER_MARK = 4;

  /**
   * Starts at 4 so the byte order mark bytes can always be pushed back. register only raises it,
   * and deregister recomputes it.
   */
  private static int MAX_INSPECTED_BYTES = MINIMUM_FOR_BYTE_ORDER_MARK;

  private static final List<PlainTextModelFactory> FACTORIES =
    new ArrayList<>();

  /**
   * Lower priority values sort first, so -10 comes before 0.
   */
  public int compareTo(PlainTextModelFactory o)
  {
    if (this.getPriority() < o.getPriority())
    {
      return -1;
    }
    else if (this.getPriority() > o.getPriority())
    {
      return 1;
    }

    return 0;
  }

  public static Object[] bind(QueryRuntime runtime,
                              PropertyAccessor property,
                              InputStream in)
    throws IOException
  {
    // Holds the reader, the model and the pushback stream, in that order; all three stay null when
    // no factory claims the input.
    final Object[] result    = new Object[3];
    final Object[] modelInfo = new Object[1];

    final PushbackInputStream pushable =
      new PushbackInputStream(in,MAX_INSPECTED_BYTES);

    final int size = FACTORIES.size();

    // Runs before any factory, so the factories see the input after any stripped byte order mark.
    final String encoding = getEncodingFromByteOrderMark(pushable);

    for (int i=0; i<size; ++i)
    {
      final PlainTextModelFactory factory =
        FACTORIES.get(i);

      final Reader reader = factory.apply(runtime,
                                          property,
                                          pushable,
                                          encoding,modelInfo);

      if (reader != null)
      {
        result[0] = reader;

        result[1] = factory.newInstance(runtime,
                                        modelInfo[0]);

        result[2] = pushable;
        break;
      }
    }

    return result;
  }

  public abstract TextModel newInstance(QueryRuntime runtime,Object payload);

  public static synchronized void register(PlainTextModelFactory factory)
  {
    FACTORIES.add(factory);
    update(factory);
    // Collections.sort is stable, so factories with equal priority keep their registration order.
    Collections.sort(FACTORIES);
  }

  public static synchronized void deregister(PlainTextModelFactory factory)
  {
    if (FACTORIES.remove(factory))
    {
      // Both values are reset and then rebuilt by replaying update over the remaining factories.
      MAX_INSPECTED_BYTES = MINIMUM_FOR_BYTE_ORDER_MARK;
      PRIORITY_GENERAL_MODEL = null;

      final int size = FACTORIES.size();

      for (int i=0; i<size; ++i)
      {
        update(FACTORIES.get(i));
      }
    }
  }

  protected static PlainTextModelFactory getGeneralTextModel()
  {
    return PRIORITY_GENERAL_MODEL;
  }

  protected abstract int getMaximumInspectedBytes();

  protected int getPriority()
  {
    return 0;
  }

  protected boolean handlesGeneralText()
  {
    return false;
  }

  protected abstract Reader apply(QueryRuntime runtime,
                                  PropertyAccessor property,
                                  PushbackInputStream in,
                                  String byteOrderEncoding,
                                  Object[] payload)
    throws IOException;

  /**
   * An unknown encoding name throws UnsupportedEncodingException to the caller, since there is no
   * fallback here.
   */
  protected static Reader getReaderByDefaultMethod(PropertyAccessor property,
                                                   String byteOrderEncoding,
                                                   PushbackInputStream in)
    throws IOException,UnsupportedEncodingException
  {
      XSString encoding = new XSString();

      // The original encoding property of the input is the first choice,
      // then the byte order mark, then ISO-8859-1.
      try
      {
        property.getProperty(encoding,InputSequenceProperties.
                               ORIGINAL_ENCODING);
      }
      catch (TLException e)
      {
        // Ignored; the fallbacks below apply.
      }

      if (encoding.isEmpty())
      {
        if (byteOrderEncoding != null)
        {
          encoding.attach(byteOrderEncoding);
        }
        else
        {
          encoding.attach("ISO-8859-1");
        }
      }

      return new InputStreamReader(in,encoding.toString());
    }

  private static void update(final PlainTextModelFactory factory)
  {
    MAX_INSPECTED_BYTES =
      Math.max(MAX_INSPECTED_BYTES,factory.getMaximumInspectedBytes());

    // Because the comparison is strict, the first-seen factory keeps its place on a tie.
    if (factory.handlesGeneralText() &&
        (PRIORITY_GENERAL_MODEL == null ||
         factory.getPriority() < PRIORITY_GENERAL_MODEL.getPriority()))
    {
      PRIORITY_GENERAL_MODEL = factory;
    }
  }

  protected static String getEncodingFromByteOrderMark(PushbackInputStream in)
    throws IOException
  {
    final byte[] expanded = new byte[MINIMUM_FOR_BYTE_ORDER_MARK];
    String encoding = null;
    // A single read; bytes not read stay 0 in expanded, and the checks below see them as zero.
    final int size = in.read(expanded);

    final int c1 = expanded[0] & 0xff;
    final int c2 = expanded[1] & 0xff;
    final int c3 = expanded[2] & 0xff;
    final int c4 = expanded[3] & 0xff;

    if (c1 == 0xFF && c2 == 0xFE && (c3 != 0 || c4 != 0))
    {
      encoding = "UTF-16LE";
      // The two BOM bytes are dropped and the rest of what was read is pushed back.
      in.unread(expanded,2,Math.max(0,size - 2));
    }
    else if (c1 == 0xFE && c2 == 0xFF && (c3 != 0 || c4 != 0))
    {
      encoding = "UTF-16BE";
      in.unread(expanded,2,Math.max(0,size - 2));
    }
    else if (c1 == 0xFF && c2 == 0xFE && c4 == 0x00)
    {
      // Reached only when c3 is also 0, since the branch above failed; none of the UCS4 branches
      // push anything back, so all four bytes are consumed.
      encoding = "UCS4-LE";
    }
    else if (c1 == 0x00 && c2 == 0x00 && c3 == 0xFE && c4 == 0xFF)
    {
      encoding = "UCS4-BE";
    }
    else if (c1 == 0xFE && c2 == 0xFF && c4 == 0x00)
    {
      encoding = "UCS4-3412";
    }
    else if (c1 == 0x00 && c2 == 0x00 && c3 == 0xFF && c4 == 0xFE)
    {
      encoding = "UCS4-2143";
    }
    else if (c1 == 0xEF && c2 == 0xBB && c3 == 0xBF)
    {
      encoding = "UTF-8";

      // Only the byte after the three-byte mark is pushed back.
      if (size > 3)
        in.unread(c4);
    }
    else if (size > 0)
    {
      in.unread(expanded,0,size);
    }

    return encoding;
  }
}
