/*
 * Holds a URI string and its scheme prefix, built by resolving a reference against a base URI and
 * collapsing "." and ".." segments; static helpers around it encode, decode and pick apart URI
 * text. The constructors all funnel into profile, which chooses between treating the reference as
 * absolute, reporting a missing base, or merging through normalize and
 * normalizeSelfAndParentSegments. resolve turns a URI into a URL by looking up a ProtocolHandler
 * for its scheme, falling back to the scheme of the runtime's base URI. Encoding comes in two
 * strengths: encodeSelectively rewrites only unsafe characters and decodes harmless escapes, while
 * encodeFully escapes everything outside the fixed ENCODE_FOR_URI_DO_NOT_ESCAPE set. Decoding
 * turns escapes of one, two or three UTF-8 bytes back into single chars and throws
 * MalformedURLException on bad escapes.
 */
package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterConstants;
import com.drabenix.util.MutableInteger;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.framework.protocol.ProtocolHandler;

import java.net.MalformedURLException;

public class URI {
   /**
    * Resolves the reference against the runtime's own base URI, so a relative reference is merged
    * with it when that base URI is non-null.
    */
   public URI(QueryRuntime queryRuntime, CharArrayReference uri) throws TLException {
      this(queryRuntime, queryRuntime.getBaseURI(), uri);
   }

   public URI(QueryRuntime queryRuntime, CharArrayReference baseUri, CharArrayReference relativeUri) throws TLException {
      this(queryRuntime, baseUri, relativeUri, null);
   }

   /**
    * When absolutePrefix is given, a reference with a scheme counts as absolute only if its colon
    * sits at absolutePrefix.length() or the reference starts with absolutePrefix; otherwise it is
    * merged with baseUri.
    */
   public URI(QueryRuntime queryRuntime, CharArrayReference baseUri, CharArrayReference relativeUri, CharSequence absolutePrefix) throws TLException {
      assert queryRuntime != null : "URI(): queryRuntime is null.";

      assert relativeUri != null : "URI(): uri is null.";

      this.profile(queryRuntime, baseUri, relativeUri, absolutePrefix);
   }

   public static CharArrayReference encodeSelectively(CharArrayReference uri) {
      return encodeSelectively(null, uri);
   }

   /**
    * Single pass that copies unchanged runs lazily: bufferStart marks the first input char not yet
    * copied, and the buffer is only created (length + 16 capacity) on the first rewrite, so input
    * that needs no rewriting comes back as a copy or a trimmed subsequence. A caller-supplied
    * buffer is cleared first and is returned only if something was written to it.
    */
   public static CharArrayReference encodeSelectively(UnsyncStringBuffer buffer, CharArrayReference uri) {
      // percentStart holds the encoding depth of a matched http prefix, fragmentEnd counts leading
      // encoded spaces, skipTail is the length of the trailing run of encoded spaces, schemeSeen
      // flags that one '#' was already kept and authoritySeen flags that a ':' was seen.
      int percentStart = 0;
      int fragmentEnd = 0;
      int bufferStart = 0;
      int skipTail = 0;
      int schemeSeen = 0;
      int authoritySeen = 0;
      if (buffer != null) {
         buffer.clear();
      }

      MutableInteger matchEnd = new MutableInteger(0);
      int length = uri.length();

      for(int u = 0; u < length; ++u) {
         char c = uri.charAt(u);
         switch (c) {
            case '%':
               // An escape needs two more chars after the '%' that both read as hex digits;
               // otherwise the '%' falls through below and is written as "%25".
               if (u + 2 < length) {
                  int h1 = hex(uri.charAt(u + 1));
                  int h2 = hex(uri.charAt(u + 2));
                  if (h1 >= 0 && h2 >= 0) {
                     char hex = (char)(h1 << 4 | h2);
                     // The condition is false only for an escaped '%' that starts a chain of "25"
                     // pairs as deep as the prefix's encoding level; such escapes are kept as they
                     // are so the inner layers of a multiply-encoded URI stay intact.
                     if (hex != '%' || percentStart <= 0 || u + (percentStart << 1) >= length || !matchEncodedPercent(uri, u + 1, percentStart)) {
                        // An encoded space is neither decoded nor copied into the buffer here; it
                        // stays in the pending range, and skipTail grows by 3 so that a run of
                        // them at the very end can be cut off at the return.
                        if (hex == ' ') {
                           // Encoded spaces at the start and end are trimmed from the result
                           if (u == fragmentEnd) {
                              ++fragmentEnd;
                           }

                           skipTail += 3;
                           u += 2;
                           break;
                        }

                        // A decoded char that isURIReserved rejects, such as 'A' from "%41",
                        // replaces its escape: "a%41b" becomes "aAb". Reserved results, such as
                        // '/' from "%2F", leave the escape in the pending range untouched.
                        if (!isURIReserved(hex)) {
                           if (buffer == null) {
                              buffer = new UnsyncStringBuffer(length + 16);
                           }

                           if (u > bufferStart) {
                              buffer.append(uri, bufferStart, u - bufferStart);
                           }

                           buffer.append(hex);
                           bufferStart = u + 3;
                        }
                     }

                     // Any escape other than an encoded space ends a trailing run, and u += 2
                     // makes the loop skip the two hex digits.
                     skipTail = 0;
                     u += 2;
                     break;
                  }
               }

               // A '%' that is not a valid escape is itself escaped, so "50%" becomes "50%25".
               if (buffer == null) {
                  buffer = new UnsyncStringBuffer(length + 16);
               }

               if (u > bufferStart) {
                  buffer.append(uri, bufferStart, u - bufferStart);
               }

               buffer.append("%25");
               bufferStart = u + 1;
               break;
            case '&':
               matchEnd.setValue(0);
               break;
            // Plain ASCII below 128 is kept; only chars from 128 upward fall through into the
            // escaping branch shared with the listed punctuation.
            default:
               if (c < 128) {
                  skipTail = 0;
                  break;
               }
            case '"':
            case '\'':
            case '[':
            case '\\':
            case ']':
            case '^':
            case '`':
            case '{':
            case '|':
            case '}':
               if (buffer == null) {
                  buffer = new UnsyncStringBuffer(length + 16);
               }

               if (u > bufferStart) {
                  buffer.append(uri, bufferStart, u - bufferStart);
               }

               skipTail = 0;
               bufferStart = u + 1;
               // Listed ASCII punctuation gets one escape, for example '{' (0x7B) becomes '%'
               // followed by the hex digits 7 and B.
               if (c < 127) {
                  buffer.append('%');
                  buffer.append(CharacterConstants.HEX_CHARACTERS[c >> 4]);
                  buffer.append(CharacterConstants.HEX_CHARACTERS[c & 15]);
               } else if (c < 2047) {
                  int bits = 192 | (c & 65472) >> 6;
                  int bits2 = 128 | c & 63;
                  buffer.append('%');
                  buffer.append(CharacterConstants.HEX_CHARACTERS[bits >> 4]);
                  buffer.append(CharacterConstants.HEX_CHARACTERS[bits & 15]);
                  buffer.append('%');
                  buffer.append(CharacterConstants.HEX_CHARACTERS[bits2 >> 4]);
                  buffer.append(CharacterConstants.HEX_CHARACTERS[bits2 & 15]);
               } else {
                  int bits = 224 | (c & '\uf000') >> 12;
                  int bits2 = 128 | (c & 4032) >> 6;
                  int bits3 = 128 | c & 63;
                  buffer.append('%');
                  buffer.append(CharacterConstants.HEX_CHARACTERS[bits >> 4]);
                  buffer.append(CharacterConstants.HEX_CHARACTERS[bits & 15]);
                  buffer.append('%');
                  buffer.append(CharacterConstants.HEX_CHARACTERS[bits2 >> 4]);
                  buffer.append(CharacterConstants.HEX_CHARACTERS[bits2 & 15]);
                  buffer.append('%');
                  buffer.append(CharacterConstants.HEX_CHARACTERS[bits3 >> 4]);
                  buffer.append(CharacterConstants.HEX_CHARACTERS[bits3 & 15]);
               }
               break;
            case '#':
               // Only the first '#' is kept as a fragment separator
               if (schemeSeen == 0) {
                  schemeSeen = 1;
                  continue;
               }

               if (buffer == null) {
                  buffer = new UnsyncStringBuffer(length + 16);
               }

               if (u > bufferStart) {
                  buffer.append(uri, bufferStart, u - bufferStart);
               }

               // Every '#' after the first is written as '%' followed by the hex digits 2 and 3.
               skipTail = 0;
               bufferStart = u + 1;
               buffer.append('%');
               buffer.append(CharacterConstants.HEX_CHARACTERS[2]);
               buffer.append(CharacterConstants.HEX_CHARACTERS[3]);
               break;
            // A literal '+' is rewritten as an encoded space "%20".
            case '+':
               if (buffer == null) {
                  buffer = new UnsyncStringBuffer(length + 16);
               }

               if (u > bufferStart) {
                  buffer.append(uri, bufferStart, u - bufferStart);
               }

               skipTail = 0;
               buffer.append("%20");
               bufferStart = u + 1;
               break;
            case 'h':
               // When an http prefix, plain or percent-encoded, starts here, its encoding depth is
               // remembered for later "%25" escapes and the loop jumps past the prefix so its
               // escapes are not touched.
               int percentEnd = matchProtocol(uri, u, matchEnd);
               if (percentEnd > u) {
                  percentStart = matchEnd.getValue();
                  u = percentEnd;
               }
               break;
            case ':':
               authoritySeen = 1;
               break;
         }
      }

      // The trailing run of encoded spaces counted in skipTail is left out of the final copied
      // range.
      if (buffer != null && buffer.length() != 0) {
         buffer.append(uri, bufferStart, length - skipTail - bufferStart);
         return buffer;
      } else {
         // Without rewrites the input is copied as is, unless encoded spaces must be trimmed, in
         // which case fragmentEnd leading escapes and skipTail trailing chars are cut off.
         return skipTail <= 0 && (authoritySeen == 0 || fragmentEnd <= 0) ? uri.copy(false) : uri.getSubSequence(fragmentEnd * 3, length - skipTail);
      }
   }

   public URL resolve(QueryRuntime queryRuntime) throws TLException {
      return resolve(queryRuntime, this.getURI());
   }

   /**
    * Returns null when neither the URI nor the runtime's base URI yields a scheme, or when no
    * ProtocolHandler is registered for that scheme.
    */
   public static URL resolve(QueryRuntime queryRuntime, CharArrayReference uri) throws TLException {
      CharArrayReference protocol = getProtocolFor(uri);
      if (protocol.length() == 0) {
         CharArrayReference baseUri = queryRuntime.getBaseURI();
         if (baseUri != null) {
            protocol = getProtocolFor(baseUri);
         }
      }

      URL url = null;
      if (protocol.length() > 0) {
         ProtocolHandler protocolHandler = queryRuntime.getXQueryEngine().getInternalContext().getProtocolHandler(protocol);
         if (protocolHandler != null) {
            url = protocolHandler.getURL(queryRuntime, uri);
         }
      }

      return url;
   }

   public static boolean domainEqual(CharArrayReference left, CharArrayReference right) {
      int leftLength = left.length();
      int rightLength = right.length();
      int la = leftLength - 1;
      int ra = rightLength - 1;
      int dotCount = 0;

      char a;
      while(la >= 0 && ra >= 0) {
         a = left.charAt(la);
         if (a != right.charAt(ra)) {
            return false;
         }

         if (a == '.' && ++dotCount == 2) {
            return true;
         }

         --la;
         --ra;
      }

      // One name ran out first; when the longer one still has at least two chars, its next char
      // must be a dot, so "a.example.com" against "example.com" ends at index 1 of the left, which
      // is '.', and returns true.
      if (la > 0) {
         a = left.charAt(la);
         return a == '.';
      } else {
         if (ra > 0) {
            a = right.charAt(ra);
            if (a != '.') {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * The scheme is the run of letters and '+', '-', '.' before the first ':'; a digit or any other
    * char before the colon means there is no scheme and the NULL_REFERENCE is returned.
    */
   public static CharArrayReference getProtocolFor(CharArrayReference uri) {
      int colonPos = -1;
      int uriLength = uri.length();

      label45:
      for(int u = 0; u < uriLength; ++u) {
         char c = uri.charAt(u);
         switch (c) {
            case '+':
            case '-':
            case '.':
               continue;
            case ':':
               colonPos = u;
               break label45;
            default:
               if (c < 'a' || c > 'z') {
                  if (c >= 'A' && c <= 'Z') {
                     continue;
                  }
                  break label45;
               }
         }
      }

      return colonPos < 0 ? CharArrayReference.NULL_REFERENCE : uri.getSubSequence(0, colonPos);
   }

   public static CharArrayReference getHostFor(CharArrayReference uri) {
      int colonPos = -1;
      int uriLength = uri.length();

      label45:
      for(int u = 0; u < uriLength; ++u) {
         char c = uri.charAt(u);
         switch (c) {
            case '+':
            case '-':
            case '.':
               continue;
            case ':':
               colonPos = u;
               break label45;
            default:
               if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z') {
                  continue;
               }
               break label45;
         }
      }

      CharArrayReference host = null;
      if (colonPos > 0 && colonPos + 3 < uriLength && uri.charAt(colonPos + 1) == '/' && uri.charAt(colonPos + 2) == '/' && uri.charAt(colonPos + 3) != '/') {
         int hostBeginPos = colonPos + 3;
         int hostEndPos = uriLength;
         int u = colonPos + 3;

         while(true) {
            if (u >= uriLength) {
               host = uri.getSubSequence(hostBeginPos, hostEndPos);
               break;
            }

            switch (uri.charAt(u)) {
               case '/':
                  hostEndPos = u;
                  u = uriLength;
                  break;
               // A colon marks where a port begins but the scan goes on, so a later '@' can still
               // move the start past any user information.
               case ':':
                  hostEndPos = u;
               default:
                  ++u;
                  break;
               case '@':
                  hostBeginPos = u + 1;
                  hostEndPos = uriLength;
                  ++u;
            }
         }
      }

      return host;
   }

   public static CharArrayReference getBaseURIFor(CharArrayReference uri) {
      assert !isRelative(uri);

      int length = uri.length();
      int lastSlashPos = Strings.lastIndexOf(uri, '/');
      CharArrayReference baseUri;
      if (lastSlashPos > 0) {
         int pathPos = uri.indexOf(':');
         assert pathPos > 0;

         // pathPos is first moved past the colon; a last slash at pathPos or pathPos + 1 is part
         // of the "//" itself, not the end of a directory.
         if (++pathPos < length && uri.charAt(pathPos) == '/') {
            if (lastSlashPos >= pathPos + 2) {
               baseUri = uri.getSubSequence(0, lastSlashPos + 1);
            } else {
               baseUri = uri.copy(true);
            }
         } else {
            baseUri = uri.copy(true);
         }
      } else {
         baseUri = uri.copy(true);
      }

      return baseUri;
   }

   /**
    * True for every char that encodeFully rewrites, except '/' and '\\', which encodeFully checks
    * separately.
    */
   public static boolean isEscaped(char c) {
      return !ENCODE_FOR_URI_DO_NOT_ESCAPE.test(c);
   }

   public static CharArrayReference encodeFully(CharArrayReference uri) {
      UnsyncStringBuffer buffer = new UnsyncStringBuffer(uri.length());
      encodeFully(buffer, uri);
      return buffer;
   }

   public static CharArrayReference encodeFully(CharArrayReference uri, boolean isquery) {
      UnsyncStringBuffer buffer = new UnsyncStringBuffer(uri.length());
      encodeFully(buffer, uri, 0, uri.length(), isquery);
      return buffer;
   }

   public static CharArrayReference encodeFully(String uri, boolean isquery) {
      UnsyncStringBuffer buffer = new UnsyncStringBuffer(uri.length());
      encodeFully(buffer, uri, 0, uri.length(), isquery);
      return buffer;
   }

   public static void encodeFully(UnsyncStringBuffer buffer, CharArrayReference uri) {
      encodeFully(buffer, uri, 0, uri.length(), true);
   }

   public static void encodeFully(UnsyncStringBuffer buffer, CharArrayReference uri, boolean isquery) {
      encodeFully(buffer, uri, 0, uri.length(), isquery);
   }

   public static CharArrayReference encodeFully(CharArrayReference uri, int begin, int end) {
      UnsyncStringBuffer buffer = new UnsyncStringBuffer(end);
      encodeFully(buffer, uri, begin, end, true);
      return buffer;
   }

   public static CharArrayReference encodeFully(CharArrayReference uri, int begin, int end, boolean isquery) {
      UnsyncStringBuffer buffer = new UnsyncStringBuffer(end);
      encodeFully(buffer, uri, begin, end, isquery);
      return buffer;
   }

   public static void encodeFully(UnsyncStringBuffer buffer, CharArrayReference uri, int begin, int end) {
      encodeFully(buffer, uri, begin, end, true);
   }

   /**
    * The fourth int is a count, so the range covered is begin up to begin + num; wrappers that
    * name that argument end pass it through unchanged.
    */
   public static void encodeFully(UnsyncStringBuffer buffer, CharArrayReference uri, int begin, int num, boolean isquery) {
      assert buffer != null;

      assert uri != null;

      int base = begin;
      // base marks the start of the pending run of chars that need no escaping; each such run is
      // copied in one append just before the next escaped char.
      int limit = num + begin;

      for(; begin < limit; ++begin) {
         char c = uri.charAt(begin);
         if (!ENCODE_FOR_URI_DO_NOT_ESCAPE.test(c) || c == '/' || c == '\\') {
            buffer.append(uri, base, begin - base);
            base = begin + 1;
            // In query mode a space becomes '+', so "a b" gives "a+b"; otherwise, and for every
            // other escaped char, hexEncode writes the replacement.
            if (c == ' ' && isquery) {
               buffer.append('+');
            } else {
               com.drabenix.xquery.dynamic.Strings.hexEncode(buffer, c);
            }
         }
      }

      // Copies the final run that no escaped char flushed.
      if (base < limit) {
         buffer.append(uri, base, limit - base);
      }

   }

   public static void encodeFully(UnsyncStringBuffer buffer, String uri, boolean isquery) {
      encodeFully(buffer, uri, 0, uri.length(), isquery);
   }

   /**
    * Same algorithm as the CharArrayReference version, applied to a String.
    */
   public static void encodeFully(UnsyncStringBuffer buffer, String uri, int begin, int num, boolean isquery) {
      assert buffer != null;

      assert uri != null;

      int base = begin;
      int limit = num + begin;

      for(; begin < limit; ++begin) {
         char c = uri.charAt(begin);
         if (!ENCODE_FOR_URI_DO_NOT_ESCAPE.test(c) || c == '/' || c == '\\') {
            buffer.append(uri, base, begin - base);
            base = begin + 1;
            if (c == ' ' && isquery) {
               buffer.append('+');
            } else {
               com.drabenix.xquery.dynamic.Strings.hexEncode(buffer, c);
            }
         }
      }

      if (base < limit) {
         buffer.append(uri, base, limit - base);
      }

   }

   public static CharArrayReference decode(String uri) throws MalformedURLException {
      UnsyncStringBuffer buffer = new UnsyncStringBuffer(uri.length());
      decode(buffer, uri);
      return buffer;
   }

   public static CharArrayReference decode(CharArrayReference uri) throws MalformedURLException {
      UnsyncStringBuffer buffer = new UnsyncStringBuffer(uri.length());
      decode(buffer, uri);
      return buffer;
   }

   public static void decode(UnsyncStringBuffer buffer, CharArrayReference uri) throws MalformedURLException {
      decode(buffer, uri, false);
   }

   /**
    * length is the start of the not-yet-copied input and current is the scan position. For
    * "a%C3%A9+b" the two escapes become 'é' and the '+' a space, giving "aé b". With local set,
    * literal and decoded backslashes both become '/'.
    */
   public static void decode(UnsyncStringBuffer buffer, CharArrayReference uri, boolean local) throws MalformedURLException {
      int end = uri.length();
      int length = 0;
      int current = 0;

      while(true) {
         if (current >= end) {
            if (length < end) {
               buffer.append(uri, length, end - length);
            }

            return;
         }

         switch (uri.charAt(current)) {
            case '%':
               buffer.append(uri, length, current - length);
               ++current;
               // hexDecode returns the index of the last character it consumed
               current = hexDecode(buffer, uri, current);
               // hexDecode leaves current on the last hex digit it consumed, so the next copy
               // starts one past it and the loop's ++current moves on to the next unread char.
               length = current + 1;
               // Only when local is set does a decoded backslash get replaced with '/'.
               if (local && buffer.charAt(buffer.length() - 1) == '\\') {
                  buffer.deleteLastChar();
                  buffer.append('/');
               }
               break;
            // A '+' always decodes to a space, whatever the local flag is.
            case '+':
               buffer.append(uri, length, current - length);
               buffer.append(' ');
               length = current + 1;
               break;
            case '\\':
               if (local) {
                  buffer.append(uri, length, current - length);
                  buffer.append('/');
                  length = current + 1;
               }
         }

         ++current;
      }
   }

   public static void decode(UnsyncStringBuffer buffer, String uri) throws MalformedURLException {
      decode(buffer, uri, false);
   }

   /**
    * Same algorithm as the CharArrayReference version, applied to a String.
    */
   public static void decode(UnsyncStringBuffer buffer, String uri, boolean local) throws MalformedURLException {
      int end = uri.length();
      int length = 0;
      int current = 0;

      while(true) {
         if (current >= end) {
            if (length < end) {
               buffer.append(uri, length, end - length);
            }

            return;
         }

         switch (uri.charAt(current)) {
            case '%':
               buffer.append(uri, length, current - length);
               ++current;
               // hexDecode returns the index of the last character it consumed
               current = hexDecode(buffer, uri, current);
               length = current + 1;
               if (local && buffer.charAt(buffer.length() - 1) == '\\') {
                  buffer.deleteLastChar();
                  buffer.append('/');
               }
               break;
            case '+':
               buffer.append(uri, length, current - length);
               buffer.append(' ');
               length = current + 1;
               break;
            case '\\':
               if (local) {
                  buffer.append(uri, length, current - length);
                  buffer.append('/');
                  length = current + 1;
               }
         }

         ++current;
      }
   }

   public static boolean isRelative(CharSequence uri) {
      return isRelative(uri, 0, uri.length());
   }

   public static boolean isRelative(CharSequence s, int begin, int length) {
      boolean isRelative = true;
      int colonPos = -1;

      int index = begin;
      for(int limit = begin + length; index < limit; ++index) {
         switch (s.charAt(index)) {
            case '/':
            case '?':
            case '#':
               index = limit;
               break;
            case ':':
               colonPos = index;
         }
      }

      // colonPos is compared with length - 2, which keeps the two chars read after the colon
      // within range when begin is 0.
      if (colonPos >= begin && colonPos < length - 2 && s.charAt(colonPos + 1) == '/' && s.charAt(colonPos + 2) == '/') {
         isRelative = false;
      }

      return isRelative;
   }

   /**
    * True as soon as a '+', '%' or '\\' appears, chars that decode rewrites.
    */
   public static boolean isEncoded(CharArrayReference uri) {
      int length = uri.length();
      boolean isEncoded = false;
      for (int i=0; i < length; i++) {
	   	   char c = uri.charAt(i);
	   	   if ((c == '+') || (c == '%') || (c == '\\')) {
	   		  isEncoded = true;
	   		  return isEncoded;
	   	   }
      }
      
      return isEncoded;
   }   

   public static CharArrayReference getDocumentId(CharArrayReference uri) {
      return getDocumentId(uri, true);
   }

   /**
    * Returns the last path segment, after skipping the scheme, its colon and every slash that
    * directly follows it. Without any colon the input reference itself is returned.
    */
   public static CharArrayReference getDocumentId(CharArrayReference uri, boolean collapse) {
      int uriLength = uri.length();

      int pathPos = -1;
      int schemePos;
      for(schemePos = 0; schemePos < uriLength; ++schemePos) {
         if (uri.charAt(schemePos) == ':') {
            ++schemePos;

            while(schemePos < uriLength && uri.charAt(schemePos) == '/') {
               ++schemePos;
            }

            pathPos = schemePos;
            break;
         }
      }

      if (pathPos == -1) {
         return uri;
      } else {
         int docIdPos;
         for(docIdPos = uriLength - 1; docIdPos > pathPos; --docIdPos) {
            if (uri.charAt(docIdPos) == '/') {
               ++docIdPos;
               break;
            }
         }

         if (collapse && docIdPos > pathPos) {
            for(int doubleSlashPos = docIdPos - 2; doubleSlashPos > pathPos; --doubleSlashPos) {
               if (uri.charAt(doubleSlashPos) == '/' && uri.charAt(doubleSlashPos - 1) == '/') {
                  docIdPos = doubleSlashPos + 1;
                  --doubleSlashPos;
               }
            }
         }

         return uri.getSubSequence(docIdPos, uriLength);
      }
   }

   public final CharArrayReference getProtocol() {
      return this.m_protocol;
   }

   public final CharArrayReference getURI() {
      return this.m_uri;
   }

   /**
    * Appends one decoded char and returns the index of the last hex digit read; current points at
    * the first hex digit after a '%'. The lead byte decides the length: below 128 one escape,
    * below 224 two, otherwise three, and only the low six bits of each following byte are used.
    */
   public static int hexDecode(UnsyncStringBuffer buffer, CharSequence s, int current) throws MalformedURLException {
      char first = hexDecodeChar(s, current);
      if (first < 128) {
         buffer.append(first);
         ++current;
      } else if (first < 224) {
         if (current + 5 <= s.length() && s.charAt(current + 2) == '%') {
            char second = hexDecodeChar(s, current + 3);
            char combined = (char)((first & 31) << 6 | second & 63);
            buffer.append(combined);
            current += 4;
         } else {
            throw new MalformedURLException(s.toString());
         }
      } else if (current + 8 <= s.length() && s.charAt(current + 2) == '%' && s.charAt(current + 5) == '%') {
         char second = hexDecodeChar(s, current + 3);
         char third = hexDecodeChar(s, current + 6);
         char combined = (char)((first & 15) << 12 | (second & 63) << 6 | third & 63);
         buffer.append(combined);
         current += 7;
      } else {
         throw new MalformedURLException(s.toString());
      }

      return current;
   }

   @Override
   public String toString() {
      return this.m_uri.toString();
   }

   /**
    * Sets m_uri and m_protocol, the only place they are assigned. Unlike getProtocolFor, this
    * scheme scan accepts only letters before the colon.
    */
   protected void profile(QueryRuntime queryRuntime, CharArrayReference baseUri, CharArrayReference relativeUri, CharSequence absolutePrefix) throws TLException {
      int colonPos = -1;
      int uriLength = relativeUri.length();

      label45:
      for(int u = 0; u < uriLength; ++u) {
         char c = relativeUri.charAt(u);
         switch (c) {
            case ':':
               colonPos = u;
               break label45;
            default:
               if (c < 'a' || c > 'z') {
                  if (c >= 'A' && c <= 'Z') {
                     break;
                  }
                  break label45;
               }
         }
      }

      // With absolutePrefix "http", "c:foo" has its colon at 1, not 4, and does not start with
      // "http", so it is merged with the base rather than treated as absolute.
      if (colonPos > 0 && (absolutePrefix == null || colonPos == absolutePrefix.length() || Strings.startsWith(relativeUri, absolutePrefix))) {
         this.m_uri = normalize(null, relativeUri);
         // normalize never changes the scheme chars, so the first colonPos chars of the normalized
         // result are the scheme; m_protocol is a view onto the same char array.
         this.m_protocol = new CharString(this.m_uri.getArray(), this.m_uri.getOffset(), colonPos);
      } else if (baseUri == null) {
         // A relative reference without a base is reported to the runtime; if error returns, the
         // reference is still normalized on its own and m_protocol stays null.
         queryRuntime.error(QueryException.relativeUriReference(relativeUri.toString()));
         this.m_uri = normalize(null, relativeUri);
         this.m_protocol = null;
      } else {
         // After merging, the scheme is taken as the first basePathPos chars of the result, which
         // begin with the base's scheme.
         int basePathPos = baseUri.indexOf(':');
         this.m_uri = normalize(baseUri, relativeUri);
         this.m_protocol = basePathPos >= 0 ? this.m_uri.getSubSequence(0, basePathPos) : CharArrayReference.NULL_REFERENCE;
      }

   }

   /**
    * Reads the two hex digits at current and current + 1 and throws MalformedURLException when
    * fewer than two chars remain or either is not a hex digit.
    */
   private static char hexDecodeChar(CharSequence s, int current) throws MalformedURLException {
      if (current + 1 >= s.length()) {
         throw new MalformedURLException(s.toString());
      } else {
         char high = s.charAt(current);
         char lo = s.charAt(current + 1);
         int highValue = hex(high);
         int lowValue = hex(lo);
         if (highValue >= 0 && lowValue >= 0) {
            return (char)(highValue << 4 | lowValue);
         } else {
            throw new MalformedURLException(s.toString());
         }
      }
   }

   /**
    * Returns the value of a hex digit in either case, 0 to 15, and -1 for any other char.
    */
   private static int hex(char c) {
      switch (c) {
         case '0':
         case '1':
         case '2':
         case '3':
         case '4':
         case '5':
         case '6':
         case '7':
         case '8':
         case '9':
            return c - 48;
         case ':':
         case ';':
         case '<':
         case '=':
         case '>':
         case '?':
         case '@':
         case 'G':
         case 'H':
         case 'I':
         case 'J':
         case 'K':
         case 'L':
         case 'M':
         case 'N':
         case 'O':
         case 'P':
         case 'Q':
         case 'R':
         case 'S':
         case 'T':
         case 'U':
         case 'V':
         case 'W':
         case 'X':
         case 'Y':
         case 'Z':
         case '[':
         case '\\':
         case ']':
         case '^':
         case '_':
         case '`':
         case 'g':
         case 'h':
         case 'i':
         case 'j':
         case 'k':
         case 'l':
         case 'm':
         case 'n':
         case 'o':
         case 'p':
         case 'q':
         case 'r':
         case 's':
         case 't':
         case 'u':
         case 'v':
         case 'w':
         case 'x':
         case 'y':
         case 'z':
         case '{':
         case '|':
         case '}':
         default:
            return -1;
         case 'A':
         case 'a':
            return 10;
         case 'B':
         case 'b':
            return 11;
         case 'C':
         case 'c':
            return 12;
         case 'D':
         case 'd':
            return 13;
         case 'E':
         case 'e':
            return 14;
         case 'F':
         case 'f':
            return 15;
      }
   }

   /**
    * Merges the reference onto the base and resolves dot segments in one buffer; with no base only
    * the reference's own dot segments are processed.
    */
   private static CharArrayReference normalize(CharArrayReference baseUri, CharArrayReference relativeUri) {
      UnsyncStringBuffer buffer = null;
      if (baseUri != null) {
         buffer = new UnsyncStringBuffer(baseUri.length() + relativeUri.length() + 1);
         int relUriLength = relativeUri.length();
         boolean startsWithSlash = relUriLength > 0 && relativeUri.charAt(0) == '/';
         if (startsWithSlash && relUriLength > 1 && relativeUri.charAt(1) == '/') {
            buffer.append(baseUri, 0, baseUri.indexOf(':') + 1);
            buffer.append(relativeUri);
            return buffer;
         }

         // Copies the base into the empty buffer with its own dot segments resolved; the return
         // value is not needed because the buffer is filled in place.
         normalizeSelfAndParentSegments(buffer, baseUri);
         int bufferLength = buffer.length();
         boolean bufferEndsWithSlash = bufferLength > 0 && buffer.charAt(bufferLength - 1) == '/';
         int slashCount;
         int baseUriLength;
         if (startsWithSlash) {
            slashCount = 0;
            baseUriLength = bufferLength;

            int u=0;
            for(u=0;u<baseUriLength;u++) {
               if (buffer.charAt(u) == '/' && ++slashCount == 3) {
                  buffer.deleteLast(baseUriLength - u);
                  return normalizeSelfAndParentSegments(buffer, relativeUri);
               }
            }

            return normalizeSelfAndParentSegments(buffer, relativeUri);
         }

         // Otherwise the whole base counts as the directory, and a '/' is added when missing
         // before the reference is appended.
         if (!bufferEndsWithSlash) {
            buffer.append('/');
         }
      }

      return normalizeSelfAndParentSegments(buffer, relativeUri);
   }

   /**
    * Copies uri into buffer while dropping "./" segments and a trailing "." and letting each ".."
    * remove the previous segment. A null buffer is created only when something has to be dropped,
    * so a reference without dot segments comes back as the same object.
    */
   private static CharArrayReference normalizeSelfAndParentSegments(UnsyncStringBuffer buffer, CharArrayReference uri) {
      int end = uri.length();
      int segmentStart = 0;
      // pathSegmentCount starts at the slash count already in the buffer and rises with each '/'
      // passed in uri; ".." may only remove a segment while more than two slashes, the "//" after
      // a scheme, remain.
      int pathSegmentCount = countSlashes(buffer);
      boolean usedSelf = false;

      for(int u = 0; u < end; ++u) {
         char c = uri.charAt(u);
         if (c == '/') {
            ++pathSegmentCount;
         } else {
            // Dots only matter at the start of a segment; "..x" or ".x" are ordinary segment text.
            if (c == '.' && (u == 0 || uri.charAt(u - 1) == '/')) {
               ++u;
               if (u < end) {
                  char n = uri.charAt(u);
                  if (n == '.') {
                     ++u;
                     if (u != end && uri.charAt(u) != '/') {
                        continue;
                     }

                     // ".." segment: drop the previous segment when there is one
                     --pathSegmentCount;
                     if (buffer == null) {
                        buffer = new UnsyncStringBuffer();
                        usedSelf = true;
                     }

                     if (u > 2) {
                        buffer.append(uri, segmentStart, u - segmentStart - 3);
                     }

                     int bufferTmpLength = buffer.length();
                     boolean haveRoom = false;
                     // When at most two slashes remain the ".." is dropped without removing
                     // anything, so it cannot climb above the authority.
                     if (pathSegmentCount > 2) {
                        for(int i = 2; i <= bufferTmpLength; ++i) {
                           if (buffer.charAt(bufferTmpLength - i) == '/') {
                              haveRoom = true;
                              buffer.deleteLast(i);
                              break;
                           }
                        }
                     } else {
                        haveRoom = true;
                     }

                     // If no '/' was found to delete back to, the ".." segment is kept in the
                     // output instead.
                     if (!haveRoom) {
                        buffer.append(uri, u - 2, 3);
                     }

                     segmentStart = u;
                  } else if (n == '/') {
                     if (buffer == null) {
                        buffer = new UnsyncStringBuffer(end);
                     }

                     buffer.append(uri, segmentStart, u - segmentStart - 1);
                     ++u;
                     segmentStart = u;
                  }
               } else if (end > 1) {
                  if (buffer == null) {
                     buffer = new UnsyncStringBuffer(end);
                  }

                  buffer.append(uri, segmentStart, u - segmentStart - 1);
                  ++u;
                  segmentStart = u;
               }
            }
         }
      }

      if (buffer != null && segmentStart < end) {
         buffer.append(uri, segmentStart, end - segmentStart);
      }

      if (buffer == null) {
         return uri;
      } else {
         // When the buffer was created here and the slash count ends at 1, the input is returned
         // unchanged instead of the buffer.
         return pathSegmentCount == 1 && usedSelf ? uri : buffer;
      }
   }

   /**
    * Counts every '/' in the reference, returning 0 for null.
    */
   private static int countSlashes(CharArrayReference stringReference) {
      int numSlashes = 0;
      if (stringReference != null) {
         int i = 0;

         for(i = stringReference.indexOf('/'); i >= 0; i = stringReference.indexOf('/', i + 1)) {
            ++numSlashes;
         }
      }

      return numSlashes;
   }

   /**
    * Punctuation with a role in URI syntax and chars from 128 upward count as reserved; letters,
    * digits, '(' ')' '*' '-' '.' '_' and all other ASCII chars, '%' among them, do not.
    */
   private static boolean isURIReserved(char c) {
      boolean reserved;
      switch (c) {
         case '"':
         case '#':
         case '$':
         case '&':
         case '\'':
         case '+':
         case ',':
         case '/':
         case ':':
         case ';':
         case '<':
         case '=':
         case '>':
         case '?':
         case '@':
         case '[':
         case '\\':
         case ']':
         case '^':
         case '`':
         case '{':
         case '|':
         case '}':
            reserved = true;
            break;
         case '(':
         case ')':
         case '*':
         case '-':
         case '.':
         case '0':
         case '1':
         case '2':
         case '3':
         case '4':
         case '5':
         case '6':
         case '7':
         case '8':
         case '9':
         case 'A':
         case 'B':
         case 'C':
         case 'D':
         case 'E':
         case 'F':
         case 'G':
         case 'H':
         case 'I':
         case 'J':
         case 'K':
         case 'L':
         case 'M':
         case 'N':
         case 'O':
         case 'P':
         case 'Q':
         case 'R':
         case 'S':
         case 'T':
         case 'U':
         case 'V':
         case 'W':
         case 'X':
         case 'Y':
         case 'Z':
         case '_':
         case 'a':
         case 'b':
         case 'c':
         case 'd':
         case 'e':
         case 'f':
         case 'g':
         case 'h':
         case 'i':
         case 'j':
         case 'k':
         case 'l':
         case 'm':
         case 'n':
         case 'o':
         case 'p':
         case 'q':
         case 'r':
         case 's':
         case 't':
         case 'u':
         case 'v':
         case 'w':
         case 'x':
         case 'y':
         case 'z':
         default:
            reserved = c >= 128;
      }

      return reserved;
   }

   /**
    * Matches "http" at index followed by "://", either literally or with the ':' and slashes
    * percent-encoded, possibly several times over. It returns the index at which the caller
    * resumes, or -1, and stores the encoding depth in numEncodedPercents.
    */
   private static int matchProtocol(CharArrayReference uri, int index, MutableInteger numEncodedPercents) {
      int uriLength = uri.length();
      int available = uriLength - index;
      int current = "http".length();
      numEncodedPercents.setValue(0);
      // More than four chars must remain before the chars after "http" are read.
      if (available > current && Strings.equalsSubsequence(uri, index, "http")) {
         char next = uri.charAt(index + current);
         // Either a plain "http://" or "https://" prefix, or one whose ':' and '/' are percent-encoded
         encoded: {
            if (next == 's') {
               ++current;
               if (uri.charAt(index + current) == '%') {
                  ++current;
                  break encoded;
               }
            }

            if (next != '%') {
               if (next == ':' && uri.charAt(index + current + 1) == '/' && uri.charAt(index + current + 2) == '/') {
                  return index + current + 2;
               }

               if (next == 's' && uri.charAt(index + current + 1) == ':' && uri.charAt(index + current + 2) == '/' && uri.charAt(index + current + 3) == '/') {
                  return index + current + 3;
               }

               return -1;
            }

            ++current;
         }

         // Each "25" after the first '%' is one more layer of encoding, as in "http%253A", which
         // counts one layer here.
         while(current + 2 < available && uri.charAt(index + current) == '2' && uri.charAt(index + 1 + current) == '5') {
            numEncodedPercents.increment();
            current += 2;
         }

         // The encoded ':' must read "3A" in either case; after it, the count is raised once more
         // so it equals the number of '%' needed per escape, and two encoded slashes of that depth
         // must follow.
         if (current + 4 < available) {
            int start = index + current;
            if (Strings.equalsSubsequenceIgnoreCase(uri, start, "3A")) {
               start += 2;
               if (uri.charAt(start + 1) == '/' && uri.charAt(start + 2) == '/') {
                  return index + current + 4;
               }

               numEncodedPercents.increment();
               if (start < available) {
                  int endSlashIndex = matchEncodedSlash(uri, start, numEncodedPercents.getValue());
                  if (endSlashIndex > 0 && endSlashIndex < available) {
                     endSlashIndex = matchEncodedSlash(uri, endSlashIndex, numEncodedPercents.getValue());
                     if (endSlashIndex > 0) {
                        return endSlashIndex;
                     }
                  }
               }
            }
         }
      }

      return -1;
   }

   /**
    * Expects a '%' at index, then up to numExpectedPercents - 1 "25" pairs and a final "2F" or
    * "2f"; returns the index just past the 'F', or -1 for any other sequence.
    */
   private static int matchEncodedSlash(CharSequence sequence, int index, int numExpectedPercents) {
      int length = sequence.length();
      assert index < length : "Function should not be called if index is >= length.";

      if (sequence.charAt(index) == '%') {
         ++index;

         // With numExpectedPercents 1, "%2F" matches, but "%252F" uses up the count on "25" and
         // returns -1.
         while(index + 1 < length && numExpectedPercents > 0) {
            if (sequence.charAt(index) == '2') {
               ++index;
               char next = sequence.charAt(index);
               if (next != 'f' && next != 'F') {
                  if (next != '5') {
                     return -1;
                  }

                  --numExpectedPercents;
                  ++index;
               } else {
                  ++index;
                  return index;
               }
            } else {
               return -1;
            }
         }
      }

      return -1;
   }

   /**
    * True when numPercents - 1 consecutive "25" pairs start at index, or when the string ends
    * before a pair fails to match.
    */
   private static boolean matchEncodedPercent(CharSequence string, int index, int numPercents) {
      boolean retVal = true;
      int stringLength = string.length();

      while(index + 1 < stringLength && numPercents > 1) {
         if (string.charAt(index) != '2' || string.charAt(index + 1) != '5') {
            retVal = false;
            break;
         }

         index += 2;
         --numPercents;
      }

      return retVal;
   }

   /**
    * Scheme of m_uri, or null when profile had no base to resolve a relative reference against.
    */
   private CharArrayReference m_protocol;
   /**
    * The normalized, resolved URI text returned by getURI and toString.
    */
   private CharArrayReference m_uri;

	/**
	 * Chars that encodeFully copies unchanged: the letter and digit ranges plus the marks set
	 * below, with '#' among them.
	 */
	private static final BitVector ENCODE_FOR_URI_DO_NOT_ESCAPE = new BitVector(256);

	static {
		ENCODE_FOR_URI_DO_NOT_ESCAPE.set('a', 'z');
		ENCODE_FOR_URI_DO_NOT_ESCAPE.set('A', 'Z');
		ENCODE_FOR_URI_DO_NOT_ESCAPE.set('0', '9');
		ENCODE_FOR_URI_DO_NOT_ESCAPE.set('#');
		ENCODE_FOR_URI_DO_NOT_ESCAPE.set('-');
		ENCODE_FOR_URI_DO_NOT_ESCAPE.set('_');
		ENCODE_FOR_URI_DO_NOT_ESCAPE.set('.');
		ENCODE_FOR_URI_DO_NOT_ESCAPE.set('!');
		ENCODE_FOR_URI_DO_NOT_ESCAPE.set('~');
		ENCODE_FOR_URI_DO_NOT_ESCAPE.set('*');
		ENCODE_FOR_URI_DO_NOT_ESCAPE.set('\'');
		ENCODE_FOR_URI_DO_NOT_ESCAPE.set('(');
		ENCODE_FOR_URI_DO_NOT_ESCAPE.set(')');
	}
}
