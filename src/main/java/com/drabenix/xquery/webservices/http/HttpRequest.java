/*
 * Base class for HTTP web-service requests that gives the verb-specific subclasses shared header
 * handling, tracing and response decoding. begin reads the soap-trace option and hands off to
 * doBegin, after which subclasses bind values and call initConnection from execute. initConnection
 * obtains the stream descriptor and copies the headers onto it. doExecute opens the stream with
 * getPOSTData as the body and decodes the reply into the result sequence on status 200; any other
 * status throws the decoder's error.
 */
package com.drabenix.xquery.webservices.http;

import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.io.IO;
import com.drabenix.util.log.Log;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.exception.WSDLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.streaming.protocol.http.HTTPStreamDescriptor;
import com.drabenix.xquery.streaming.protocol.http.HeaderInfo;
import com.drabenix.xquery.webservices.ResultSequence;
import com.drabenix.xquery.webservices.encoding.Decoder;
import com.drabenix.xquery.webservices.encoding.DecoderFactory;
import com.drabenix.xquery.webservices.monitor.Monitor;
import com.drabenix.xquery.webservices.transport.WebServiceRequest;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;
import com.drabenix.xquery.webservices.wsdl.WSDLDebug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class HttpRequest implements WebServiceRequest
{
   protected HTTPStreamDescriptor   m_descriptor;

   protected QueryRuntime           m_queryRuntime;

   /**
    * Headers
    */
   protected Map<String, List<String>>        m_headers            = new HashMap<String, List<String>>();

   /**
    * Extension option to allow SOAP trace to be dumped.
    */
   public static final QName        TRACE_SOAP           = XQueryOptions.addBooleanOption(
                                                               Namespaces.WSDL_URI.toString(), "soap-trace");

   /**
    * Set on every begin from the query's options, defaulting to false, and read when tracing
    * request and response bodies.
    */
   private boolean                  m_isTraceActive;

   private Monitor               m_doExecuteMonitor;

   /**
    * The decoder is hold as instance variable for the unique webServiceRequest instance. Therefore, there is no need
    * to synchronized on it.
    */
   protected Decoder                m_decoder;

   protected MessageHeader m_messageHeader;



   public abstract void writePayload(OutputStream entityOutputStream);

   public abstract String getVerb();

   /*
    * (non-Javadoc)
    * @see com.drabenix.xquery.webservices.transport.WebServiceRequest#getMonitors(java.util.Collection)
    */
   public void getMonitors(Collection<Monitor> collectMonitor)
   {
      // The do-execute monitor is created on the first call even when the collection is null, so
      // every later doExecute is timed whatever collection was passed.
      if (m_doExecuteMonitor == null)
      {
         m_doExecuteMonitor = new Monitor("do-execute");
      }

      if (collectMonitor != null)
      {
         collectMonitor.add(m_doExecuteMonitor);
      }

   }

   public final void setHeader(CharArrayReference key, CharArrayReference value)
   {
      assert key != null;
      assert value != null;

      // Values are de-duplicated per key: adding "a" twice leaves ["a"], and then adding "b" gives
      // ["a", "b"].
      boolean exists = false;
      String sKey = key.toString();
      String sValue = value.toString();

      List<String> values = m_headers.get(sKey);

      if (values != null)
      {
         for (String val : values)
         {
            if (val.equals(sValue))
            {
               exists = true;
               break;
            }
         }
      }
      else
      {
         // A new key gets an empty list, which is stored before the value is added to it.
         values = new ArrayList<String>();
         m_headers.put(sKey, values);
      }

      if (!exists)
      {
         values.add(sValue);
      }
   }

   public final Decoder getDecoder()
   {
      return m_decoder;
   }

   public final void begin(QueryRuntime queryRuntime, MessageHeader messageHeader) throws TLException
   {
      m_queryRuntime = queryRuntime;

      // Read again on every begin, so a reused request follows the options of the current query.
      m_isTraceActive = XQueryOptions.getBooleanOption(m_queryRuntime, TRACE_SOAP, false);

      doBegin(m_queryRuntime, messageHeader);
   }

   protected abstract void doBegin(QueryRuntime queryRuntime, MessageHeader messageHeader)
         throws TLException;

   public abstract void bind(QName qn, InputSequence seq) throws TLException;

   public abstract void bind(QName qn, TypedValue typedValue) throws TLException;

   public abstract void execute(ResultSequence sequence) throws TLException;

   public void end()
   {
   }

   protected abstract HTTPStreamDescriptor getDescriptor() throws TLException;

   /**
    * Get the input Stream of the output stream (POST)
    */
   protected InputStream getPOSTData()
   {
      // Verbs without a body return null here; HttpPostRequest overrides this with its encoded
      // buffer.
      return null;
   }

   /**
    * Called in execute()
    * @throws TLException 
    */
   protected void initConnection() throws TLException
   {
      // TRIED TO BIND THE STREAM DESCRIPTOR...
      m_descriptor = getDescriptor();

      // The descriptor stored just above is the one doExecute later opens; the request's own
      // headers are merged into the message header first, and every entry is then copied onto the
      // descriptor.
      m_messageHeader.addHeaders(m_headers);
      
      for (Map.Entry<CharArrayReference, CharArrayReference> entry : m_messageHeader.entries())
      {
         m_descriptor.addHeader(m_queryRuntime,entry.getKey(), entry.getValue());
      }

   }

   protected void doExecute(ResultSequence sequence,
         DecoderFactory decoderFactory, MessageBinding output, MessageHeader headers) throws TLException
   {
      if (m_doExecuteMonitor != null)
      {
         m_doExecuteMonitor.begin();
      }

      InputStream inputStream = null;

      HeaderInfo headerInfo = new HeaderInfo();
      try
      {
         // A reusable decoder is kept across executions; otherwise a new one is fetched for this
         // request's message header and output binding.
         if (m_decoder == null || !m_decoder.isReusable())
         {
            m_decoder = decoderFactory.getDecoder(m_queryRuntime, m_messageHeader, output);
         }

         // create the inputstream
         inputStream = m_descriptor.getStream(m_queryRuntime, headerInfo, getPOSTData());

         // With tracing on, the response stream is replaced by the one WSDLDebug.trace returns,
         // and the decoder reads that one.
         if (m_isTraceActive)
         {
            inputStream = WSDLDebug.trace(m_queryRuntime, inputStream);
         }

         // Only status 200 is decoded into the sequence; every other code, including other 2xx
         // codes, has the decoder build the exception that is thrown from the body.
         if (headerInfo.getResponseCode() == HttpURLConnection.HTTP_OK)
         {
            m_decoder.begin(inputStream);
            m_decoder.decode(inputStream, sequence);
            m_decoder.end(inputStream);
         }
         else
         {
            throw m_decoder.error(inputStream);
         }
      }
      catch (TLIOException ex)
      {
         // Unwraps the TLException carried inside the I/O exception, so the caller sees the
         // original error.
         throw (TLException) ex.getTLException();
      }
      catch (IOException ioex)
      {
         // Other I/O failures are logged at error level when that is enabled and replaced by a
         // generic stream-creation WSDL exception.
         Log log = m_queryRuntime.getSystemLog();

         if (log.isLoggingEnabledForError())
         {
            log.error("HttpRequest.doExecute(): ", ioex);
         }
         
         throw WSDLException.httpInputstreamCreationFailure();
      }
      finally
      {
         // Runs on success and on failure, closing whatever stream was opened and clearing the
         // message header so the next execution starts without this one's headers.
         IO.close(inputStream);
         m_messageHeader.clear();
      }

      if (m_doExecuteMonitor != null)
      {
         m_doExecuteMonitor.end();
      }
   }

   protected final boolean isTraceActive()
   {
      return m_isTraceActive;
   }
}
