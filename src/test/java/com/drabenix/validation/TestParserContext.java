/*
 * A ParserContext for tests with its own QNameTable: messages get false, options and the prefix
 * mapping and allocator are null, and reads return null or do nothing.
 */
package com.drabenix.validation;

import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.ParserContext;
import com.drabenix.xml.parser.PrefixMapping;

import java.io.InputStream;
import java.util.Iterator;

/**
 * A parser context for tests: its own name table, absorbs no message, reads nothing.
 */
public class TestParserContext implements ParserContext
{
  /**
   * Names the parser, schema compiler and test look up all come from this one table, so names
   * created in one are the same objects as in the others.
   */
  private final QNameTable m_names = new QNameTable();

  public boolean addMessage(int level, TLMessageEnabled message) { return false; }
  public QNameTable getNameTable() { return m_names; }
  public PrefixMapping getPrefixMapping() { return null; }
  public BufferAllocator getBufferAllocator() { return null; }
  public CharArrayReference getOption(QName optionName) { return null; }
  /**
   * No external resource is ever opened.
   */
  public InputStream read(CharArrayReference uri) { return null; }
  public InputStream read(CharArrayReference uri, Iterator<CharArrayReference> locations) { return null; }
  public void read(CharArrayReference uri, OutputSequence outputSequence) { }
  public void read(CharArrayReference uri, Iterator<CharArrayReference> l, OutputSequence o) { }
}
