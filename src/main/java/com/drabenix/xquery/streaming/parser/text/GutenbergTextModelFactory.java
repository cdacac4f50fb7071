/*
 * Recognizes plain text that opens with a Project Gutenberg ebook banner and chooses its reader
 * from the banner's metadata. As one of the factories tried in turn by PlainTextModelFactory.bind,
 * apply reads the first 32 bytes of the pushback stream. If they are not a banner, it pushes them
 * back and returns null so the next factory is tried; otherwise parseHeader reads the following
 * 992 bytes into a Header and pushes back whatever lies after the header. The Header travels
 * through payload[0] to newInstance, which wraps a model from the registered general text factory.
 * The priority of -10 puts this factory ahead of factories that keep the default of 0, and its
 * 1024 inspected bytes size the pushback buffer that both unread calls rely on.
 */
package com.drabenix.xquery.streaming.parser.text;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.log.Log;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.types.GeneralDateTimeFormat;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequenceProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class GutenbergTextModelFactory
  extends PlainTextModelFactory
{
  /**
   * Sole instance, because the constructor is private; obtained through getInstance for
   * registration.
   */
  private static final GutenbergTextModelFactory INSTANCE =
    new GutenbergTextModelFactory();

  /**
   * startsWith lowercases only the input bytes, so both banner patterns must be written in
   * lowercase.
   */
  private static final String GUTENBERG_PREFIX_1 = "the project gutenberg ebook";

  private static final String GUTENBERG_PREFIX_2 = "project gutenberg's";

  private static final CharArrayReference ISO_8859_1 = new CharString("ISO-8859-1");

  private static final CharArrayReference ASCII = new CharString("ASCII");

  private static final CharArrayReference UTF8 = new CharString("UTF-8");

  private static final CharArrayReference WIN_1252 = new CharString("windows-1252");

  /**
   * Keys are lowercase because massage lowercases the header's name before the lookup.
   */
  private static final Map<CharArrayReference,CharArrayReference> ENCODINGS =
    new HashMap<>();

  static
  {
    // Character set names as written in Gutenberg headers, mapped to
    // names known to Java.
    ENCODINGS.put(new CharString("iso latin-1"),ISO_8859_1);

    ENCODINGS.put(new CharString("iso-646-us (us-ascii)"),ASCII);

    ENCODINGS.put(new CharString("unicode utf-8"),UTF8);

    ENCODINGS.put(new CharString("cp-1252"),WIN_1252);
  }

  private GutenbergTextModelFactory()
  {
  }

  /**
   * 32 bytes for the banner plus 992 for the header; once registered, this raises the pushback
   * capacity in bind so that the unread of up to 992 header bytes fits.
   */
  public int getMaximumInspectedBytes()
  {
    // Enough to sniff the Gutenberg header.
    return 1024;
  }

  public TextModel newInstance(QueryRuntime runtime,Object payload)
  {
    // payload is the Header stored by apply; the general text model is created with a null payload
    // and wrapped by the Gutenberg model.
    return new GutenbergTextModel((Header)payload,
                                  PlainTextModelFactory.
                                  getGeneralTextModel().
                                  newInstance(runtime,null));
  }

  protected int getPriority()
  {
    // compareTo sorts lower values first, so this factory is tried before those with the default
    // priority 0.
    return -10;
  }

  protected Reader apply(QueryRuntime runtime,
                         PropertyAccessor accessor,
                         final PushbackInputStream in,
                         final String byteOrderEncoding,
                         final Object[] payload)
    throws IOException
  {
    // Gutenberg files are recognized by starting with either
    // "the project gutenberg ebook" or "project gutenberg's".
    final byte[] gutenbergPrefix = new byte[32];
    // Fewer than 32 at the end of the stream, or -1 when the stream is already empty; either value
    // is still safe for the checks below.
    final int    prefixSize = readFully(in,gutenbergPrefix);

    InputStreamReader reader = null;

    // A stream shorter than a whole pattern fails both checks, because startsWith needs the full
    // pattern within prefixSize.
    if (startsWith(gutenbergPrefix,0,prefixSize,GUTENBERG_PREFIX_1)||
        startsWith(gutenbergPrefix,0,prefixSize,GUTENBERG_PREFIX_2))
    {
      // Parse header, where the Gutenberg header may indicate a character
      // set. Without that, UTF-8 is used.
      //
      Header h            = parseHeader(in);
      // Written only on a match, so bind hands this Header to newInstance of this factory alone.
      payload[0]          = h;
      XSString encoding   = new XSString();

      // An encoding property of the input takes precedence over the
      // character set given in the Gutenberg header.
      try
      {
        // If the property cannot be read, the error is logged, encoding stays empty, and the
        // header's character set or UTF-8 is used instead.
        accessor.getProperty(encoding,InputSequenceProperties.
                             ORIGINAL_ENCODING);
      }
      catch (TLException e)
      {
        Log log = runtime.getSystemLog();

        if (log.isLoggingEnabledForError())
          log.error("Failed to access property " +
                    "while profiling Gutenberg text document.",e);
      }

      if (encoding.isEmpty())
      {
        if (h.m_characterSet != null)
        {
          // For example "ISO Latin-1" becomes "ISO-8859-1"; names not in ENCODINGS are passed on
          // unchanged. The byte order mark encoding is not consulted on this path.
          encoding.attach(massage(h.m_characterSet));
        }
        else
        {
          encoding.attach("UTF-8");
        }
      }

      try
      {
        // The reader reads the bytes parseHeader pushed back first, so the text starts right after
        // the header's closing line.
        reader = new InputStreamReader(in,encoding.toString());
      }
      catch (final UnsupportedEncodingException e)
      {
        Log log = runtime.getSystemLog();

        if (log.isLoggingEnabledForWarning())
          log.warn("Unrecognized encoding: " + encoding);

        // Fall back to UTF-8.
        reader = new InputStreamReader(in,"UTF-8");
      }
    }
    else
    {
      // scroll back the gutenbergPrefix inspected
      if (prefixSize>0)
      {
        // Restores the stream so the next factory sees the same bytes; reader stays null, which
        // tells bind to move on.
        in.unread(gutenbergPrefix,0,prefixSize);
      }
    }

    return reader;
  }

  static public GutenbergTextModelFactory getInstance()
  {
    return INSTANCE;
  }

  /**
   * A single read may return fewer bytes than asked, so this keeps reading until the array is full
   * or a read returns nothing. It returns -1 only when the first read finds the end of the stream.
   */
  private static int readFully(InputStream in,byte[] array)
    throws IOException
  {
    int read = in.read(array);

    while (read > 0 && read < array.length)
    {
      final int extra = in.read(array,read,array.length - read);

      if (extra <= 0)
        break;
      else
        read += extra;
    }

    return read;
  }

  /**
   * Returns false when matchFor would run past size. Otherwise each byte must equal the pattern
   * character either as is or lowercased, so "Title:" matches "title:"; bytes are cast to char
   * before lowercasing.
   */
  private static boolean startsWith(byte[]       array,
                                    int          offset,
                                    int          size,
                                    CharSequence matchFor)
  {
    boolean result = offset + matchFor.length() <= size;

    if (result)
    {
      final int end = Math.min(size,offset + matchFor.length());

      for (int i=offset; i<end; ++i)
      {
        final char c = matchFor.charAt(i-offset);

        if (!(array[i] == c || Character.toLowerCase((char)array[i]) == c))
        {
          result = false;
          break;
        }
      }
    }

    return result;
  }

  private static Header parseHeader(PushbackInputStream in)
    throws IOException
  {
    final Header header = new Header();

    // The rest of the inspected bytes after the 32 byte prefix.
    final byte[] header3 = new byte[992];
    // These bytes follow the 32 already consumed by apply.
    final int    headerSize = readFully(in,header3);

    // Each blank line that follows text advances the state: title,
    // author or editor, release date, language and character set are
    // read in turn.  The next line ends the header and everything after
    // it is pushed back.
    int unreadStart = 0;
    // The state rises once for each run of blank lines that follows text. State 0 is the rest of
    // the banner line, 1 a paragraph that is skipped, 2 the title, 3 the author or editor, 4 the
    // release date or a translator, 5 the language, 6 the character set, and 7 the line that ends
    // the header.
    int state = 0;
    int startOfTrimmedLine = 0;
    boolean blankLine = true;
    boolean previousLineBlank = false;
    // Counts the white-space bytes since the last visible one, so i - trailingBlank is the trimmed
    // end; for "Title: X \r\n" it is 2 at the newline.
    int trailingBlank = 0;

    for (int i=unreadStart; i<headerSize; ++i)
    {
      final byte c = header3[i];

      if (c == '\n')
      {
        if (blankLine)
        {
          // Several blank lines in a row advance the state only once.
          if (!previousLineBlank)
          {
            ++state;
          }

          previousLineBlank = true;
        }
        else
        {
          previousLineBlank = false;
          boolean endOfHeader = false;

          switch (state)
          {
            case 0:
            case 1:
              break;

            case 2:

              if (header.m_title == null &&
                  !startsWith(header3,
                              startOfTrimmedLine,
                              i - trailingBlank,
                              "title:"))
              {
                // A paragraph without "title:" is skipped like state 1; stepping back means the
                // next blank line returns to state 2 to look again.
                --state;
              }
              else
              {
                header.m_title = accumulate(header.m_title,
                                            "title:",
                                            header3,
                                            startOfTrimmedLine,
                                            i - trailingBlank);
              }
              break;

            case 3:

              if (header.m_author == null &&
                  !startsWith(header3,
                              startOfTrimmedLine,
                              i - trailingBlank,
                              "author:"))
              {
                if (header.m_editor == null &&
                    !startsWith(header3,
                                startOfTrimmedLine,
                                i - trailingBlank,
                                "editor:"))
                {
                  // A title is always set by state 2 before state 3 is reached, so an unlabelled
                  // paragraph here continues the title; the decrement makes the next blank line
                  // return to state 3.
                  header.m_title = accumulate(header.m_title,
                                              "title:",
                                              header3,
                                              startOfTrimmedLine,
                                              i - trailingBlank);
                  --state;
                }
                else
                {
                  header.m_editor = accumulate(header.m_editor,
                                               "editor:",
                                               header3,
                                               startOfTrimmedLine,
                                               i - trailingBlank);
                }
              }
              else
              {
                // Once an author is set, every further line of this paragraph is appended to it.
                header.m_author = accumulate(header.m_author,
                                             "author:",
                                             header3,
                                             startOfTrimmedLine,
                                             i - trailingBlank);
              }
              break;

            case 4:

              if (startsWith(header3,
                             startOfTrimmedLine,
                             i - trailingBlank,
                             "translator:"))
              {
                header.m_translator = accumulate(header.m_translator,
                                                 "translator:",
                                                 header3,
                                                 startOfTrimmedLine,
                                                 i - trailingBlank);
                // Stepping back means the blank line after a translator paragraph returns to state
                // 4, so a release date can still follow.
                --state;
              }
              else
              {
                // Unlike the other states, this passes i, the end before trimming.
                parseReleaseDateAndEBook(header,header3,startOfTrimmedLine,i);
              }
              break;

            case 5:

              // There is no fallback here: the first line in this state must carry the "language:"
              // label, as accumulate asserts.
              header.m_language = accumulate(header.m_language,
                                             "language:",
                                             header3,
                                             startOfTrimmedLine,
                                             i - trailingBlank);
              break;

            case 6:

              header.m_characterSet =
                accumulate(header.m_characterSet,
                           "character set encoding:",
                           header3,
                           startOfTrimmedLine,
                           i - trailingBlank);
              break;

            case 7:

              endOfHeader = true;
              break;

            default:

              assert false : "No other states should be possible.";
              break;
          }

          blankLine = true;
          trailingBlank = 0;

          if (endOfHeader)
          {
            // The line that ends the header is consumed; only the bytes after its newline are
            // pushed back.
            unreadStart = i + 1;
            break;
          }
        }

        // Leading white-space on the next line moves this start further.
        startOfTrimmedLine = i + 1;
      }
      else if (c == ' ' || c == '\t' || c == '\r')
      {
        // Leading white-space is skipped, trailing white-space is trimmed.
        if (blankLine)
          ++startOfTrimmedLine;
        else
          ++trailingBlank;
      }
      else
      {
        blankLine = false;
        trailingBlank = 0;
      }
    }

    // When no end of header is found within these bytes, unreadStart is still 0 and all of them
    // are pushed back for the reader.
    in.unread(header3,unreadStart,headerSize - unreadStart);

    return header;
  }

  /**
   * parsed must be null or a buffer this method returned before. For example, "Title: Moby Dick"
   * gives "Moby Dick", and a later line "or, The Whale" makes it "Moby Dick\nor, The Whale".
   */
  private static CharArrayReference accumulate(CharArrayReference parsed,
                                               String confirmation,
                                               byte[] line,
                                               int start,
                                               int end)
  {
    assert (parsed == null ||
            parsed instanceof UnsyncStringBuffer) :
      "This call assumes it is the one to initialize buffer, " +
      "and that it will only be passed a buffer that is has previously returned.";

    // The first line starts with the label, which is skipped.  All
    // subsequent lines are appended on a new line.
    if (parsed == null)
    {
      assert startsWith(line,start,end,confirmation) :
        "Line title doesn't match.";
      // Skips the label, then the blanks after it, so the value starts at its first visible
      // character.
      int index = start + confirmation.length();

      while (index < end &&
             CharacterClasses.isWhitespace((char)line[index]))
      {
        ++index;
      }

      parsed = new UnsyncStringBuffer(end - index).appendAsASCIIChars(line,
                                                                      index,
                                                                      end - index);
    }
    else
    {
      ((UnsyncStringBuffer)parsed).append('\n').
        appendAsASCIIChars(line,start,end - start);
    }

    return parsed;
  }

  /**
   * Expects a line such as "Release Date: <date> [EBook #<n>]"; the date runs from after the first
   * colon (or the first blank, when there is no colon) to the bracket, the number from after '#' to ']'.
   */
  private static void parseReleaseDateAndEBook(Header header,
                                               byte[] header3,
                                               int startOfTrimmedLine,
                                               int end)
  {
    // -1 marks a position not yet found.
    int datePhraseStart   = -1;
    int datePhraseEnd     = -1;
    int ebookPhraseStart  = -1;
    int ebookPhraseEnd    = -1;
    int openSquareBracket = -1;

    for (int i=startOfTrimmedLine; i<end; ++i)
    {
      switch (header3[i])
      {
        case  '[':
          openSquareBracket = i + 1;

          if (datePhraseEnd < 0)
            datePhraseEnd = i;
          break;

        case  ']':

          if (openSquareBracket > 0)
            ebookPhraseEnd = i;

          break;

        case '#':

          if (openSquareBracket > 0)
            ebookPhraseStart = i+1;

          break;


        case ':' :
          // the first colon ends a label of several words, such as "Release Date:"
          if (datePhraseStart < 0 || (openSquareBracket < 0 && header3[datePhraseStart - 1] != ':'))
            datePhraseStart = i + 1;
          break;

        case ' ':
        case '\t':
          if (datePhraseStart < 0)
            datePhraseStart = i + 1;
          else if (datePhraseEnd < 0)
            datePhraseEnd = i;
          break;

        default :
          // A non-blank character after a space means the date continues, so an earlier end mark
          // is dropped; this stops once the bracket phrase has opened.
          if (datePhraseStart >= 0 && openSquareBracket < 0)
            datePhraseEnd = -1;
      }
    }

    // The buffer is reused: after the date has been parsed from it, it is cleared and becomes
    // m_ebook.
    final UnsyncStringBuffer buffer = new UnsyncStringBuffer();

    if (datePhraseStart > 0)
    {
      if (datePhraseEnd < 0)
        datePhraseEnd = end;

      final XSDateTime releaseDate = new XSDateTime();

      buffer.appendAsASCIIChars(header3,
                                datePhraseStart,
                                datePhraseEnd - datePhraseStart);

      // A text that is not a date leaves releaseDate empty, and then m_releaseDate stays null.
      GeneralDateTimeFormat.parse(releaseDate,buffer);

      if (!releaseDate.isEmpty())
        header.m_releaseDate = releaseDate;

      // The ebook number is read only when a date phrase was found; without a closing ']' it runs
      // to the end of the line.
      if (ebookPhraseStart > 0)
      {
        if (ebookPhraseEnd < 0)
          ebookPhraseEnd = end;

        buffer.clear();
        header.m_ebook = buffer.appendAsASCIIChars(header3,
                                                   ebookPhraseStart,
                                                   ebookPhraseEnd - ebookPhraseStart);
      }
    }
  }

  private static CharArrayReference massage(CharArrayReference encoding)
  {
    // Lookup uses the lowercased name, so "CP-1252" maps to "windows-1252".
    final CharArrayReference massaged =
      ENCODINGS.get(Strings.
                    toLowerCase(encoding));

    return (massaged == null) ? encoding : massaged;
  }

  /**
   * Filled by parseHeader, with null for each part the header lacks; apply reads m_characterSet,
   * and the whole object becomes the model's payload.
   */
  static class Header
  {
    CharArrayReference m_title;
    CharArrayReference m_author;
    CharArrayReference m_editor;
    XSDateTime         m_releaseDate;
    CharArrayReference m_ebook;
    CharArrayReference m_translator;
    CharArrayReference m_language;
    CharArrayReference m_characterSet;
  }
}
