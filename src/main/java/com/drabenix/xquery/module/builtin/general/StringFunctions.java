package com.drabenix.xquery.module.builtin.general;

import com.drabenix.error.TLException;
import com.drabenix.util.MessageFormat;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.io.SerializationOptions;
import com.drabenix.xml.types.Item;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.module.BuiltInModule;

import java.net.MalformedURLException;

/**
 * Extension class defining string functions.
 *
 */
public class StringFunctions extends BuiltInModule {

  /**
   * @return Always returns false.
   */
  public boolean isVisible() {
    // Hidden, so these functions are not exposed as a visible module.
    return false;
  }

  public Object begin(QueryRuntime runtime, String expression, QName target) throws TLException {
    UnsyncStringBuffer b = new UnsyncStringBuffer();
    OutputSequenceSerializer out = new OutputSequenceSerializer(b, SerializationOptions.DEFAULT);
    out.noSpacesBetweenResults();
    // Per-call context: the buffer, a serializer writing into it, and substitution slots that
    // format allocates on first use.
    return new Object[]{b, out, null};
  }

  //---------------------------------------------------------------------------

  public static StringFunctions getInstance() {
    return INSTANCE;
  }

  //---------------------------------------------------------------------------

  /**
   * Formats arguments to a generic string template to obtain the resulting string.
   *
   * @param result  Output parameter to hold the resulting string.
   * @param pattern The pattern containing the template specification.
   * @param args  Arguments to substitute in the template specification.
   * @return the value of the result parameter.
   * @throws TLException
   */
  public static XSString format(Object context, XSString result, XSString pattern, Item[] args) throws TLException {
    if (pattern.isEmpty()) {
      result.makeEmpty();
    } else {
      Object[] objects = (Object[]) context;
      UnsyncStringBuffer b = (UnsyncStringBuffer) objects[0];
      OutputSequence out = (OutputSequence) objects[1];
      String[] substitutions = (String[]) objects[2];
      // The array is sized by the first call's argument count and reused afterwards.
      if (substitutions == null) {
        substitutions = new String[args.length];
        objects[2] = substitutions;
      }
      for (int i = 0; i < args.length; i++) {
        Item arg = args[i];
        if (arg.isAtomic()) {
          substitutions[i] = ((TypedValue) arg).asString();
        } else {
          // The shared buffer is cleared before each node argument so its text holds only that
          // argument.
          b.clear();
          InputSequence s = (InputSequence) args[i];
          if (!s.isEmpty()) {
            do {
              // Each item in the sequence is serialized in turn and completed, so they concatenate
              // without separators.
              s.storeAll(out, 0);
              out.setComplete();
            } while (s.next());
          }
          substitutions[i] = b.toString();
        }
      }
      // The buffer is cleared again before formatting, so the result contains only the formatted
      // pattern.
      b.clear();
      MessageFormat.format(b, pattern, substitutions);
      // The result is attached to the shared buffer, so it stays valid only until the next use of
      // this context.
      result.attach(b);
    }
    return result;
  }

  /**
   * Decodes a escaped URI string into a normal URI string.
   *
   * @param result string in which the decoded result is stored.
   * @param uri    escaped URI string that will be decoded.
   * @return the value of the result parameter.
   * @throws TLException If the URI is malformed.
   */
  public static XSString decodeURI(XSString result, XSString uri) throws TLException {
    if (uri.isEmpty()) {
      result.makeEmpty();
    } else {
      try {
        // An empty URI gives an empty result; a malformed URI becomes a query I/O error.
        result.attach(URI.decode(uri));
      } catch (MalformedURLException e) {
        throw QueryIOException.malformedUri(e, uri.toString());
      }
    }
    return result;
  }

  //---------------------------------------------------------------------------

  private StringFunctions() {
    super(MODULE_URI, StringFunctions.class.getResourceAsStream("xquery_modules_strings.xml"));
  }

  private static final StringFunctions INSTANCE = new StringFunctions();

  private static final String MODULE_URI = "xquery:modules:strings";
}
