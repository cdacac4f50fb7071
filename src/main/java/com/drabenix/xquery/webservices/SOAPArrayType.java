/*
 * Parses a SOAP array-type literal, an element name followed by bracket groups, into an immutable
 * value holding element type, rank and size. parse reads the literal from its end. The last
 * bracket group gives either a size, when it starts with a digit, or a rank counted from its
 * commas. For a positive size, a comma-only group just before it supplies the rank. The text
 * before those groups must be a legal QName and is resolved by resolve through the prefix mapping
 * and name table. Bad characters, a bad size or an unresolvable name end in a ParseException.
 */
package com.drabenix.xquery.webservices;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.facets.simple.XSDInt;
import com.drabenix.validation.facets.simple.XSDQName;
import com.drabenix.xml.parser.PrefixMapping;

import java.text.ParseException;

/**
 * SOAPArrayType represents a SOAP array type.
 */
public class SOAPArrayType {
  private final QName m_elementType;
  private final int m_rank;
  private final int m_size;
  public SOAPArrayType(
    final QName elementType,
    final int rank,
    final int size
  ) {
    // The values are stored unchecked; parse is the path that validates a literal.
    m_elementType = elementType;
    m_rank = rank;
    m_size = size;
  }
  public static SOAPArrayType parse(
    final PrefixMapping prefixMapping,
    final QNameTable nameTable,
    final CharArrayReference literal
  ) throws ParseException {
    assert prefixMapping != null :
      "SOAPArrayType::parse(): prefixMapping is null.";
    assert nameTable != null :
      "SOAPArrayType::parse(): nameTable is null.";
    assert literal != null :
      "SOAPArrayType::parse(): literal is null.";
    // Parse the literal from back to front and validate.
    QName elementType = null;
    int rank = 0;
    int size = 0;
    final int limit = literal.length();
    int offset = limit - 1;
    // A literal that doesn't end in ']' skips all parsing and fails below, because no element type
    // is ever set.
    if (literal.charAt(offset) == ']') {
      // Walks back to the '[' that opens the last group. If there is none, offset ends at -1 and
      // the literal is rejected.
      while (--offset >= 0 && literal.charAt(offset) != '[') { }
      if (offset >= 0) {
        // If the next character is a digit, then somebody explicitly
        // supplied a size; otherwise, the ranking may have been specified.
        if (CharacterClasses.isDecimalDigit(literal.charAt(offset + 1))) {
          try {
            size = XSDInt.parseInt(literal, offset + 1, limit - offset - 2);
          } catch (NumberFormatException e) {
            // A size that doesn't parse as an int is reported at the position of its first digit.
            throw new ParseException(literal.toString(), offset + 1);
          }
          // Only a positive size lets a preceding bracket group supply the rank. A [,,] group just
          // before the size group gives rank 2, one per comma, and any other character inside it
          // is a ParseException.
          if (size > 0) {
            if (offset > 0 && literal.charAt(offset - 1) == ']') {
              --offset;
              while (--offset >= 0 && literal.charAt(offset) != '[') {
                if (literal.charAt(offset) != ',') {
                  throw new ParseException(literal.toString(), offset);
                }
                ++rank;
              }
            }
          }
        } else {
          // Here the rank is the number of commas between the brackets: [] gives 0 and [,,] gives
          // 2. Any other character raises a ParseException at its position.
          for (
            int depth = limit - 1, tab = offset + 1;
              tab < depth;
              ++tab
            ) {
            if (literal.charAt(tab) != ',') {
              throw new ParseException(literal.toString(), tab);
            }
            ++rank;
          }
        }
        // Parse the QName embedded in the string.
        if (offset >= 0 && XSDQName.isLegalQName(literal, 0, offset)) {
          final QName foundElementType = resolve(
            prefixMapping,
            nameTable,
            literal,
            0,
            offset
          );
          // An unresolvable prefix leaves elementType null, which ends in the ParseException
          // below.
          if (foundElementType != null) {
            elementType = foundElementType;
          }
        }
      }
    }
    if (elementType == null) {
      // The error offset is where the backward scan stopped: -1 when no '[' was found, or the last
      // index when the literal doesn't end in ']'.
      throw new ParseException(literal.toString(), offset);
    }
    return (new SOAPArrayType(elementType, rank, size));
  }
  public final QName getElementType() {
    return (m_elementType);
  }
  public final int getRank() {
    return (m_rank);
  }
  public final int getSize() {
    return (m_size);
  }
  private static QName resolve(
    final PrefixMapping prefixMapping,
    final QNameTable nameTable,
    final CharArrayReference qName,
    final int start,
    final int end
  ) {
    assert prefixMapping != null :
      "SOAPArrayType::resolve(): prefixMapping is null.";
    assert nameTable != null :
      "SOAPArrayType::resolve(): nameTable is null.";
    assert qName != null :
      "SOAPArrayType::resolve(): literal is null.";
    assert (start >= 0 && end - start <= qName.length() && end >= start) :
      "SOAPArrayType::resolve(): start and end inconsistent.";
    QName resolved;
    CharArrayReference prefix = null;
    CharArrayReference localPart = null;
    CharArrayReference namespaceURI = null;
    try {
      // The colon is searched from start, and a colon at or beyond end counts as no prefix.
      int offset = qName.indexOf(':', start);
      if (offset > 0 && offset < end) {
        prefix = qName.getSubSequence(start, offset);
        localPart = qName.getSubSequence(offset + 1, end);
      } else {
        localPart = qName.getSubSequence(start, end);
      }
      namespaceURI = prefixMapping.resolve(prefix);
      // A prefix with no namespace binding yields null rather than an exception, and parse turns
      // that null into a ParseException.
      if (prefix != null && namespaceURI == null) {
        resolved = null;
      } else {
        resolved = nameTable.get(namespaceURI, localPart);
      }
    } finally {
      // The sub-sequences are released in finally, so they are released even when resolving or the
      // lookup throws.
      if (prefix != null) {
        prefix.release();
        prefix = null;
      }
      if (localPart != null) {
        localPart.release();
        localPart = null;
      }
    }
    return (resolved);
  }
}
