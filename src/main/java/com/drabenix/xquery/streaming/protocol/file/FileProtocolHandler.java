package com.drabenix.xquery.streaming.protocol.file;

import com.drabenix.error.TLException;
import com.drabenix.util.ArrayIterator;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.common.URL;
import com.drabenix.xquery.framework.protocol.ProtocolHandler;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.streaming.StreamDescriptor;
import com.drabenix.xquery.streaming.StreamingQueriable;

import java.net.MalformedURLException;
import java.util.Iterator;

/**
 * <p>
 * Implements a handler reading from and writing to the local file system
 * using the {@link Queriable} and {@link Writeable} API.
 * </p>
 *
 */
public class FileProtocolHandler
    extends ProtocolHandler
{
  /**
   * Null until associate is called. Volume references like "{id}" are only resolved once a
   * resolver is set.
   */
  private VolumeResolver m_volumeResolver;

  /**
   * We only need one instance of this class
   */
  private static final FileProtocolHandler INSTANCE = new FileProtocolHandler();

  /**
   * Private constructor, always use {@link #getInstance()} to get a cached
   * instance.
   */
  private FileProtocolHandler()
  {
  }

  /**
   * {@inheritDoc} The handler can read and write to and from the <i>file:</i>
   * protocol.
   */
  @Override
  public final Iterator<String> getProtocols()
  {
    return new ArrayIterator<String>(new String[] { "file" });
  }

  /**
   * @see com.drabenix.xquery.framework.protocol.ProtocolHandler#getURL(com.drabenix.xquery.QueryRuntime, com.drabenix.util.CharArrayReference)
   */
  @Override
  public URL getURL(final QueryRuntime runtime,
      final CharArrayReference path)
      throws TLException
  {
    // Return a URL handler, with the encapsulated URL to resolve.
    try
    {
      // The volume resolver is read here without synchronization, unlike the getter and associate.
      return FileURIFactory.parse(path, m_volumeResolver);
    }
    catch (final MalformedURLException mue)
    {
      throw QueryIOException.malformedUri(mue, path.toString());
    }
    catch (final VolumeResolutionException vre)
    {
      // A failed volume lookup is reported as a malformed URI here, but as a not-loaded URI in
      // getWriteable.
      throw QueryIOException.malformedUri(vre, path.toString());
    }
  }

  /**
  @see com.drabenix.xquery.framework.protocol.ProtocolHandler#getQueriable(com.drabenix.xquery.QueryRuntime, com.drabenix.util.CharArrayReference)
   */
  @Override
   public Queriable getQueriable(final QueryRuntime queryRuntime,
      final CharArrayReference uri)
      throws TLException
  {
    return new StreamingQueriable(queryRuntime, new FileDescriptor(
        m_volumeResolver, uri));
  }

  /**
  @see com.drabenix.xquery.framework.protocol.ProtocolHandler#getWriteable(com.drabenix.xquery.QueryRuntime, com.drabenix.util.CharArrayReference)
   */
  @Override
   public Writeable getWriteable(final QueryRuntime queryRuntime,
      final CharArrayReference uri)
      throws TLException
  {
    CharArrayReference translatedUri;
    try
    {
      // Only the prefix is validated and a leading volume is substituted. The path is not split,
      // so wildcards and anchors reach FileWriteable as written.
      translatedUri = FileURIFactory.normalize(uri, m_volumeResolver);
    }
    catch (final MalformedURLException mue)
    {
      throw QueryIOException.malformedUri(mue, uri.toString());
    }
    catch (final VolumeResolutionException vre)
    {
      throw QueryIOException.uriNotLoaded(vre, uri.toString());
    }
    return new FileWriteable(queryRuntime, translatedUri);
  }

 /**
  * @see com.drabenix.xquery.framework.protocol.ProtocolHandler#getStreamDescriptor(com.drabenix.xquery.QueryRuntime, com.drabenix.util.CharArrayReference)
  */
  @Override
  public StreamDescriptor getStreamDescriptor(final QueryRuntime queryRuntime,
      final CharArrayReference uri)
      throws TLException
  {
    // Unlike getQueriable, this descriptor gets no volume resolver, so "{id}" references are not
    // resolved by it.
    return new FileDescriptor(uri);
  }

  /**
   * @see com.drabenix.xquery.framework.protocol.ProtocolHandler#getStreamDescriptor(com.drabenix.xquery.QueryRuntime,
   *      com.drabenix.xquery.common.URL)
   */
  @Override
  public StreamDescriptor getStreamDescriptor(final QueryRuntime queryRuntime,
      final URL url)
      throws TLException
  {
    // Callers must pass a FileURI. Only the normalized base string is used, so any anchor is
    // dropped.
    assert url instanceof FileURI;
    // This relies on asString returning getBase, which leaves the anchor out.
    return new FileDescriptor(url.asString());
  }

  /**
   * @return The shared {@link FileProtocolHandler} instance.
   */
  public static FileProtocolHandler getInstance()
  {
    return INSTANCE;
  }

  /**
   * @return The {@link VolumeResolver} instance in this handler.
   */
  public final synchronized VolumeResolver getVolumeResolver()
  {
    return m_volumeResolver;
  }

  /**
   * Associates a {@link VolumeResolver} instance with this handler.
   * 
   * @param volumeResolver
   *          The resolver to use.
   */
  public final synchronized void associate(
      final VolumeResolver volumeResolver)
  {
    m_volumeResolver = volumeResolver;
  }

}
