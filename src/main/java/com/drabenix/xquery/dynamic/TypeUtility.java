/*
 * Static helpers that build, convert, annotate and print typed values and type names for the query
 * runtime. createTypedValue and promote make values of a target type, and promote and checkUntyped
 * hand back the input object when no cast is needed. augmentTypedValue attaches a schema component
 * taken from the runtime's in-scope schemas. The writeTypeLexical overloads print a QName in one
 * of three ways: with a fixed namespace prefix, with a prefix found by reverse lookup in the
 * runtime's prefix mapping, or in Clark form through writeClarkForm. The two MethodInfo constants
 * describe augmentTypedValue and checkUntyped for the codegen classes.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.compile.types.ItemType;

import java.io.IOException;
import java.io.Writer;

public final class TypeUtility
  {
    public static final ClassInfo CLASS = new ClassInfo(TypeUtility.class);
    /**
     * Names augmentTypedValue with parameter types QueryRuntime, TypedValue, int and a void
     * result; this array has to change whenever that method's signature does.
     */
    public static final MethodInfo AUGMENT_TYPED_VALUE = new MethodInfo(TypeUtility.CLASS, "augmentTypedValue",
            new Class[] {QueryRuntime.class, TypedValue.class, int.class}, void.class);
    /**
     * Same kind of descriptor for checkUntyped, with its three parameters and TypedValue result.
     */
    public static final MethodInfo CHECK_UNTYPED = new MethodInfo(TypeUtility.CLASS, "checkUntyped",
            new Class[] {QueryRuntime.class, TypedValue.class, TypedValue.class}, TypedValue.class);


// Public functions

    /**
     * Creates a typed value for the item type's basic type and, for a user-defined type,
     * annotates it with the item type's schema component.
     */
    public static TypedValue createTypedValue(ItemType itemType)
      {
        TypedValue retVal;
          {
            retVal  = TypedValueFactory.typedValueFor(itemType.getBasicType());
          }
        // Only user-defined item types get an annotation; built-in types keep the value exactly as
        // the factory produced it.
        if (itemType.isUserDefined())
          {
            retVal.annotate(itemType.getTypeComponent());
          }
        return retVal;
      }


    /**
     * Delegates to promote with type id 48 and casts the result to XSString, so any other class
     * coming back for that id would throw ClassCastException.
     */
    public static XSString promoteToString(QueryRuntime queryRuntime, TypedValue value) throws TLException
      {
        return (XSString) promote(queryRuntime, value, 48);
      }




    /**
     * When AnalysisTools.conformDataType accepts the value's type id for the target, the very same
     * object is returned, not a copy; otherwise the factory makes a fresh value of the target type
     * and castFrom fills it from the input.
     */
    public static TypedValue promote(QueryRuntime queryRuntime, TypedValue value, int type) throws TLException
      {
        if (!AnalysisTools.conformDataType(value.getTypeId(), type, queryRuntime))
          {
            TypedValue destination = TypedValueFactory.typedValueFor(type);
            destination.castFrom(queryRuntime, value);
            value = destination;
          }
        return value;
      }


    /** Annotate the supplied typed value with the type component at position 'id' of the in-scope schemas. */
    public static void augmentTypedValue(QueryRuntime queryRuntime, TypedValue typedValue, int id)
      {
        assert queryRuntime != null : "TypeUtility::augmentTypedValue(): queryRuntime is null.";
        assert typedValue != null : "TypeUtility::augmentTypedValue(): typedValue is null.";

        // The id indexes the runtime's in-scope schemas; the checks around it are Java asserts, so
        // with assertions disabled neither the presence nor the class id of the component is
        // checked.
        SchemaComponent schemaComponent = queryRuntime.getInScopeSchemas().get(id);
        assert schemaComponent != null : "TypeUtility::augmentTypedValue(): schemaComponent is null.";
        assert schemaComponent.getClassId() == 4 || schemaComponent.getClassId() == 3 : "TypeUtility::augmentTypedValue(): schemaComponent is not a type.";
        typedValue.annotate(schemaComponent);
      }



    /** Writes the type name with the xs or xdt prefix if it is in one of those namespaces, else in Clark form. */
    public static void writeTypeLexical(QName qName, Writer out) throws IOException
      {
        // Becomes true once a prefixed name has been written; a null namespace URI, or one
        // matching neither namespace, leaves it false so the name goes out in Clark form.
        boolean flag = false;

        CharArrayReference namespaceURI = qName.getNamespaceURI();
        CharArrayReference localName = qName.getLocalName();

        if (namespaceURI != null)
          {
            if (namespaceURI.equals(Namespaces.XS_URI))
              {
                out.write(Namespaces.XS_PREFIX.getArray(), Namespaces.XS_PREFIX.getOffset(), Namespaces.XS_PREFIX.getLength());
                out.write(':');
                // For a name in the XS namespace with local name integer, the output is the
                // XS_PREFIX characters, a colon, then integer.
                out.write(localName.getArray(), localName.getOffset(), localName.getLength());
                flag = true;
              }
            else if (namespaceURI.equals(Namespaces.XDT_URI))
              {
                out.write(Namespaces.XDT_PREFIX.getArray(), Namespaces.XDT_PREFIX.getOffset(), Namespaces.XDT_PREFIX.getLength());
                out.write(':');
                out.write(localName.getArray(), localName.getOffset(), localName.getLength());
                flag = true;
              }
          }

        if (!flag)
          {
            writeClarkForm(qName, out);
          }
      }

    /**
     * Appends the prefix that the runtime's prefix mapping gives for the name's namespace, a
     * colon, then the local name; a null or empty prefix yields the bare local name with no colon.
     */
    public static void  writeTypeLexical(QueryRuntime queryRuntime, QName qName, UnsyncStringBuffer buffer)
      {
        CharArrayReference prefix = queryRuntime.getPrefixMapping().resolveReverse(qName.getNamespaceURI(), true);
        if (prefix != null && prefix.length() > 0)
          {
            buffer.append(prefix);
            buffer.append(':');
          }
        buffer.append(qName.getLocalName());
      }

    /**
     * Same lookup as the buffer overload, but writes to a Writer and lets its IOException pass to
     * the caller.
     */
    public static void writeTypeLexical(QueryRuntime queryRuntime, QName qName, Writer out) throws IOException
      {
        CharArrayReference prefix = queryRuntime.getPrefixMapping().resolveReverse(qName.getNamespaceURI(), true);
        CharArrayReference localName = qName.getLocalName();

        if (prefix != null && prefix.length() > 0)
          {
            out.write(prefix.getArray(), prefix.getOffset(), prefix.getLength());
            out.write(':');
          }

        out.write(localName.getArray(), localName.getOffset(), localName.getLength());
      }

    /** Writes the type name in Clark form. */
    public static void writeTypeLexicalClarkForm(QName qName, Writer out) throws IOException
      {
        writeClarkForm(qName, out);
      }

    /**
     * If <code>untypedValue</code> is an <code>xs:untypedAtomic</code>, it is cast into
     * <code>targetTypeValue</code>, which is returned; otherwise <code>untypedValue</code> is returned unchanged.
     */
    public static TypedValue checkUntyped(QueryRuntime queryRuntime, TypedValue targetTypeValue, TypedValue untypedValue) throws TLException
      {
        TypedValue retVal = null;

        if (untypedValue.getTypeId() == 4)
          {
            targetTypeValue.castFrom(queryRuntime, untypedValue);
            retVal = targetTypeValue;
          }
        else
          {
            retVal = untypedValue;
          }
        return retVal;
      }


// Private functions

    private static void writeClarkForm(QName qName, Writer out) throws IOException
      {
        CharArrayReference clarkForm = qName.getClarkForm();
        out.write(clarkForm.getArray(), clarkForm.getOffset(), clarkForm.getLength());
      }
  }
