package com.drabenix.xquery.framework.protocol;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.common.URL;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.streaming.StreamDescriptor;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class represents a handler of a particular set of protocols.
 * <p>
 * It provides default implementations of the resolution methods,
 * allowing subclasses to override only the methods they're
 * interested in.
 *
 */
public abstract class ProtocolHandler {

  //
  // ProtocolHandler methods
  //

  /**
   * Constructor.
   */
  protected ProtocolHandler () {
    // Runs from the superclass constructor, before subclass field initializers, so getProtocols()
    // must not depend on subclass instance state.
    init();
  } //-- ProtocolHandler

  /**
   * Initialize protocol handler.
   * <p>
   * Subclasses must call this method after performing their
   * own initialization.
   */
  protected void init () {
    // A fresh set each time, so calling init() again replaces the protocols rather than adding to
    // them.
    m_protocols = new HashSet<>();
    for (Iterator<String> i = getProtocols(); i.hasNext(); ) {
      // Stored as CharString so lookups with a CharArrayReference compare by content.
      m_protocols.add(new CharString(i.next()));
    }
  } // init()

  /**
   * Returns true if this handler handles the specified protocol;
   * the protocol is compared in lower case.
   *
   * @param systemId The protocol to test.
   *
   * @return true if this handler handles the specified protocol.
   */
  public final boolean handles (CharArrayReference systemId) {
    // The argument is lower-cased but the stored names are not, so getProtocols() must return
    // lower-case names or they can never match.
    return m_protocols.contains(Strings.toLowerCase(systemId));
  } // handles(CharArrayReference):boolean

  //
  // ProtocolHandler public methods
  //

  /**
   * Returns the protocols handled by this handler. This method
   * should be overridden by the subclass.
   *
   * @return The protocols handled by this handler.
   */
  public abstract Iterator<String> getProtocols ();

  /**
   * Returns the mapping for the specified uri. The default
   * implementation returns null.
   *
   * @param queryRuntime The {@link QueryRuntime} of this query.
   * @param uri The system id mapping to reresolve.
   *
   * @return An <code>URL</code> object.
   *
   * @throws TLException Thrown by subclass only.
   */
  public URL getURL (QueryRuntime queryRuntime, CharArrayReference uri)
    throws TLException {
    // Null means this handler has no URL mapping for the URI; callers must be ready for it.
    return null;
  } // getURL(QueryRuntime,CharArrayReference):URL

  /**
   * Returns a queriable view of a document. The default
   * implementation reports a resolution failure.
   *
   * @param queryRuntime The {@link QueryRuntime} of this query that
   * holds information that can be utilized by handler implementations
   * during resolution.
   * @param uri The system id mapping to reresolve.
   *
   * @return A document resolved for the <code>uri</code> argument.
   *
   * @throws TLException If the URI cannot be resolved.
   */
  public Queriable getQueriable (QueryRuntime queryRuntime,
                                 CharArrayReference uri) throws TLException {
    // Reading is unsupported unless a subclass overrides this; a failure is thrown instead of
    // returning null.
    throw StaticException.resolutionFailure(null,uri.toString());
  } //-- getQueriable

  /**
   * Returns a <code>Writeable</code> object for the specified URI. If
   * there is no implementation of this method in a subclass, a
   * resolution failure is reported.
   *
   * @param queryRuntime The <code>QueryRuntime</code> of this query.
   * @param uri The system id mapping to resolve.
   *
   * @return A <code>Writeable</code> object.
   *
   * @throws TLException If the URI cannot be resolved.
   */
  public Writeable getWriteable (QueryRuntime queryRuntime,
                                 CharArrayReference uri)
    throws TLException {
    // Writing is likewise unsupported by default and throws a resolution failure.
    throw StaticException.resolutionFailure(null,uri.toString());
  } // getWriteable(QueryRuntime,CharArrayReference):Writeable

  /**
   * Returns a streaming descriptor for a producer implementing a
   * specified protocol. If the protocol is not supported, then
   * this method should return null.
   *
   * @param queryRuntime The {@link QueryRuntime} of this query
   *                     that holds information that can be utilized
   *                     by handler implementations during resolution.
   * @param uri          The system id mapping to resolve.
   *
   * @return The <code>StreamDescriptor</code> for a  producer
   * implementing a specified data stream protocol.
   *
   * @throws TLException Thrown by subclass only.
   */
  public StreamDescriptor getStreamDescriptor (QueryRuntime queryRuntime,
                                               CharArrayReference uri)
    throws TLException {
    // Null signals that streaming is not supported for this URI.
    return null;
  } // getStreamDescriptor(QueryRuntime,CharArrayReference):StreamDescriptor

  /**
   * Returns a streaming descriptor for a producer implementing a
   * specified protocol. If the protocol is not supported, then
   * this method should return null.
   *
   * @param queryRuntime The {@link QueryRuntime} of this query
   *                     that holds information that can be utilized
   *                     by handler implementations during resolution.
   * @param url          The system id mapping to reresolve.
   *
   * @return The <code>StreamDescriptor</code> for a  producer
   * implementing a specified data stream protocol.
   *
   * @throws TLException Thrown by subclass only.
   */
  public StreamDescriptor getStreamDescriptor (QueryRuntime queryRuntime,
                                               URL url)
    throws TLException {
    // Same contract for an already-resolved URL: null when not supported.
    return null;
  } // getStreamDescriptor(QueryRuntime,URL):StreamDescriptor

  //
  // Data members
  //

  /** Protocols handled by this handler. */
  protected Set<CharArrayReference> m_protocols;

} // class ProtocolHandler
