package com.drabenix.xquery.framework.protocol;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.common.URL;
import com.drabenix.xquery.streaming.StreamDescriptor;

import java.util.HashSet;
import java.util.Iterator;

/**
 * This class provides a base implement so that an existing
 * ProtocolHandler can be delegated to, allowing a subclass to
 * override only the necessary methods and provide new behavior.
 *
 */
public class DelegatingProtocolHandler extends ProtocolHandler {

  /**
   * Constructor.
   */
  protected DelegatingProtocolHandler () {
    // The no-argument form leaves the delegate null, so every forwarding method throws
    // NullPointerException until target() is called.
    this(null);
  }

  /**
   * Constructor.
   */
  protected DelegatingProtocolHandler (ProtocolHandler protocolHandler) {
    // The delegate is set before init() so that an overriding init() can already see it; the
    // superclass constructor has already run init() once before this field was set.
    target(protocolHandler);
    init();
  } //-- DelegatingProtocolHandler

  //-- inherit doc --//
  public Iterator<String> getProtocols () {
    // Forwards to the delegate rather than naming its own protocols, so the protocol set built by
    // ProtocolHandler.init() is taken from the delegate when the delegate is present at that
    // point.
    return getProtocolHandler().getProtocols();
  } // getProtocols():Iterator

  /**
   * Returns the mapping for the specified uri, as provided by the delegate.
   *
   * @param queryRuntime The {@link QueryRuntime} of this query.
   * @param uri The system id mapping to reresolve.
   *
   * @return An <code>URL</code> object.
   *
   * @throws TLException Thrown by the delegate.
   */
  public URL getURL(QueryRuntime queryRuntime, CharArrayReference uri)
    throws TLException {
    // All resolution methods forward unchanged; a subclass overrides only the calls whose behavior
    // it changes.
    return getProtocolHandler().getURL(queryRuntime, uri);
  } // getURL(QueryRuntime,CharArrayReference):URL

  /**
   * Returns a queriable view of a document, as provided by the delegate.
   *
   * @param queryRuntime The {@link QueryRuntime} of this query that
   * holds information that can be utilized by handler implementations
   * during resolution.
   * @param uri The system id mapping to reresolve.
   *
   * @return A document resolved for the <code>uri</code> argument.
   *
   * @throws TLException Thrown by the delegate.
   */
  public Queriable getQueriable(QueryRuntime queryRuntime,
                                CharArrayReference uri) throws TLException {
    return getProtocolHandler().getQueriable(queryRuntime, uri);
  } //-- getQueriable

  /**
   * Returns a <code>Writeable</code> object for the specified URI, as
   * provided by the delegate.
   *
   * @param queryRuntime The <code>QueryRuntime</code> of this query.
   * @param uri The system id mapping to resolve.
   *
   * @return A <code>Writeable</code> object.
   *
   * @throws TLException Thrown by the delegate.
   */
  public Writeable getWriteable (QueryRuntime queryRuntime,
                                 CharArrayReference uri)
    throws TLException {
    return getProtocolHandler().getWriteable(queryRuntime, uri);
  } // getWriteable(QueryRuntime,CharArrayReference):Writeable

  //-- inherit doc --//
  public StreamDescriptor getStreamDescriptor (QueryRuntime queryRuntime,
                                               CharArrayReference uri)
    throws TLException {
    return getProtocolHandler().getStreamDescriptor(queryRuntime, uri);
  } // getStreamDescriptor(QueryRuntime,CharArrayReference):StreamDescriptor

  //-- inherit doc --//
  public StreamDescriptor getStreamDescriptor (QueryRuntime queryRuntime,
                                               URL url)
    throws TLException {
    return getProtocolHandler().getStreamDescriptor(queryRuntime, url);
  } // getStreamDescriptor(QueryRuntime,URL):StreamDescriptor

  //-- inherit doc --//
  protected void init () {
    if (getProtocolHandler() != null) {
      super.init();
    } else {
      m_protocols = new HashSet<>();
    }
  } // init()

  /**
   * The ProtocolHandler delegate.
   *
   * @return The ProtocolHandler delegate.
   */
  public ProtocolHandler getProtocolHandler () {
    // May be null if this was built with the no-argument constructor and target() has not been
    // called yet.
    return m_protocolHandler;
  } // getProtocolHandler()

  /**
   * Reset the ProtocolHandler delegate.
   *
   * @param protocolHandler The ProtocolHandler delegate.
   */
  public void target (ProtocolHandler protocolHandler) {
    // Replacing the delegate later does not rebuild the protocol set built during construction, so
    // handles() keeps answering for the old protocols.
    m_protocolHandler = protocolHandler;
  } // target(ProtocolHandler)

  /** The ProtocolHandler delegate. */
  private ProtocolHandler m_protocolHandler;

} // class DelegatingProtocolHandler
