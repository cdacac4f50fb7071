package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.error.TLException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.StreamHelper;
import com.drabenix.xquery.QueryRuntime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes sent and received SOAP traffic to the runtime trace.
 */
public class WSDLDebug
{
  /**
   * This method traces the entire received stream through the query
   * runtime. (Used for debugging purposes).
   *
   * @param queryRuntime The runtime used for tracing.
   * @param in The stream to print out.
   * @return The a new stream with the same contents.
   */
  public static InputStream trace(QueryRuntime queryRuntime, InputStream in)
  {
    // The whole stream is buffered in memory, because it is read through for tracing and then
    // handed back.
    ByteArrayOutputStream os =
      new ByteArrayOutputStream();

    try
    {

      // os is still empty here, so this size is only the prefix length.
      UnsyncStringBuffer usb = new UnsyncStringBuffer(os.size() + "[ RECEIVED ]: ".length());
      StreamHelper.copy(in, os);
      usb.append("[ RECEIVED ]: ");
      // Decodes as UTF-8 for the trace only; the returned stream keeps the original bytes.
      usb.append(os.toString("UTF-8"));
      queryRuntime.trace(usb);
    }
    catch (TLException e)
    {
      // On failure any bytes already copied are still returned, so the caller may get a truncated
      // stream.
      assert(false);
    }
    catch (IOException e)
    {
      assert(false);
    }

    return new ByteArrayInputStream(os.toByteArray());
  }


  /**
   * This method traces the data sent to the server.
   *
   * @param queryRuntime The runtime used for tracing.
   * @param os The OutputStream to print out.
   */
  public static void trace(QueryRuntime queryRuntime, OutputStream os)
  {
    UnsyncStringBuffer usb = new UnsyncStringBuffer();
    usb.append("[ SENT ]: ");
    // Relies on the stream's toString; only streams such as ByteArrayOutputStream print their
    // content this way.
    usb.append(os.toString());

    try
    {
      queryRuntime.trace(usb);
    }
    catch (TLException e)
    {
      assert(false);
    }
  }
}
