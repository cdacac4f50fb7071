/*
 * Holds ClassInfo descriptors for the standard DOM node interfaces, together with the project's
 * binary node and atomic value classes, so generated code can name these types. Each constant
 * wraps its Class once, when the interface is initialized.
 */
package com.drabenix.xquery.codegen;

import com.drabenix.xquery.dom.AtomicValue;
import com.drabenix.xquery.dom.BinaryNode;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * ClassInfo instances for the DOM node classes.
 */
public interface W3CDOM {
    // DOM node classes.
    public static final ClassInfo NODE = new ClassInfo(Node.class);
    public static final ClassInfo ELEMENT = new ClassInfo(Element.class);
    public static final ClassInfo ATTRIBUTE = new ClassInfo(Attr.class);
    public static final ClassInfo TEXT = new ClassInfo(Text.class);
    public static final ClassInfo COMMENT = new ClassInfo(Comment.class);
    public static final ClassInfo PROCESSING_INSTRUCTION =
        new ClassInfo(ProcessingInstruction.class);
    public static final ClassInfo CDATA_SECTION = new ClassInfo(CDATASection.class);
    public static final ClassInfo DOCUMENT = new ClassInfo(Document.class);
    /**
     * This and the next constant come from the project's own dom package, not from org.w3c.dom.
     */
    public static final ClassInfo BINARY = new ClassInfo(BinaryNode.class);
    public static final ClassInfo ATOMIC_VALUE = new ClassInfo(AtomicValue.class);
}
