/*
 * Captures the most recent typed value stored into it as an output sequence, converted to a type
 * chosen at creation. Values of that type or of a subtype are copied directly, and any other value
 * is cast into a reusable value of the target type. getTypedValue returns the captured value, or
 * the target type's empty value before any store or after reset. The MethodInfo constants describe
 * newInstance, getTypedValue and reset for code generation.
 */
package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.types.TypeContext;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.AnalysisToolsNov2005;

public class TypedValueProxy extends AbstractOutputSequence {
   private       TypedValue m_typedValue;
   private final TypedValue m_emptyValue;
   private       TypedValue m_upCastValue;
   private final TypeContext m_typeContext;
   
   public static final ClassInfo  CLASS = new ClassInfo(TypedValueProxy.class);
   public static final MethodInfo NEW_INSTANCE = new MethodInfo(CLASS,"newInstance",new Class[] { TypeContext.class, int.class }, TypedValueProxy.class);
   public static final MethodInfo GET_TYPED_VALUE = new MethodInfo(CLASS,"getTypedValue",TypedValue.class);
   public static final MethodInfo RESET = new MethodInfo(CLASS,"reset",void.class);
   
   private TypedValueProxy(TypeContext typeContext, int typeId) {
      m_typeContext = typeContext;
      m_emptyValue = TypedValueFactory.typedValueFor(typeId);
   }

   public final void storeTypedValue(TypedValue typedValue) throws TLException {
      int typeId = m_emptyValue.getTypeId();
      int valueId = typedValue.getTypeId();
      // The exact type and its subtypes skip the cast; for example, a stored value whose type is a
      // subclass of the proxy's type is kept with its own type.
      if (valueId == typeId || AnalysisToolsNov2005.subClassOf(valueId,typeId)) m_typedValue = typedValue.copyValue(true);
      else {
         // cast the value to the proxy's type
         if (m_upCastValue == null) m_upCastValue = m_emptyValue.copyValue(true);
         // The cast target is created on the first store that needs a cast and is reused
         // afterwards, so each later cast overwrites the value that an earlier getTypedValue call
         // returned.
         m_upCastValue.castFrom(m_typeContext,typedValue);
         m_typedValue = m_upCastValue;
      }
   }
   
   public static TypedValueProxy newInstance(TypeContext typeContext, int typeId) {
      return new TypedValueProxy(typeContext, typeId);
   }
   
   public final void reset() {
      // Afterwards getTypedValue returns the empty value; the cached cast target is kept for
      // reuse.
      m_typedValue = null;
   }
    
   public final TypedValue getTypedValue() {
      return m_typedValue != null? m_typedValue : m_emptyValue;
   }
}
