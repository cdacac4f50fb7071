/*
 * Built-in module of accessor functions loaded from the builtin_accessors.xml resource; when the
 * engine initialises it, its functions are moved into the standard function namespace. begin
 * builds the state array that isNilled later receives. The slots are the runtime, a Capture
 * holding the last node delivered, the last sequence seen, that sequence's iterator, and a buffer
 * for attribute values that arrive in pieces. isNilled reads the start of an element's node
 * stream, looking for the nil attribute in the XSI_URI namespace, and parses its value as a
 * boolean. The module reports itself as not visible.
 */
package com.drabenix.xquery.dynamic.accessors;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.facets.simple.XSDBoolean;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.compile.types.Element;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.framework.OptionalComponent;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.functions.FunctionRegistry;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.NodeCaptureSequence;
import com.drabenix.xquery.io.NodeIterator;
import com.drabenix.xquery.io.filter.Attribute;
import com.drabenix.xquery.io.filter.Node;
import com.drabenix.xquery.module.BuiltInModule;

import java.util.Iterator;

//--------------------------------------
// class Accessors
//--------------------------------------
public class Accessors extends BuiltInModule implements OptionalComponent
{
    /**
     * Node sink that keeps only the most recent node handed to it, so the scan in isNilled can
     * read each node right after nextNode returns.
     */
    private static final class Capture extends NodeCaptureSequence
    {
        private Node m_node;

        //--------------------------------------
        // class Capture
        //--------------------------------------
        private Capture(QueryRuntime queryRuntime)
        {
            super(queryRuntime);
        }

        //--------------------------------------
        // capture
        //--------------------------------------
        protected void capture(Node node)
        {
            m_node = node;
        }
    }

    //--------------------------------------
    // begin
    //--------------------------------------
    public Object begin(QueryRuntime queryRuntime, String code, QName name) throws TLException
    {
        // Slot order matters to isNilled: 0 runtime, 1 Capture, 2 last sequence scanned, 3 its
        // iterator, 4 buffer for partial values; slots 2 and 3 start null and are filled on first
        // use.
        return new Object[] { queryRuntime,
                              new Capture(queryRuntime),
                              null,
                              null,
                              new UnsyncStringBuffer(5) };
    }

    //--------------------------------------
    // initialize
    //--------------------------------------
    public void initialize(XQueryEngine xqueryEngine) throws TLException
    {
        initialize(xqueryEngine.getFunctionRegistry());
    }//initialize

    //--------------------------------------
    // isVisible
    //--------------------------------------
    public boolean isVisible()
    {
        return false;
    }//isVisible

    //--------------------------------------
    // getInstance
    //--------------------------------------
    public static Accessors getInstance()
    {
        return INSTANCE;
    }//getInstance

    //--------------------------------------
    // isNilled
    //--------------------------------------
    public static XSBoolean isNilled(Object state, com.drabenix.xquery.io.Iterable sequence) throws TLException
    {
        assert state instanceof Object[];
        assert sequence instanceof InputSequence;

              Object[]      contextArray = (Object[]) state;
              QueryRuntime  queryRuntime;
              Capture       capture;
              NodeIterator  iterator;
              boolean       open         = true;
              boolean       once         = false;
              InputSequence input        = (InputSequence) sequence;
              ItemType      type         = input.getItemType();
              Node          node;
              UnsyncStringBuffer string;

        assert contextArray.length == 5;
        assert contextArray[0] instanceof QueryRuntime;
        assert contextArray[1] instanceof Capture;

        // Only element-typed input is examined; a null item type or any non-element type gives the
        // empty boolean.
        if (type != null && type.matches(Element.ELEMENT, false))
        {
            // An element whose type component reports basic type 5 is answered false at once,
            // without reading any nodes.
            if (type.getTypeComponent().getBasicType() == 5)
            {
                return XSBoolean.FALSE;
            }
            else
            {
                queryRuntime = (QueryRuntime) contextArray[0];
                capture      = (Capture)      contextArray[1];

                // The iterator is cached against the sequence object by identity, so a later call
                // with the same sequence continues from the saved iterator instead of getting a
                // fresh one.
                if (contextArray[2] != sequence)
                {
                    contextArray[2] = sequence;
                    contextArray[3] = sequence.getIterator();
                }
                iterator = (NodeIterator) contextArray[3];

                string             = (UnsyncStringBuffer) contextArray[4];
                XSBoolean  result = XSBoolean.FALSE;

                // The loop stops when the nil value has been parsed, when a second node of type 1
                // arrives, or when any type other than 1, 2 or 13 appears. Attributes other than
                // nil are skipped. For example, a type-1 node followed by a nil attribute whose
                // value is true gives TRUE, while two type-1 nodes in a row give FALSE.
                while (open && iterator.nextNode(capture))
                {
                    node = capture.m_node;
                    switch (node.getNodeType())
                    {
                        case 2: // attribute
                            if (((Attribute) node).getQName().equals(Namespaces.XSI_URI, "nil"))
                            {
                                // A value may arrive in pieces. Incomplete pieces go into the
                                // buffer, and the final piece is appended to them when earlier
                                // ones exist, so the parse sees the whole text. The buffer is then
                                // cleared for the next call.
                                if (node.isComplete())
                                {
                                    CharArrayReference reference;
                                    if (string.length() > 0)
                                    {
                                        reference = string.append(node.getValue());
                                    }
                                    else
                                    {
                                        reference = node.getValue();
                                    }
                                    result = XSBoolean.getBoolean(XSDBoolean.parse(reference, false));
                                    open   = false;
                                    string.clear();
                                }
                                else
                                {
                                    string.append(node.getValue());
                                }
                            }
                            break;

                        case 1:
                            // The first type-1 node is passed over; a second one ends the scan.
                            if (once)
                            {
                                open = false;
                            }
                            else
                            {
                                once = true;
                            }
                            break;

                        case 13:
                            break;

                        default:
                            open = false;
                    }
                }
                return result;
            }
        }
        return XSBoolean.EMPTY;
    }//isNilled

    private void initialize(FunctionRegistry functionRegistry) throws TLException
    {
        // Each function of this module is renamed into the FN_URI namespace with FN_PREFIX,
        // keeping its local name, and is then registered with the flag set to true.
        Iterator              iter     = getFunctions().iterator();
        FunctionDescriptor    function;
        QName                 oldName;
        QName                 newName;

        while (iter.hasNext())
        {
            function = (FunctionDescriptor) iter.next();
            oldName  = function.getName();
            newName  = new QName(Namespaces.FN_URI, oldName.getLocalName());
            function.setName(Namespaces.FN_PREFIX, newName);

            functionRegistry.register(function, true);
        }
    }//initialize

    /**
     * Shared instance returned by getInstance; it is built when the class loads, which also reads
     * the resource named in the constructor.
     */
    private static final Accessors INSTANCE = new Accessors();
    //--------------------------------------
    // class Accessors
    //--------------------------------------
    public Accessors()
    {
        // The resource is looked up relative to this class's package, and the module is named
        // {builtin/accessors}.
        super("{builtin/accessors}", Accessors.class.getResourceAsStream("builtin_accessors.xml"));
    }//Accessors
}//class Accessors
