/*
 * Builds and sends an HTTP POST web-service call whose body an encoder writes into an in-memory
 * byte buffer. doBegin picks or reuses an encoder, makes a fresh buffer and starts the encoding.
 * Each bind call then appends one named value, and execute closes the encoding, sets up the
 * connection through the base class and can trace the finished body. The base class later reads
 * that body back through getPOSTData when it opens the stream. Monitors time these steps only when
 * getMonitors was called with a non-null collection, so that call has to come before begin.
 */
package com.drabenix.xquery.webservices.http;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncByteBuffer;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.IO;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.streaming.protocol.http.HTTPStreamDescriptor;
import com.drabenix.xquery.streaming.protocol.https.HTTPSStreamDescriptor;
import com.drabenix.xquery.webservices.ResultSequence;
import com.drabenix.xquery.webservices.encoding.Encoder;
import com.drabenix.xquery.webservices.encoding.EncoderFactory;
import com.drabenix.xquery.webservices.monitor.Monitor;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;
import com.drabenix.xquery.webservices.wsdl.WSDLDebug;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

public class HttpPostRequest extends HttpRequest
{
   private static final String                       VERB                     = "POST";

   /**
    * Serves both as the first half of the URL and as the lock in getDescriptor, so requests built
    * from the same service share that lock.
    */
   private final CharArrayReference                  m_baseAddress;
   private final CharArrayReference                  m_location;
   private final EncoderFactory                      m_encoderFactory;
   /**
    * Kept across calls so a reusable encoder from an earlier doBegin serves later ones, while a
    * non-reusable one is replaced on each doBegin.
    */
   private Encoder                                   m_encoder;
   private UnsyncByteBuffer                          m_outputStream;
   private final MessageBinding                      m_inputBinding;
   private boolean                                   m_isMonitored;
   private Monitor                                   m_connectionMonitor;
   private Monitor                                   m_bindingMonitor;
   private Monitor                                   m_connectionInitMonitor;
   private Monitor                                   m_encoderBegin;


   public HttpPostRequest(QueryRuntime queryRuntime, CharArrayReference baseAddress, CharArrayReference location,
         EncoderFactory encoderFactory, MessageBinding inputBinding)
   {
      super();

      assert queryRuntime != null;
      assert baseAddress != null;
      assert location != null;
      assert encoderFactory != null;

      m_baseAddress = baseAddress;
      m_location = location;
      m_encoderFactory = encoderFactory;
      m_inputBinding = inputBinding;

      // Every POST starts with a form-URL-encoded Content-Type; because setHeader keeps each
      // distinct value, a later value for this key is added alongside it rather than replacing it.
      setHeader(MessageHeader.CONTENT_TYPE_HEADER_NAME, FormURLEncoder.FORM_URL_ENCODED);
   }

   /*
    * (non-Javadoc)
    * @see com.drabenix.xquery.webservices.transport.WebServiceRequest#getMonitors(java.util.Collection)
    */
   public void getMonitors(Collection<Monitor> collectMonitor)
   {
      super.getMonitors(collectMonitor);

      // With a null collection the four monitors are never created and m_isMonitored stays false,
      // so none of this request's steps are timed.
      if (collectMonitor == null)
      {
         //no need for monitor
         return;
      }

      // The monitors are created once, and later calls hand out the same instances again.
      if (!m_isMonitored)
      {
         m_isMonitored = true;

         m_connectionMonitor = new Monitor("connection");
         m_connectionInitMonitor = new Monitor("init-connection");
         m_bindingMonitor = new Monitor("binding");
         m_encoderBegin = new Monitor("encoder-begin");
      }

      collectMonitor.add(m_connectionMonitor);
      collectMonitor.add(m_connectionInitMonitor);
      collectMonitor.add(m_bindingMonitor);
      collectMonitor.add(m_encoderBegin);
   }

   public final void doBegin(QueryRuntime queryRuntime, MessageHeader messageHeader) throws TLException
   {
      m_queryRuntime = queryRuntime;

      if (m_encoder == null || !m_encoder.isReusable())
      {
         m_encoder = m_encoderFactory.getEncoder(m_queryRuntime, messageHeader, m_inputBinding);
      }

      if (m_isMonitored)
      {
         m_connectionMonitor.begin();
      }

      if (m_isMonitored)
      {
         m_connectionMonitor.end();
      }

      if (m_isMonitored)
      {
         m_connectionInitMonitor.begin();
      }

      // The addHeaders in initConnection and the clear in doExecute act on this new object, not on
      // the header object passed in.
      m_messageHeader = new MessageHeader(messageHeader);

      m_outputStream = new UnsyncByteBuffer();

      if (m_isMonitored)
      {
         m_connectionInitMonitor.end();
      }

      if (m_isMonitored)
      {
         m_encoderBegin.begin();
      }

      // Runs after the buffer is replaced, so whatever the encoder writes on begin lands at the
      // start of this request's body.
      m_encoder.begin(m_outputStream);

      if (m_isMonitored)
      {
         m_encoderBegin.end();
      }
   }

   public final void bind(QName qn, InputSequence seq) throws TLException
   {
      if (m_isMonitored)
      {
         m_bindingMonitor.begin();
      }

      // Appends after whatever begin and earlier bind calls wrote, so the order of bind calls is
      // the order of values in the body.
      m_encoder.encode(qn, seq, m_outputStream);

      if (m_isMonitored)
      {
         m_bindingMonitor.end();
      }
   }

   public final void bind(QName qn, TypedValue typedValue) throws TLException
   {
      if (m_isMonitored)
      {
         m_bindingMonitor.begin();
      }

      m_encoder.encode(qn, typedValue, m_outputStream);

      if (m_isMonitored)
      {
         m_bindingMonitor.end();
      }

   }

   public final void execute(ResultSequence sequence) throws TLException
   {
      // Closes the encoding before the connection is set up, so the buffer holds the full body by
      // the time doExecute reads it through getPOSTData.
      m_encoder.end(m_outputStream);

      initConnection(); // INITIALISE THE CONNECTION;

      if (isTraceActive())
      {
         WSDLDebug.trace(m_queryRuntime, m_outputStream);
      }
   }

   public void writePayload(OutputStream os)
   {
   }

   protected InputStream getPOSTData()
   {
      // Reads the buffer's backing array from its offset for its length, so only the written bytes
      // are sent.
      return new ByteArrayInputStream(m_outputStream.getArray(), m_outputStream.getOffset(),
            m_outputStream.getLength());
   }

   /**
    * Release any resources used by the receiver
    */
   public void end()
   {
      IO.close(m_outputStream); // see UnsyncByteBuffer.close()
   }

   /**
    * The POST Verb.
    */
   public String getVerb()
   {
      return VERB;
   }

   /**
    * Get the stream descriptor. The first call returns a fresh descriptor; once it has been stored, a new instance
    * of it is returned.
    */
   protected HTTPStreamDescriptor getDescriptor() throws TLException
   {
      // Holding the shared base-address lock keeps the null check and descriptor creation of
      // requests on the same address from interleaving.
      synchronized (m_baseAddress)
      {

         // Until initConnection first stores a descriptor, this builds one from base address plus
         // location; after that, every call returns a new instance of the stored one.
         if (m_descriptor == null)
         {
            UnsyncStringBuffer usb = new UnsyncStringBuffer();
            usb.append(m_baseAddress);
            usb.append(m_location);

            // A URL that starts with "https" gets the HTTPS descriptor; any other URL gets the
            // plain HTTP one.
            if (Strings.startsWith(usb, "https"))
            {
               return new HTTPSStreamDescriptor(usb);
            }
            else
            {
               return new HTTPStreamDescriptor(usb);
            }

         }
      }

      return (HTTPStreamDescriptor) m_descriptor.newInstance(m_queryRuntime, true);
   }

}
