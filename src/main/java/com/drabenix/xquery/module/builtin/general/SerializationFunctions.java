/*
 * Defines the serialization built-in module. The private constructor loads the module description
 * resource and registers a context factory under "zip", "serialize" and "default-configuration".
 * The static functions take a context object as their first argument, cast it to the type the
 * matching factory creates (ZipSerializer, SerializingOutputSequence or QueryRuntime), configure
 * it and return it as the output sequence. listContentTypes takes no context and writes every
 * content type that SerializerFactory reports. The MethodInfo constants describe the zip and
 * serialize overloads for code generation, and Serialize chooses between SERIALIZE_2 and
 * SERIALIZE_3.
 */
package com.drabenix.xquery.module.builtin.general;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.module.BuiltInModule;
import com.drabenix.xquery.serialize.SerializationException;
import com.drabenix.xquery.serialize.SerializerFactory;
import com.drabenix.xquery.serialize.ZipSerializer;

import java.util.Iterator;

/**
 * Extension class defining the serialization module functions.
 *
 */
public class SerializationFunctions extends BuiltInModule {

  private SerializationFunctions() {
    super(MODULE_URI, SerializationFunctions.class.getResourceAsStream("xquery_modules_serialization.xml"));
    // Each call site gets its own ZipSerializer built from its expression; zip() later casts the
    // context back to this type.
    register("zip", new ContextFactory() {
      public Object create(QueryRuntime runtime, String expression) {
        return new ZipSerializer(expression);
      }
    });
    // The serialize functions assert that their context is a SerializingOutputSequence, so this
    // factory and those casts must stay in step.
    register("serialize", new ContextFactory() {
      public Object create(QueryRuntime runtime, String expression) {
        return new SerializingOutputSequence(runtime, expression);
      }
    });
    // defaultConfiguration asserts that its context is a QueryRuntime, which is what this
    // registration supplies.
    register("default-configuration", QUERY_RUNTIME_FACTORY);
  }

  //-----------------------------------------------------------------------------------------------

  public static SerializationFunctions getInstance() {
    return INSTANCE;
  }

  //-----------------------------------------------------------------------------------------------

  public static OutputSequence zip(Object context) {
    // Returned unchanged, so the ZipSerializer keeps whatever content type it was created with.
    return (ZipSerializer) context;
  }

  public static OutputSequence zip(Object context, XSString contentType) {
    ZipSerializer result = (ZipSerializer) context;
    // An empty content type argument falls back to APPLICATION_ZIP rather than clearing the type.
    result.setContentType(contentType.isEmpty() ? ContentType.APPLICATION_ZIP : contentType);
    return result;
  }

  public static OutputSequence serialize(Object context, XSString contentType) throws TLException {
    // Passing an empty options sequence makes configure select the serializer's default options.
    return serialize(context, contentType, EmptySequence.getInstance());
  }

  public static OutputSequence serialize(Object context, XSString contentType, InputSequence options) throws TLException {
    assert context instanceof SerializingOutputSequence;
    assert contentType != null;
    assert options != null;
    SerializingOutputSequence result = (SerializingOutputSequence) context;
    // The content type must be set before configure, because configure only acts on the serializer
    // that setContentType creates; reversing the calls would configure the previous serializer or
    // none.
    result.setContentType(contentType);
    result.configure(options);
    return result;
  }

  public static OutputSequence listContentTypes(OutputSequence target) throws TLException {
    XSString buffer = new XSString();
    // One XSString is re-attached to each content type in turn, so each value is stored into the
    // target before the buffer moves on to the next type.
    for (Iterator i = SerializerFactory.getContentTypes(); i.hasNext();) {
      buffer.attach((CharArrayReference) i.next());
      target.storeTypedValue(buffer);
    }
    return target;
  }

  public static OutputSequence defaultConfiguration(Object context, OutputSequence result, XSString contentType) throws TLException {
    assert context instanceof QueryRuntime;
    assert result != null;
    assert contentType != null;
    // An empty content type leaves result untouched and reports no error.
    if (!contentType.isEmpty()) {
      QueryRuntime runtime = (QueryRuntime) context;
      SerializerFactory factory = SerializerFactory.getInstance(contentType);
      if (factory != null) {
        factory.getDefaultConfiguration(runtime, result, contentType);
      } else {
        // An unknown type is reported through the runtime, and result is still returned without
        // any configuration added.
        runtime.error(SerializationException.contentTypeUnknown(contentType.toString()));
      }
    }
    return result;
  }

  //-----------------------------------------------------------------------------------------------

  private static final String MODULE_URI = "xquery:modules:serialization";

  public static final ClassInfo CLASS = new ClassInfo(SerializationFunctions.class);
  /**
   * These descriptors must match the static method signatures above; changing a parameter list
   * means updating the matching MethodInfo.
   */
  public static final MethodInfo ZIP = new MethodInfo(CLASS, "zip", Object.class, OutputSequence.class);
  public static final MethodInfo ZIP_WITH_CONTENT_TYPE = new MethodInfo(CLASS, "zip", new Class[]{Object.class, XSString.class}, OutputSequence.class);
  public static final MethodInfo SERIALIZE_2 = new MethodInfo(CLASS, "serialize", new Class[]{Object.class, XSString.class}, OutputSequence.class);
  public static final MethodInfo SERIALIZE_3 = new MethodInfo(CLASS, "serialize", new Class[]{Object.class, XSString.class, InputSequence.class}, OutputSequence.class);

  /**
   * Declared last, so the static fields above are already initialized when the constructor runs.
   */
  private static final SerializationFunctions INSTANCE = new SerializationFunctions();
}
