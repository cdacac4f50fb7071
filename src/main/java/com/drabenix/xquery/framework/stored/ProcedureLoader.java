/*
 * Reads a stored procedure's XML form and fills a StoredProcedure from it, driven by a table-based
 * state machine inherited from SemtexParser. The start-element, text and end-element callbacks
 * each switch on the state number. The procedure element gives the version, return type and
 * compile time, and query text is buffered. Compiled bytecode is collected raw or through a Base64
 * or hex decoder, then renamed, defined, verified and instantiated, while environment and
 * access-control-context subtrees are handed to other parsers through retarget. Failures set a
 * sticky error flag read through isInError, and the program is handed to the procedure only when
 * the procedure element closes.
 */
package com.drabenix.xquery.framework.stored;

import com.drabenix.error.TLException;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.Base64Decoder;
import com.drabenix.util.io.Decoder;
import com.drabenix.util.io.HexDecoder;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.parser.ParserContext;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.parser.semtex.SemtexParser;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.codegen.CodeGenerator;
import com.drabenix.xquery.common.AccessControlContext;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.common.QueryEnvironmentParser;
import com.drabenix.xquery.dynamic.QueryProgram;
import com.drabenix.xquery.error.StorageException;
import com.drabenix.xquery.framework.XQueryClassLoader;
import com.drabenix.xquery.framework.classloader.XQueryClassVerifier;
import com.drabenix.xquery.language.SequenceTypeParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;

public class ProcedureLoader extends SemtexParser   {
  private CharArraySequence m_sequence;
  private final UnsyncStringBuffer scratchBuffer;

  public ProcedureLoader() {
    scratchBuffer = new UnsyncStringBuffer();
    init();
  }

  public ProcedureLoader(ParserContext pc) {
    super(pc);
    scratchBuffer = new UnsyncStringBuffer();
    init();
  }

  public ProcedureLoader(InputStream inputstream) {
    super(inputstream);
    scratchBuffer = new UnsyncStringBuffer();
    init();
  }

  public ProcedureLoader(InputStream inputstream, ParserContext pc) {
    super(inputstream, pc);
    scratchBuffer = new UnsyncStringBuffer();
    init();
  }

  public ProcedureLoader(Reader reader) {
    super(reader);
    scratchBuffer = new UnsyncStringBuffer();
    init();
  }

  public ProcedureLoader(Reader reader, ParserContext pc) {
    super(reader, pc);
    scratchBuffer = new UnsyncStringBuffer();
    init();
  }

  /**
   * Only the parser-style constructors call this; the constructor taking a QueryRuntime and
   * StoredProcedure does not.
   */
  private void init() {
    m_sequence = new CharArraySequence();
  }

  protected int[] getStartStates() {
    return START_STATE;
  }

  protected int[][] getStateMachine() {
    return STATE_MACHINE;
  }

  private QName QNAME_XQUERY_VERSION;
  private QName QNAME_RETURNS;
  private QName QNAME_LAST_COMPILED;
  private QName QNAME_NAME;
  private QName QNAME_METHOD;
  private QName QNAME_TYPE;
  private QName QNAME_PREFIX;

  /**
   * The element names are registered before the attribute names; only the attribute QNames are
   * kept, because elements are matched through the state table rather than by comparing QNames.
   */
  protected void setup() {
    getQName(null, new CharString("*"));

    getQName(null, new CharString("procedure"));

    getQName(null, new CharString("query"));

    getQName(null, new CharString("compiled"));

    getQName(null, new CharString("environment"));

    getQName(null, new CharString("access-control-context"));

    getQName(null, new CharString("external"));

    QNAME_XQUERY_VERSION = getQName(null, new CharString("xquery-version"));

    QNAME_RETURNS = getQName(null, new CharString("returns"));

    QNAME_LAST_COMPILED = getQName(null, new CharString("last-compiled"));

    QNAME_NAME = getQName(null, new CharString("name"));

    QNAME_METHOD = getQName(null, new CharString("method"));

    QNAME_TYPE = getQName(null, new CharString("type"));

    QNAME_PREFIX = getQName(null, new CharString("prefix"));
  }

  @Override
  public void storeBinary(
    int nodeId,
    CharArrayReference contentType,
    byte[] buf,
    int offset,
    int len,
    int depth,
    boolean finished)
    throws TLException {
    assert buf != null : "ProcedureLoader::storeBinary(): data is null.";
    // Binary content is copied as is, with no decoding, but only while a compiled element is open,
    // since m_byteCode is non-null just between its start and end.
    super.storeBinary(nodeId, contentType, buf, offset, len, depth, finished);
    if (m_byteCode != null) {
      m_byteCode.write(buf, offset, len);
    }
  }

  @Override
  public void storeCData(int nodeId, CharArrayReference string, int depth, boolean terminal) throws TLException {
    assert string != null : "ProcedureLoader::storeCData(): data is null.";
    super.storeCData(nodeId, string, depth, terminal);

    // collect bytes as they become available...

    m_buffer.append(string);

    // ...and write them to the class byte stream only
    // when the CDATA section has been read completely.

    if (terminal) {
      // Only decode when collecting bytecode with a known decoder.
      if (m_byteCode != null && m_decoder != null) {
        // decode returns how many characters it consumed, so the loop keeps feeding the unread
        // rest of the buffer until all of it is used; for a buffer of 8 Base64 characters taken in
        // one call, left goes from 8 to 0 and the loop runs once.
        int left = m_buffer.length();
        int position = 0;

        ByteArrayReference bytes = null;

        while (left > 0) {
          int count = m_decoder.decode(m_buffer.getArray(), m_buffer.getOffset() + position, left);

          left -= count;
          position += count;

          // Whatever the decoder produced for the consumed input is appended to the class bytes
          // after each call.
          bytes = m_decoder.getEncodedCharacters();

          m_byteCode.write(bytes.getArray(), bytes.getOffset(), bytes.getLength());
        }

        // end flushes any output the decoder still holds back, and that tail is written after the
        // loop.
        m_decoder.end();

        bytes = m_decoder.getEncodedCharacters();

        m_byteCode.write(bytes.getArray(), bytes.getOffset(), bytes.getLength());

        // The buffer is cleared only on this path; with NO_ENCODING there is no decoder and the
        // text is neither written nor cleared.
        m_buffer.clear();
      }
    }
  }

  /**
   * This is the constructor used for loading; it binds the runtime, the target procedure and that
   * procedure's environment, and creates the CDATA buffer.
   */
  public ProcedureLoader(QueryRuntime qr, StoredProcedure pro) {
    assert qr != null : "ProcedureLoader(): queryRuntime is null.";
    assert pro != null : "ProcedureLoader(): storedProcedure is null.";

    scratchBuffer = new UnsyncStringBuffer();
    m_queryRuntime = qr;
    m_procedure = pro;
    m_environment = m_procedure.getQueryEnvironment();
    m_buffer = new UnsyncStringBuffer();
  }

  protected Object startElementAction(QName qname, CharArrayReference ns, Attributes as, boolean empty, int state, Object value)
      throws Exception {
    Object o = null;
    switch (state) {
/* State 0                      procedure
 */
      case 0 :
        {
          CharArrayReference lc = as.getValue(QNAME_LAST_COMPILED);
          CharArrayReference ret = as.getValue(QNAME_RETURNS);
          CharArrayReference xqv = as.getValue(QNAME_XQUERY_VERSION);

          // The return type is kept as raw text and parsed only when the procedure element closes,
          // after any environment child has been processed.
          m_returnType = ret;

          if (lc != null) {
            // last-compiled must be a decimal long; Long.parseLong throws NumberFormatException
            // for anything else.
            m_procedure.setLastCompiled(Long.parseLong(lc.toString()));
          }

          m_procedure.setXQuerySpecVersion(xqv);
        }
        break;

/* State 1                      query
 */
      case 1 :
        // The new buffer becomes this element's value, so textAction appends to it and
        // endElementAction hands it to setQuery.
        o = new UnsyncStringBuffer();
        break;

/* State 2                      compiled
 */
      case 2 :
        {
          CharArrayReference me = as.getValue(QNAME_METHOD);
          CharArrayReference nm = as.getValue(QNAME_NAME);

          if (nm == null) {
            fatal(StorageException.compiledNameMissing());
          }

          // A missing method attribute means Base64, so a compiled element with only a name
          // attribute is decoded as Base64.
          if (me == null || me.equals(XQueryOptions.BASE64_ENCODING)) {
            m_encoding = XQueryOptions.BASE64_ENCODING;
            m_decoder = new Base64Decoder();
          }
          else {
            if (me.equals(XQueryOptions.HEX_ENCODING)) {
              m_encoding = XQueryOptions.HEX_ENCODING;
              m_decoder = new HexDecoder();
            }
            else {
              // NO_ENCODING sets no decoder, so CDATA text is not decoded and only binary content
              // reaches the byte stream.
              if (me.equals(XQueryOptions.NO_ENCODING)) {
                m_encoding = XQueryOptions.NO_ENCODING;
              }
              else {
                throw StorageException.compiledMethodUnknown(me.toString());
              }
            }
          }
          // A fresh stream per compiled element turns on byte collection in storeBinary and
          // storeCData.
          m_byteCode = new ByteArrayOutputStream();

          o = nm;
        }
        break;

/* State 3                      environment
 */
      case 3 :
        {
          QueryEnvironmentParser qep;
          qep = new QueryEnvironmentParser(m_environment, m_queryRuntime);

          // Nested elements are passed to the environment parser until endElementAction calls
          // retarget(null).
          retarget(qep, true, true);

          o = qep;
        }
        break;

/* State 4                      access-control-context
 */
      case 4 :
        // An empty access-control-context element leaves the procedure's context unchanged and
        // starts no nested parser.
        if (!empty) {
          AccessControlContext acc = m_environment.getExecutionContext().newAccessControlContext(null);

          m_procedure.setAccessControlContext(acc);

          // The nested parser that acc.load returns reads the element's children into the new
          // context.
          retarget(acc.load(m_queryRuntime));
        }
        break;

/* State 5                      external
 */
      case 5 :
        {
          CharArrayReference nm = as.getValue(QNAME_NAME);
          CharArrayReference pr = as.getValue(QNAME_PREFIX);
          CharArrayReference ty = as.getValue(QNAME_TYPE);

          m_procedure.addExternalVariable(m_queryRuntime, pr, nm, ty);
        }
        break;

      default :
        throw new java.lang.RuntimeException();
    }
    return o;
  }

  protected void endElementAction(CharArrayReference ns, QName qname, int state, Object value, Object o)
      throws Exception {
    switch (state) {
/* State 0                      procedure
 */
      case 0 :
        if (m_returnType != null) {
          m_procedure.setReturnType(SequenceTypeParser.parse(m_queryRuntime, m_returnType));
        }

        // m_queryProgram stays null when there was no compiled element or loading the class
        // failed, so the procedure then gets no program.
        m_procedure.setQueryProgram(m_queryProgram);
        break;

/* State 1                      query
 */
      case 1 :
        m_procedure.setQuery((UnsyncStringBuffer) o);
        break;

/* State 2                      compiled
 */
      case 2 :
        // Bytes are turned into a class only if some were collected and no earlier step failed;
        // otherwise the procedure's state is reset.
        if (m_byteCode.size() > 0 && !m_isInError) {

          // The class is renamed to an internal name built from the procedure's unique id before
          // it is defined.
          byte[] classdata = CodeGenerator.rename(
              m_byteCode.toByteArray(),
              CodeGenerator.internalizeClassName(m_procedure.getUniqueId()));

          try {
            // The class is verified before an instance is made, so none of its code runs unless it
            // passes.
            final Class<?> queryClass = XQueryClassLoader.define(m_procedure.getUniqueId(), classdata);
            
            if (!XQueryClassVerifier.check(queryClass, classdata)) {
              m_queryProgram = null;
              m_isInError = true;
            } else {
              m_queryProgram = XQueryClassLoader.instantiate(queryClass);
              // The bytecode is stored on the procedure only after verification passes and the
              // instance is made.
              m_procedure.setByteCode(classdata);
            }
          } catch (TLException x) {
            // If defining or instantiating the class fails, the loader is marked as in error.
            
            m_isInError = true;
          }
        }
        else {
          m_procedure.resetState();
        }

        // Clearing the stream stops storeBinary and storeCData from collecting once the element
        // ends.
        m_byteCode = null;
        break;

/* State 3                      environment
 */
      case 3 :
        try {
          // Compiling runs once the whole environment subtree has been read.
          m_environment.compileAll(m_queryRuntime);
        }
        catch (TLException x) {
          // If the XQuery environment fails to compile, the loader is marked as in error.

          m_isInError = true;

          throw x;
        }
        finally {
          // The finally block always returns control from the environment parser and folds its own
          // error flag into this loader's, even when compileAll threw.
          retarget(null);

          m_isInError |= ((QueryEnvironmentParser) o).isInError();
        }
        break;

/* State 4                      access-control-context
 */
      case 4 :
        // This runs even for an empty element, where no nested parser was started.
        retarget(null);
        break;

/* State 5                      external
 */
      case 5 :
        // External variables are fully handled from attributes at start.
        break;

      default :
        throw new java.lang.RuntimeException();
    }
  }

  protected void textAction(char[] ac, int start, int len, boolean first, int state, Object value, Object o)
      throws Exception {
    switch (state) {
/* State 0                      procedure    */
      case 0 :
        // Only the query state keeps text; whitespace or text in the other states is dropped.
        break;

/* State 1                      query    */
      case 1 :
        ((UnsyncStringBuffer) o).append(ac, start, len);
        break;

/* State 2                      compiled    */
      case 2 :
        break;

/* State 3                      environment    */
      case 3 :
        break;

/* State 4                      access-control-context    */
      case 4 :
        break;

/* State 5                      external    */
      case 5 :
        break;

      default :
        throw new java.lang.RuntimeException();
    }
  }

  /**
   * The error reports both names in Clark form, so a stray element reads as {namespace}local.
   */
  protected void illegalTransition(QName qname, QName qname0) throws Exception {
    throw StorageException.invalidFormat(qname.getClarkForm().toString(), qname0.getClarkForm().toString());
  }

  private QueryRuntime m_queryRuntime;
  protected StoredProcedure m_procedure;
  protected QueryEnvironment m_environment;
  protected ByteArrayOutputStream m_byteCode;
  protected CharArrayReference m_encoding;
  protected CharArrayReference m_returnType;
  protected Decoder m_decoder;
  protected UnsyncStringBuffer m_buffer;
  private QueryProgram m_queryProgram;
  /**
   * Once set, the flag is never cleared by this class, so a later successful step cannot hide an
   * earlier failure.
   */
  private boolean m_isInError;

  public final boolean isInError() {
    return m_isInError;
  }

// State machine tables ......................................................

  private static final int[] START_STATE = new int[] {2, 0};

  /**
   * Only row 2 has entries other than -1: its columns 3 through 7 lead to states 1 through 5,
   * which are the query, compiled, environment, access-control-context and external cases above.
   */
  public static final int[][] STATE_MACHINE = new int[][] {
    // 0    1    2    3    4    5    6    7
    {-1, -1, -1, -1, -1, -1, -1, -1},
    {-1, -1, -1, -1, -1, -1, -1, -1},
    {-1, -1, -1, 1, 2, 3, 4, 5},
    {-1, -1, -1, -1, -1, -1, -1, -1},
    {-1, -1, -1, -1, -1, -1, -1, -1},
    {-1, -1, -1, -1, -1, -1, -1, -1},
    {-1, -1, -1, -1, -1, -1, -1, -1},
    {-1, -1, -1, -1, -1, -1, -1, -1},
    // 0    1    2    3    4    5    6    7
  };
}
