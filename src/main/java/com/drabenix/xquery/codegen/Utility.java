/*
 * Shared descriptors of library classes, one constructor and methods that the code generator
 * refers to when emitting byte code. Each ClassInfo wraps a Class, and the constructor and method
 * descriptors name their member by owning ClassInfo, name and parameter types. As interface fields
 * they are implicitly static and final and are created once, when the interface is initialized.
 */
package com.drabenix.xquery.codegen;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.regexp.RegularExpression;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;

/**
 * Class, constructor and method information for utility classes
 * used during code generation.
 */
public interface Utility
{
    // Utility classes.
    public static final ClassInfo QNAME_TABLE =
        new ClassInfo(QNameTable.class);
    public static final ClassInfo CHAR_ARRAY_REFERENCE =
        new ClassInfo(CharArrayReference.class);
    public static final ClassInfo CHAR_STRING =
        new ClassInfo(CharString.class);
    public static final ClassInfo REGULAR_EXPRESSION =
        new ClassInfo(RegularExpression.class);
    public static final ClassInfo QNAME = new ClassInfo(QName.class);

    // Exceptions.
    public static final ClassInfo TL_EXCEPTION = new ClassInfo(TLException.class);
    
    /**
     * Constructor of CharString that takes a single String.
     */
    public static final ConstructorInfo CHAR_STRING_CONSTRUCTOR =
            new ConstructorInfo(Utility.CHAR_STRING, String.class);

    // Miscellaneous Methods.
    public static final MethodInfo QNAMETABLE_GET =
        new MethodInfo(Utility.QNAME_TABLE, "get",
                       new Class[] {
                           CharArrayReference.class,
                           CharArrayReference.class
                       }, QName.class);
    /**
     * Descriptor of the no-argument release method, returning void.
     */
    public static final MethodInfo CHAR_ARRAY_REFERENCE_RELEASE =
        new MethodInfo(Utility.CHAR_ARRAY_REFERENCE, "release", void.class);
}
