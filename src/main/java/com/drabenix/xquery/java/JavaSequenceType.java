/*
 * Extends a query sequence type with a binding method, which getBinding asks for the Java class of
 * the type. Three mappings are offered. getPrimitiveBinding uses primitives and String and makes
 * arrays for multiple items. getObjectBinding uses wrapper, big-number, Calendar and array classes
 * and Iterator for multiple items. getDOMBinding maps node kinds to DOM interfaces through
 * getNodeBinding.
 */
package com.drabenix.xquery.java;

import com.drabenix.xquery.codegen.BindingMethod;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class JavaSequenceType extends SequenceType {

	private final BindingMethod m_bindingMethod;

	/**
	 * Node classes are held as ClassInfo built from class names; getDOMBinding gets the Class
	 * through fetchClass.
	 */
	private static final ClassInfo NODE = ClassInfo.newInstance("org.w3c.dom.Node");
	private static final ClassInfo ELEMENT = ClassInfo.newInstance("org.w3c.dom.Element");
    private static final ClassInfo ATTRIBUTE = ClassInfo.newInstance("org.w3c.dom.Attr");
    private static final ClassInfo COMMENT = ClassInfo.newInstance("org.w3c.dom.Comment");
    private static final ClassInfo TEXT = ClassInfo.newInstance("org.w3c.dom.Text");
    private static final ClassInfo PROCESSING_INSTRUCTION = ClassInfo.newInstance("org.w3c.dom.ProcessingInstruction");
    private static final ClassInfo CDATA = ClassInfo.newInstance("org.w3c.dom.CDATASection");
    private static final ClassInfo DOCUMENT = ClassInfo.newInstance("org.w3c.dom.Document");
	private static final ClassInfo BINARY = ClassInfo.newInstance("com.drabenix.xquery.dom.BinaryNode");
	private static final ClassInfo ATOMIC_VALUE = ClassInfo.newInstance("com.drabenix.xquery.dom.AtomicValue");
    
	
	public JavaSequenceType(ItemType type, int occurenceIndicator, BindingMethod bindingMethod) {
		super(type, occurenceIndicator);
		m_bindingMethod = bindingMethod;
	}

	public JavaSequenceType(SequenceType metatype, BindingMethod bindingMethod) {
		this(metatype.getItemType(), metatype.getOccurrenceIndicator(), bindingMethod);
	}
	
	public JavaSequenceType(java.util.ArrayList alternativeTypes, int occurrenceIndicator, BindingMethod bindingMethod) {
		super(alternativeTypes, occurrenceIndicator);
		m_bindingMethod = bindingMethod;
	}

	public SequenceType createSequenceType(java.util.ArrayList alternativeTypes, int occurrenceIndicator) {
		// Passing the binding method on keeps types derived from alternatives bound the same way.
		return new JavaSequenceType(alternativeTypes, occurrenceIndicator, m_bindingMethod);
	}

	public final BindingMethod getBindingMethod() {
		return m_bindingMethod;
	}

	public final Class getBinding() {
		return m_bindingMethod.getBinding(this);
	}

	public final Class getPrimitiveBinding() {
		Class retVal;
		// cases are basic type codes; nodes fall through to the default
		switch(isNode() ? -1 : getBasicType()) {
		case 12:
			retVal = Boolean.TYPE;
			break;

		case 13:
			retVal = Byte.TYPE;
			break;

		case 18:
			retVal = Double.TYPE;
			break;

		case 22:
			retVal = Float.TYPE;
			break;

		case 32:
		case 54:
			retVal = Integer.TYPE;
			break;

		case 35:
		case 52:
			retVal = Long.TYPE;
			break;

		case 47:
		case 51:
			retVal = Short.TYPE;
			break;

		default:
			retVal = String.class;
			break;
		}

		// Multiplicity wraps whatever was chosen, e.g. code 32 gives int, and int[] when more than
		// one item is allowed; a node gives String or String[].
		if(mayBeMultiple())
			return makeArrayType(retVal);
		return retVal;
	}

	public final Class getObjectBinding() {
		Class retVal;

		// Any type allowing multiple items binds to Iterator before its basic type is examined, so
		// code 32 gives Integer for one item but Iterator for several.
		if(mayBeMultiple()) {
			retVal = Iterator.class;
		}
		else {
			// cases are basic type codes; nodes fall through to the default
			switch(isNode() ? -1 : getBasicType()) {
			case 11:
			case 28:
				// These two codes map to byte[], and three codes below map to String[], even for a
				// single item, so an array class here does not mean multiple items.
				retVal = makeArrayType(Byte.TYPE);
				break;
				
			case 12:
				retVal = Boolean.class;
				break;
	
			case 13:
				retVal = Byte.class;
				break;
	
			case 14:
			case 15:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 49:
				retVal = Calendar.class;
				break;
	
			case 17:
				retVal = java.math.BigDecimal.class;
				break;
	
			case 18:
				retVal = Double.class;
				break;
	
			case 22:
				retVal = Float.class;
				break;
	
			case 32:
	        case 54:
				retVal = Integer.class;
				break;
	
			case 33:
			case 38:
			case 41:
			case 42:
			case 45:
			case 53:
				retVal = java.math.BigInteger.class;
				break;

			case 35:
			case 52:
				retVal = Long.class;
				break;
	
			case 47:
			case 51:
				retVal = Short.class;
				break;

			case 20:
			case 31:
			case 40:
				retVal = makeArrayType(String.class);
				break;

			default:
				retVal = String.class;
				break;
			}
		}

		return retVal;
	}

	public final Class getDOMBinding() {
		// Single items take the class for their node kind; multiple items always bind to Iterator.
		Class retVal = mayBeMultiple() ? Iterator.class : getNodeBinding(getNodeType()).fetchClass();

		return retVal;
	}

	private Class makeArrayType(Class arrayClass) {
		// A zero-length array is built only to get its class, e.g. int.class gives int[].class.
		return Array.newInstance(arrayClass, 0).getClass();
	}

    public static ClassInfo getNodeBinding(int nodeType) {
    	
    	ClassInfo retVal;
    	// 1 to 9 are the DOM node type codes; 16 and 18 are atomic values and binary nodes
    	switch(nodeType) {
    	case 1:
    		retVal = ELEMENT;
    		break;
    		
    	case 2:
    		retVal = ATTRIBUTE;
    		break;

    	case 8:
    		retVal = COMMENT;
    		break;

    	case 3:
    		retVal = TEXT;
    		break;

    	case 7:
    		retVal = PROCESSING_INSTRUCTION;
    		break;

    	case 9:
    		retVal = DOCUMENT;
    		break;

      	case 4:
    		retVal = CDATA;
    		break;
    		
      	case 18:
    		retVal = BINARY;
    		break;

    	case 16:
    		retVal = ATOMIC_VALUE;
    		break;

    	default:
    		// Any code not listed, such as 5 or 6, binds to the general Node interface.
    		retVal = NODE;
    		break;
    	}
    	
    	return retVal;
    }
}
