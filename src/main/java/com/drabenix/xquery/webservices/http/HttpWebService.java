/*
 * Exposes one HTTP endpoint as a web service and drives request objects through their life cycle.
 * begin reuses a request that was passed in, or creates a GET or POST request from the verb code;
 * it then registers the request's monitors and begins it with the service's shared message header.
 * bind forwards each value to the request. execute first lets the request finish its body and
 * connection, then runs the shared doExecute with the service's decoder factory and output
 * binding. end releases the request.
 */
package com.drabenix.xquery.webservices.http;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.webservices.ResultSequence;
import com.drabenix.xquery.webservices.encoding.DecoderFactory;
import com.drabenix.xquery.webservices.encoding.EncoderFactory;
import com.drabenix.xquery.webservices.monitor.Monitor;
import com.drabenix.xquery.webservices.transport.RequestService;
import com.drabenix.xquery.webservices.transport.ResponseService;
import com.drabenix.xquery.webservices.transport.WebService;
import com.drabenix.xquery.webservices.transport.WebServiceRequest;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;
import com.drabenix.xquery.webservices.wsdl.MessageHeader;

import java.util.Collection;

public class HttpWebService implements WebService, RequestService, ResponseService
{
   /**
    * Verb codes fixed at construction and read only in begin; any other value makes begin throw
    * UnsupportedOperationException when it has to create a request.
    */
   public static final int                     HTTP_GET_URL_ENCODE   = 0;

   public static final int                     HTTP_GET_URL_REPLACE  = 1;

   public static final int                     HTTP_POST             = 2;

   protected MessageBinding                    m_input;
   protected MessageBinding                    m_output;
   protected EncoderFactory                    m_encoderFactory;
   protected DecoderFactory                    m_decoderFactory;
   protected CharArrayReference                m_baseAddress;
   protected CharArrayReference                m_location;
   protected int                               m_verb;

   /**
    * Shared by every request begun from this service; setHeader adds to it, and each begin passes
    * it to the request.
    */
   protected final MessageHeader m_messageHeader;

   /**
    * @param baseAddress
    * @param location
    * @param verb
    * @param mesgBindingA
    * @param mesgBindingB
    */
   public HttpWebService(CharArrayReference baseAddress, CharArrayReference location, int verb,
         MessageBinding mesgBindingA, MessageBinding mesgBindingB)
   {
      super();
      m_baseAddress = baseAddress;
      m_location = location;
      m_verb = verb;
      m_input = mesgBindingA;
      m_output = mesgBindingB;

      // Both bindings are dereferenced here, so neither may be null; the factories they supply
      // stay the defaults until the setters replace them.
      m_encoderFactory = m_input.getEncoderFactory();
      m_decoderFactory = m_output.getDecoderFactory();

      m_messageHeader = new MessageHeader();

   }

   /*
    * (non-Javadoc)
    * @see com.drabenix.xquery.webservices.transport.RequestService#setEncoderFactory(com.drabenix.xquery.webservices.encoding.EncoderFactory)
    */
   public void setEncoderFactory(EncoderFactory encoderFactory)
   {
      // A POST request keeps the factory it was built with, so this affects only requests that
      // later begin calls create.
      m_encoderFactory = encoderFactory;
   }

   /*
    * (non-Javadoc)
    * @see com.drabenix.xquery.webservices.transport.RequestService#setHeader(com.drabenix.util.CharArrayReference,
    *      com.drabenix.util.CharArrayReference)
    */
   public void setHeader(CharArrayReference key, CharArrayReference value) throws TLException
   {
      m_messageHeader.addHeader(key, value);
   }

   /*
    * (non-Javadoc)
    * @see com.drabenix.xquery.webservices.transport.ResponseService#setDecoderFactory(com.drabenix.xquery.webservices.encoding.DecoderFactory)
    */
   public void setDecoderFactory(DecoderFactory decoderFactory)
   {
      m_decoderFactory = decoderFactory;
   }

   public WebServiceRequest begin(QueryRuntime queryRuntime,
         WebServiceRequest serviceRequest, Collection<Monitor> collectMonitor) throws TLException
   {
      assert queryRuntime != null;
      assert serviceRequest == null || serviceRequest instanceof HttpRequest;

      // A request passed in is reused as is, and its verb is not checked against m_verb; only a
      // null request leads to a new one.
      if (serviceRequest == null)
      {
         switch (m_verb)
         {
            case HTTP_GET_URL_ENCODE:
            case HTTP_GET_URL_REPLACE:
               // The two GET variants share one class and differ only in the flag, which is true
               // for the URL-encode verb.
               serviceRequest = new HttpGetRequest(queryRuntime, m_baseAddress, m_location,
                     (m_verb == HTTP_GET_URL_ENCODE));
            break;
            case HTTP_POST:
               serviceRequest = new HttpPostRequest(queryRuntime, m_baseAddress, m_location,
                     m_encoderFactory, m_input);
            break;
            default:
            throw new UnsupportedOperationException();
         }
      }

      HttpRequest postRequest = (HttpRequest) serviceRequest;
      // Monitors are registered before begin because HttpPostRequest's doBegin checks whether
      // monitoring was switched on.
      postRequest.getMonitors(collectMonitor);
      postRequest.begin(queryRuntime, m_messageHeader);
      return postRequest;
   }

   /*
    * (non-Javadoc)
    * @see com.drabenix.xquery.webservices.transport.WebService#bind(com.drabenix.xquery.webservices.transport.WebServiceRequest,
    *      com.drabenix.util.xml.QName, com.drabenix.xquery.io.InputSequence)
    */
   public void bind(WebServiceRequest webServiceRequest, QName qName, InputSequence inputSequence)
         throws TLException
   {
      assert webServiceRequest != null : "HttpWebService::bind(): webServiceRequest is null.";
      ((HttpRequest) webServiceRequest).bind(qName, inputSequence);
   }

   public void bind(WebServiceRequest webServiceRequest, QName qName, TypedValue typedValue)
         throws TLException
   {
      assert webServiceRequest != null;
      ((HttpRequest) webServiceRequest).bind(qName, typedValue);
   }

   public void execute(WebServiceRequest webServiceRequest, ResultSequence sequence)
         throws TLException
   {
      // The request's own execute has to run before doExecute: for POST it completes the body and
      // sets up the descriptor that doExecute opens.
      assert webServiceRequest != null;
      assert sequence != null;

      ((HttpRequest) webServiceRequest).execute(sequence);
      ((HttpRequest) webServiceRequest).doExecute(sequence, m_decoderFactory, m_output, m_messageHeader);
   }

   public void end(WebServiceRequest webServiceRequest)
   {
      ((HttpRequest) webServiceRequest).end();
   }

   public void onEnterQuery()
   {
   }

   public void onExitQuery()
   {
   }

}
