/*
 * Collects descriptors of the output-sequence, validation and property-accessor classes so code
 * generation can refer to their constructors and methods through one shared set of constants. Each
 * class is wrapped once in a ClassInfo, and every constructor and method descriptor below is built
 * on one of those class constants. The class constants must therefore stay declared above the
 * descriptors, because interface fields initialize in textual order. Method descriptors name their
 * method as a string, so renaming a method or changing its parameter list in these classes means
 * changing the matching entry here by hand.
 */
package com.drabenix.xquery.codegen;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.implicit.ImplicitValidationSequence;
import com.drabenix.xml.io.NullPropertyAccessor;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.io.ValidatingOutputSequence;
import com.drabenix.xml.parser.ParserContext;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.semtex.NullOutputSequence;
import com.drabenix.xml.types.TypedValue;

public interface XMLIO {
  /**
   * Declared before any ConstructorInfo or MethodInfo that uses it; a descriptor placed above its
   * owning class constant would not compile.
   */
  public static final ClassInfo OUTPUT_SEQUENCE = new ClassInfo(OutputSequence.class);  
  public static final ClassInfo VALIDATING_OUTPUT_SEQUENCE = new ClassInfo(ValidatingOutputSequence.class);
  public static final ClassInfo IMPLICIT_VALIDATION_SEQUENCE = new ClassInfo(ImplicitValidationSequence.class);
  public static final ClassInfo NULL_OUTPUT_SEQUENCE = new ClassInfo(NullOutputSequence.class);
  public static final ClassInfo PROPERTY_ACCESSOR = new ClassInfo(PropertyAccessor.class);
  public static final ClassInfo NULL_PROPERTY_ACCESSOR = new ClassInfo(NullPropertyAccessor.class);
  public static final ClassInfo TYPE_ANNOTATION = new ClassInfo(TypeAnnotation.class);
  public static final ClassInfo ELEMENT_ANNOTATION = new ClassInfo(ElementAnnotation.class);
  
  /**
   * The Class array lists the constructor's parameters in order; the validating form takes a
   * ValidationDocument between the ParserContext and the wrapped OutputSequence, which the
   * implicit form on the next line omits.
   */
  public static final ConstructorInfo VALIDATING_OUTPUT_SEQUENCE_CONSTRUCTOR = new ConstructorInfo(VALIDATING_OUTPUT_SEQUENCE,new Class[] { ParserContext.class, ValidationDocument.class, OutputSequence.class, int.class } );
  public static final ConstructorInfo IMPLICIT_VALIDATION_SEQUENCE_CONSTRUCTOR = new ConstructorInfo(IMPLICIT_VALIDATION_SEQUENCE,new Class[] { ParserContext.class, OutputSequence.class, int.class } );

  /**
   * No parameter list is given, only the name and NullOutputSequence.class, the same shape used
   * later for NullPropertyAccessor.getInstance.
   */
  public static final MethodInfo GET_NULL_INSTANCE = new MethodInfo(NULL_OUTPUT_SEQUENCE, "getInstance", NullOutputSequence.class);
    
  /**
   * Where a method has more than one parameter, the types go in a Class array before the result
   * type; single-parameter methods such as storeTypedValue and storeDocument pass that one Class
   * directly.
   */
  public static final MethodInfo IDENTIFY = new MethodInfo(OUTPUT_SEQUENCE, "identify", 
	  new Class[] { CharArrayReference.class, PropertyAccessor.class }, void.class);  
  public static final MethodInfo STORE_ELEMENT = new MethodInfo(OUTPUT_SEQUENCE, "storeElement", 
	  new Class[] { int.class, CharArrayReference.class, QName.class, int.class, ElementAnnotation.class, boolean.class }, void.class);
  /**
   * Unlike storeElement, the attribute and namespace stores also take an AttributeMarkup, and
   * storeAttribute takes a second CharArrayReference after its QName.
   */
  public static final MethodInfo STORE_ATTRIBUTE = new MethodInfo(OUTPUT_SEQUENCE, "storeAttribute", 
	  new Class[] { int.class, CharArrayReference.class, QName.class, CharArrayReference.class, int.class, TypeAnnotation.class, AttributeMarkup.class, boolean.class }, void.class);
  public static final MethodInfo STORE_NAMESPACE = new MethodInfo(OUTPUT_SEQUENCE, "storeNamespace", 
	  new Class[] { int.class, CharArrayReference.class, CharArrayReference.class, int.class, AttributeMarkup.class, boolean.class }, void.class);
  public static final MethodInfo STORE_ATOMIC = new MethodInfo(OUTPUT_SEQUENCE, "storeTypedValue", 
	  TypedValue.class, void.class);  
  public static final MethodInfo STORE_DOCUMENT = new MethodInfo(OUTPUT_SEQUENCE, "storeDocument", 
	  CharArrayReference.class, void.class);
  /**
   * storeText, storeComment, storeWhiteSpace and storeCData share one parameter list: int,
   * CharArrayReference, int, boolean.
   */
  public static final MethodInfo STORE_TEXT = new MethodInfo(OUTPUT_SEQUENCE, "storeText", 
	  new Class[] { int.class, CharArrayReference.class, int.class, boolean.class }, void.class);  
  public static final MethodInfo STORE_COMMENT = new MethodInfo(OUTPUT_SEQUENCE, "storeComment", 
	  new Class[] { int.class, CharArrayReference.class, int.class, boolean.class }, void.class);
  public static final MethodInfo STORE_WHITE_SPACE = new MethodInfo(OUTPUT_SEQUENCE, "storeWhiteSpace", 
	  new Class[] { int.class, CharArrayReference.class, int.class, boolean.class }, void.class);
  public static final MethodInfo STORE_CDATA = new MethodInfo(OUTPUT_SEQUENCE, "storeCData", 
	  new Class[] { int.class, CharArrayReference.class, int.class, boolean.class }, void.class);
  /**
   * The Java method name is storePI, not the longer constant name, and lookups go by this string.
   */
  public static final MethodInfo STORE_PROCESSING_INSTRUCTION = new MethodInfo(OUTPUT_SEQUENCE, "storePI", 
	  new Class[] { int.class, CharArrayReference.class, CharArrayReference.class, int.class, CharArrayReference.class, boolean.class }, void.class);
  public static final MethodInfo END_DOCUMENT = new MethodInfo(OUTPUT_SEQUENCE, "endDocument", 
	  void.class);  
  
  public static final MethodInfo SET_COMPLETE = new MethodInfo(OUTPUT_SEQUENCE, "setComplete", 
	  void.class);

  /**
   * refine is the only entry here with a boolean result.
   */
  public static final MethodInfo VOS_REFINE = new MethodInfo(VALIDATING_OUTPUT_SEQUENCE, "refine", 
	  new Class[] { int.class, boolean.class }, boolean.class);
  /**
   * There are two descriptors for setOutputSequence because it is built against
   * ValidatingOutputSequence and ImplicitValidationSequence as separate owners, even though the
   * parameters are identical.
   */
  public static final MethodInfo VOS_SET_OUTPUT_SEQUENCE = new MethodInfo(VALIDATING_OUTPUT_SEQUENCE, "setOutputSequence", 
	  OutputSequence.class, void.class);
  public static final MethodInfo IVS_SET_OUTPUT_SEQUENCE = new MethodInfo(IMPLICIT_VALIDATION_SEQUENCE, "setOutputSequence", 
	  OutputSequence.class, void.class);   
  public static final MethodInfo NULL_PROPERTY_ACCESSOR_GET_INSTANCE = new MethodInfo(NULL_PROPERTY_ACCESSOR, "getInstance", NullPropertyAccessor.class);
}
