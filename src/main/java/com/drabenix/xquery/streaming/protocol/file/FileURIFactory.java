package com.drabenix.xquery.streaming.protocol.file;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Constants;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.common.URI;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Factory allows parsing of a string representation of a {@link FileURI}.
 */
public final class FileURIFactory
{
  /**
   * Prefix for the implicit local host with an absolute path.
   */
  private static final String HEADER_IMPLICIT = "file:///";

  /**
   * Prefix followed by an explicit host.
   */
  private static final String HEADER_EXPLICIT = "file://";

  /**
   * Prefix with a single '/', implicitly on the local host.
   */
  private static final String HEADER_LOCAL = "file:/";

  /**
   * Whether the platform is not Windows.
   */
  private static final boolean IS_UNIX = System.getProperty("os.name")
      .indexOf("Windows") < 0;

  /**
   * Parses the String-formatted URI into an object representation that may be
   * accessed.
   * 
   * @param uri
   *          The String form of a URI.
   * @param volumeResolver
   *          The volume resolver to use if any, or <code>null</code> if not
   *          known.
   * @return The structured representation of the URI.
   * @throws MalformedURLException
   *           If the URI is invalid.
   * @throws VolumeResolutionException
   *           If the volume is unresolvable.
   */
  public static FileURI parse(final String uri,
      final VolumeResolver volumeResolver)
      throws MalformedURLException, VolumeResolutionException
  {
    return parse(new CharString(uri), volumeResolver);
  }

  /**
   * Parses the reference-formatted URI into an object representation that may
   * be accessed.
   * 
   * @param uri
   *          The reference form of a URI.
   * @param volumeResolver
   *          The volume resolver to use if any, or <code>null</code> if not
   *          known.
   * @return The structured representation of the URI.
   * @throws MalformedURLException
   *           If the URI is invalid.
   * @throws VolumeResolutionException
   *           If the volume is unresolvable.
   */
  public static FileURI parse(final CharArrayReference uri,
      final VolumeResolver volumeResolver)
      throws MalformedURLException, VolumeResolutionException
  {
    // Defaults, if we don't get to update them below.
    int currentOffset = -1;
    int endIndex = -1;
    boolean foundFile = false;
    CharArrayReference host = CharArrayReference.NULL_REFERENCE;
    List<String> directories = null;
    CharArrayReference anchor = null;
    boolean usesWildcards = false;
    boolean usesRecursion = false;
    boolean isWildcardLast = true;
    boolean needsDecoding = false;

    final int strlen = uri.length();
    if ((strlen >= HEADER_IMPLICIT.length())
        && Strings.equalsSubsequenceIgnoreCase(uri,
            0,
            HEADER_IMPLICIT.length(),
            HEADER_IMPLICIT))
    {
      final int hostStartOffset = HEADER_IMPLICIT.length();
      host = FileURI.LOCALHOST; // Indicate, implicitly, a valid host.
      currentOffset = hostStartOffset;
      foundFile = true;
    }
    else if ((strlen >= HEADER_EXPLICIT.length())
        && Strings.equalsSubsequenceIgnoreCase(uri,
            0,
            HEADER_EXPLICIT.length(),
            HEADER_EXPLICIT))
    {
      final int hostStartOffset = HEADER_EXPLICIT.length();
      endIndex = Strings.indexOf(uri, '/', hostStartOffset);
      foundFile = endIndex >= hostStartOffset;
      if (foundFile)
      {
        host = uri.getSubSequence(hostStartOffset, endIndex);
        currentOffset = endIndex + 1;
      }
      else
      {
        currentOffset = -1; // Short-cut for invalid.
      }
    }
    else if ((strlen >= HEADER_LOCAL.length())
        && Strings.equalsSubsequenceIgnoreCase(uri,
            0,
            HEADER_LOCAL.length(),
            HEADER_LOCAL))
    {
      currentOffset = HEADER_LOCAL.length();
      foundFile = true;
      host = FileURI.LOCALHOST; // Indicate, implicitly, a valid host.
    }

    if (foundFile)
    {
      // Steps are cut from endIndex up to each separator. endIndex always points just past the
      // last consumed separator.
      endIndex = currentOffset;
      // On Unix, up to two leading separators are skipped.
      int unixSlashCount = 0;

      // Resolve a leading '{identifier}/' volume reference, if a resolver is
      // available.
      if ((volumeResolver != null) && (endIndex < strlen)
          && uri.charAt(endIndex) == '{')
      {
        final int closeCurlyIndex = uri.indexOf('}', endIndex);
        // The closing brace must exist and be followed by '/' or end the string. "{v}x" is
        // malformed.
        if ((closeCurlyIndex < 0)
            || ((closeCurlyIndex + 1 < strlen)
                && (uri.charAt(closeCurlyIndex + 1) != '/')))
        {
          throw new MalformedURLException(uri.toString());
        }

        directories = new ArrayList<String>();
        // The identifier passed is the text between the braces: for "{v}/a" at offset 0, start 1
        // and length 1.
        final CharArrayReference directory = volumeResolver.resolve(uri,
            currentOffset + 1,
            closeCurlyIndex - currentOffset - 1);
        add(directories, directory);

        // Skips "}/". When the brace ends the string, this goes past strlen, so the loop and the
        // last-step check both do nothing.
        endIndex = closeCurlyIndex + 2;
      }

      // Split the remaining reference into directories.
      CharArrayReference directory;
      for (int parseIndex = endIndex; parseIndex < strlen; parseIndex++)
      {
        switch (uri.charAt(parseIndex))
        {
          case '#':
            // The remainder of the reference is the anchor.
            if (endIndex < parseIndex)
            {
              if (directories == null)
              {
                directories = new ArrayList<String>();
              }
              directory = uri.getSubSequence(endIndex, parseIndex);
              if (needsDecoding)
              {
                needsDecoding = false;
                directory = URI.decode(directory);
              }
              add(directories, directory);
            }
            // Everything after the first '#' is the anchor, including any further '#' or '/'. The
            // loop ends by setting parseIndex to strlen.
            anchor = uri.getSubSequence(parseIndex + 1, strlen);
            endIndex = parseIndex = strlen;
            break;

          case '%':
          case '+':
            // Flag indicating the need for decoding.
            needsDecoding = true;
            break;

          case '*':
          case '?':
            // The wildcard flag is set for the whole URI. isWildcardLast turns false once a
            // separator follows a wildcard step.
            usesWildcards = true;
            break;

          case '/':
            // Special handling for Unix.
            if (IS_UNIX && (parseIndex == endIndex))
            {
              if (((directories == null) || directories.isEmpty())
                  && (unixSlashCount < 2))
              {
                // There is a chance that we are at the root.
                unixSlashCount++;
                endIndex = parseIndex + 1;
                break;
              }
              else
              {
                // Once a real step exists, later empty steps count as recursion and the slash
                // allowance never applies again.
                unixSlashCount = Integer.MAX_VALUE;
              }
            }
            if (usesWildcards)
            {
              isWildcardLast = false;
            }
            // An empty step ('//') indicates recursion.
            final boolean isEmptyStep = endIndex == parseIndex;
            if (isEmptyStep)
            {
              usesRecursion = true;
            }
            if (directories == null)
            {
              directories = new ArrayList<String>();
            }
            if (isEmptyStep)
            {
              // A null entry stands for "//" recursion, both here and in getBase and getPath.
              add(directories, null);
            }
            else
            {
              directory = uri.getSubSequence(endIndex, parseIndex);
              if (needsDecoding)
              {
                needsDecoding = false;
                directory = URI.decode(directory);
              }
              add(directories, directory);
            }
            // Move the index.
            endIndex = parseIndex + 1;
            break;

          default:
            // Unprocessed character.
            break;
        }
      }

      // Add the last step, if any.
      if (endIndex < strlen)
      {
        if (directories == null)
        {
          directories = new ArrayList<String>();
        }

        directory = uri.getSubSequence(endIndex, strlen);
        if (needsDecoding)
        {
          // needsDecoding is not reset here because this is the last use.
          directory = URI.decode(directory);
        }
        add(directories, directory);
      }
    }

    if (!foundFile)
    {
      // The resource reference could not be resolved entirely.
      throw new MalformedURLException(uri.toString());
    }

    return new FileURI(host,
        directories,
        anchor,
        usesRecursion,
        usesWildcards,
        isWildcardLast);
  }

  /**
   * Converts a path to a corresponding URI.
   * 
   * @param path
   *          The path.
   * @return The same path as an URI.
   */
  public static CharArrayReference toURI(final String path)
  {
    // URIs use forward slashes.
    final String tlPath = path.replace(File.separatorChar, '/');
    final UnsyncStringBuffer uriBuffer = new UnsyncStringBuffer(
        HEADER_IMPLICIT);
    uriBuffer.append(tlPath);
    return uriBuffer;
  }

  /**
   * Validates the file URI prefix and substitutes a leading volume reference
   * <i>{identifier}</i> with its resolution.
   * 
   * @param uri
   *          The URI to normalize.
   * @param volumeResolver
   *          The volume resolver if any, or <code>null</code> if not found.
   * @return The normalized URI, or the given one if no substitution took
   *         place.
   * @throws MalformedURLException
   *           If the reference is not conforming to the requirements for a file
   *           location, or a volume reference cannot be handled.
   * @throws VolumeResolutionException
   *           If a volume reference cannot be resolved.
   */
  public static CharArrayReference normalize(final CharArrayReference uri,
      final VolumeResolver volumeResolver)
      throws MalformedURLException, VolumeResolutionException
  {
    int currentOffset = -1;
    int endIndex = -1;
    boolean foundFile = false;

    final int strlen = uri.length();
    if ((strlen >= HEADER_IMPLICIT.length())
        && Strings.equalsSubsequenceIgnoreCase(uri,
            0,
            HEADER_IMPLICIT.length(),
            HEADER_IMPLICIT))
    {
      currentOffset = HEADER_IMPLICIT.length();
      foundFile = true;
    }
    else if ((strlen >= HEADER_EXPLICIT.length())
        && Strings.equalsSubsequenceIgnoreCase(uri,
            0,
            HEADER_EXPLICIT.length(),
            HEADER_EXPLICIT))
    {
      final int hostStartOffset = HEADER_EXPLICIT.length();
      endIndex = Strings.indexOf(uri, '/', hostStartOffset);
      foundFile = endIndex >= hostStartOffset;
      if (foundFile)
      {
        currentOffset = endIndex + 1;
      }
      else
      {
        currentOffset = -1; // Short-cut for invalid.
      }
    }
    else if ((strlen >= HEADER_LOCAL.length())
        && Strings.equalsSubsequenceIgnoreCase(uri,
            0,
            HEADER_LOCAL.length(),
            HEADER_LOCAL))
    {
      currentOffset = HEADER_LOCAL.length();
      foundFile = true;
    }

    if (foundFile)
    {
      UnsyncStringBuffer buffer = null;
      boolean volumeResolved = true;

      if ((currentOffset < strlen) && ('{' == uri.charAt(currentOffset)))
      {
        // Unlike parse, a '/' is not required after the brace, and the resolved text is spliced in
        // place of "{...}" with the rest kept verbatim.
        final int closeCurlyIndex = uri.indexOf('}', currentOffset + 1);
        volumeResolved = closeCurlyIndex >= 0;

        // Now resolve the volume identifier.
        if (volumeResolved)
        {
          if (volumeResolver != null)
          {
            // Resolve.
            final CharArrayReference resolved = volumeResolver.resolve(uri,
                currentOffset + 1,
                closeCurlyIndex - currentOffset - 1);

            buffer = new UnsyncStringBuffer(strlen);
            buffer.append(uri, 0, currentOffset);
            buffer.append(resolved);
            buffer.append(uri, closeCurlyIndex + 1,
                strlen - closeCurlyIndex - 1);
          }
          else
          {
            // A volume reference with no resolver is rejected, whereas parse keeps "{...}" as a
            // literal step in that case.
            volumeResolved = false;
          }
        }
      }

      if (!volumeResolved)
      {
        // The resource reference could not be resolved entirely.
        throw new MalformedURLException(uri.toString());
      }

      // When nothing was substituted, the caller gets back the same reference it passed in.
      return buffer != null ? buffer : uri;
    }
    else
    {
      // The resource reference does not respect the required format.
      throw new MalformedURLException(uri.toString());
    }
  }

  /**
   * Substitutes a leading volume reference <i>{identifier}</i> of a path with
   * its resolution.
   * 
   * @param path
   *          The path reference not including an anchor.
   * @param volumeResolver
   *          The volume resolver if any, or <code>null</code> if not found.
   * @return The normalized path, resolved if required.
   * @throws MalformedURLException
   *           If not properly formatted.
   * @throws VolumeResolutionException
   *           If a volume reference with a resolver cannot be found.
   */
  public static CharArrayReference normalizePath(
      final CharArrayReference path, final VolumeResolver volumeResolver)
      throws MalformedURLException, VolumeResolutionException
  {
    UnsyncStringBuffer buffer = null;
    boolean volumeResolved = true;
    final int length = path.length();

    if ((length > 0) && ('{' == path.charAt(0)))
    {
      // The identifier for "{v}/p" is start 1, length closeCurlyIndex-1 = 1. The text after the
      // brace is appended unchanged.
      final int closeCurlyIndex = path.indexOf('}', 1);
      volumeResolved = closeCurlyIndex >= 0;

      // Now resolve the volume identifier.
      if (volumeResolved)
      {
        if (volumeResolver != null)
        {
          // Resolve.
          final CharArrayReference resolved = volumeResolver.resolve(path,
              1,
              closeCurlyIndex - 1);

          buffer = new UnsyncStringBuffer(length);
          buffer.append(resolved);
          buffer.append(path, closeCurlyIndex + 1, length - closeCurlyIndex - 1);
        }
        else
        {
          volumeResolved = false;
        }
      }
    }

    if (!volumeResolved)
    {
      // The resource reference could not be resolved entirely.
      throw new MalformedURLException(path.toString());
    }

    return buffer != null ? buffer : path;
  }

  /**
   * @param list
   *          The collection to add.
   * @param directory
   *          The directory to append, or <code>null</code> for recursion.
   */
  private static void add(final List<String> list,
      final CharArrayReference directory)
  {
    if (directory != null)
    {
      // Only the first step, only off Unix, and only a bare "X:" becomes "X:/". A second colon
      // step is left alone.
      if (list.isEmpty() && !Constants.IS_UNIX && (directory.length() == 2)
          && (directory.charAt(1) == ':'))
      {
        // A leading drive gets a trailing separator, but leave Unix alone.
        list.add(directory + "/");
      }
      else
      {
        list.add(directory.toString());
      }
    }
    else
    {
      list.add(null);
    }
  }
}
