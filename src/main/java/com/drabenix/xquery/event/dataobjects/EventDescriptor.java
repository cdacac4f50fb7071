/*
 * Tells the Castor XML framework how an Event maps to an "event" element in a fixed namespace,
 * with one field descriptor per property. The constructor builds each descriptor in document
 * order. It pairs each one with an anonymous field handler that reads and writes the property
 * through Event's getters and setters. It also attaches a field validator that sets whether the
 * property is required and how its text is checked. The severity and origin handlers are wrapped
 * so enum values convert to and from their text form, and the getter methods then report
 * class-level metadata.
 */
package com.drabenix.xquery.event.dataobjects;

import com.drabenix.xquery.event.dataobjects.types.Origin;
import com.drabenix.xquery.event.dataobjects.types.Severity;

public class EventDescriptor extends org.exolab.castor.xml.util.XMLClassDescriptorImpl {

	/** Field descriptor for field _identity */
	private org.exolab.castor.xml.XMLFieldDescriptor identity;

	/** Namespace prefix */
	private String nsPrefix;

	private String nsURI;

	private String xmlName;

	public EventDescriptor() {
		super();
		nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
		xmlName = "event";
		// Child elements, message and then params, are expected in the order they are added below.
		setCompositorAsSequence();
		// Scratch locals shared by the blocks below; desc and fieldValidator are reassigned for
		// each property.
		Object handler = null;
		Object handler2 = null;
		org.exolab.castor.xml.FieldValidator fieldValidator = null;
		org.exolab.castor.xml.TypeValidator typeValidator = null;
		org.exolab.castor.xml.util.XMLFieldDescriptorImpl desc = null;
		
		//
		//Severity
		//
		{
			desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.drabenix.xquery.event.dataobjects.types.Severity.class, "_severity", "severity", org.exolab.castor.xml.NodeType.Attribute);
			// newInstance returns null because the enum wrapper supplies the values, and this
			// handler only moves them in and out of the Event.
			final org.exolab.castor.xml.XMLFieldHandler handler3 = new org.exolab.castor.xml.XMLFieldHandler() {
				public Object getValue(Object object) throws IllegalStateException {
					Event target = (Event) object;
					Severity value = target.getSeverity();
					return value;
				}
				public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
					try {
						Event target = (Event) object;
						target.setSeverity((Severity) value);
					}catch (Exception ex) {
						throw new IllegalStateException(ex.toString());
					}
				}
				public Object newInstance(Object parent) {
					return null;
				}
			};
			// The raw handler sees Severity objects, while the wrapper converts attribute text
			// such as the "error" default to and from those objects.
			desc.setHandler(new org.exolab.castor.xml.handlers.EnumFieldHandler(com.drabenix.xquery.event.dataobjects.types.Severity.class, handler3));
			// Immutable: a new value is installed through the setter rather than changed in place.
			desc.setImmutable(true);
			addFieldDescriptor(desc);
			//
			//validation code for: _severity
			//
			{
				fieldValidator = new org.exolab.castor.xml.FieldValidator();
				// No minimum occurrence is set, so the severity attribute may be absent.
				desc.setValidator(fieldValidator);
			}
		}
	
		//
		//Type
		//
		{
			// Type is an optional attribute, and Event itself defaults it to an empty string.
			desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(java.lang.String.class, "_type", "type", org.exolab.castor.xml.NodeType.Attribute);
			desc.setImmutable(true);
			final org.exolab.castor.xml.XMLFieldHandler handler3 = new org.exolab.castor.xml.XMLFieldHandler() {
				public Object getValue(Object object) throws IllegalStateException {
					Event target = (Event) object;
					String value = target.getType();
					return value;
				}
				public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
					try {
						Event target = (Event) object;
						target.setType((String) value);
					}catch (Exception ex) {
						throw new IllegalStateException(ex.toString());
					}
				}
				public Object newInstance(Object parent) {
					return null;
				}
			};
			// Plain strings need no enum wrapper, so the raw handler is installed directly.
			desc.setHandler(handler3);
			addFieldDescriptor(desc);
			//
			//validation code for: _type
			//
			{
				fieldValidator = new org.exolab.castor.xml.FieldValidator();
				org.exolab.castor.xml.validators.StringValidator stringValidator = new org.exolab.castor.xml.validators.StringValidator();
				// Preserve keeps the attribute text exactly as given, with no whitespace
				// collapsing or trimming.
				stringValidator.setWhiteSpace("preserve");
				fieldValidator.setValidator(stringValidator);
				desc.setValidator(fieldValidator);
			}
		}
	
		//
		//Time
		//
		{
			// Bound as a primitive long, so the handler boxes and unboxes it and uses the hasTime
			// flag to express absence.
			desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(java.lang.Long.TYPE, "_time", "time", org.exolab.castor.xml.NodeType.Attribute);
			final org.exolab.castor.xml.XMLFieldHandler handler3 = new org.exolab.castor.xml.XMLFieldHandler() {
				public Object getValue(Object object) throws IllegalStateException {
					Event target = (Event) object;
					// Returning null for an unset time omits the attribute, and the required check
					// below then makes validation fail.
					if(!target.hasTime()) return null;
					Long value = new Long(target.getTime());
					return value;
				}
				public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
					try {
						Event target = (Event) object;
						// A missing value leaves the time and its flag untouched, so hasTime stays
						// false.
						if ( value == null ) return;
						target.setTime((Long) value);
					}catch (Exception ex) {
						throw new IllegalStateException(ex.toString());
					}
				}
				public Object newInstance(Object parent) {
					return null;
				}
			};
			desc.setHandler(handler3);
			// Required together with minOccurs 1, so an Event that never had setTime called will
			// not validate.
			desc.setRequired(true);
			addFieldDescriptor(desc);
			//
			//validation code for: _time
			//
			{
				fieldValidator = new org.exolab.castor.xml.FieldValidator();
				fieldValidator.setMinOccurs(1);
				// Checks the value as a long, with no bounds set.
				typeValidator = new org.exolab.castor.xml.validators.LongValidator();
				fieldValidator.setValidator(typeValidator);
				desc.setValidator(fieldValidator);
			}
		}
	
		//
		//Origin
		//
		{
			// Origin is required too; EventBuilder always supplies one and falls back to NETWORK
			// for unknown names.
			desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.drabenix.xquery.event.dataobjects.types.Origin.class, "_origin", "origin", org.exolab.castor.xml.NodeType.Attribute);
			final org.exolab.castor.xml.XMLFieldHandler handler3 = new org.exolab.castor.xml.XMLFieldHandler() {
				public Object getValue(Object object) throws IllegalStateException {
					Event target = (Event) object;
					Origin value = target.getOrigin();
					return value;
				}
				public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
					try {
						Event target = (Event) object;
						target.setOrigin((Origin) value);
					}catch (Exception ex) {
						throw new IllegalStateException(ex.toString());
					}
				}
				public Object newInstance(Object parent) {
					return null;
				}
			};
			desc.setHandler(new org.exolab.castor.xml.handlers.EnumFieldHandler(com.drabenix.xquery.event.dataobjects.types.Origin.class, handler3));
			desc.setImmutable(true);
			desc.setRequired(true);
			addFieldDescriptor(desc);
			//
			//validation code for: _origin
			//
			{
				fieldValidator = new org.exolab.castor.xml.FieldValidator();
				// minOccurs 1 makes a missing origin a validation error rather than a silent
				// omission.
				fieldValidator.setMinOccurs(1);
				desc.setValidator(fieldValidator);
			}
		}
	
		//
		//Source
		//
		{
			// Source is a required attribute, so leaving it null makes the event fail validation.
			desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(java.lang.String.class, "_source", "source", org.exolab.castor.xml.NodeType.Attribute);
			desc.setImmutable(true);
			final org.exolab.castor.xml.XMLFieldHandler handler3 = new org.exolab.castor.xml.XMLFieldHandler() {
				public Object getValue(Object object) throws IllegalStateException {
					Event target = (Event) object;
					String value = target.getSource();
					return value;
				}
				public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
					try {
						Event target = (Event) object;
						target.setSource((String) value);
					}catch (Exception ex) {
						throw new IllegalStateException(ex.toString());
					}
				}
				public Object newInstance(Object parent) {
					return null;
				}
			};
			desc.setHandler(handler3);
			desc.setRequired(true);
			addFieldDescriptor(desc);
			//
			//validation code for: _source
			//
			{
				fieldValidator = new org.exolab.castor.xml.FieldValidator();
				fieldValidator.setMinOccurs(1);
				org.exolab.castor.xml.validators.StringValidator stringValidator = new org.exolab.castor.xml.validators.StringValidator();
				stringValidator.setWhiteSpace("preserve");
				fieldValidator.setValidator(stringValidator);
				desc.setValidator(fieldValidator);
			}
		}
	
		//
		//Message
		//
		{
			// Message is written as a child element in the same namespace as the event element,
			// and it is optional because no minimum occurrence is set.
			desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(java.lang.String.class, "_message", "message", org.exolab.castor.xml.NodeType.Element);
			desc.setImmutable(true);
			final org.exolab.castor.xml.XMLFieldHandler handler3 = new org.exolab.castor.xml.XMLFieldHandler() {
				public Object getValue(Object object) throws IllegalStateException {
					Event target = (Event) object;
					String value = target.getMessage();
					return value;
				}
				public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
					try {
						Event target = (Event) object;
						target.setMessage((String) value);
					}catch (Exception ex) {
						throw new IllegalStateException(ex.toString());
					}
				}
				public Object newInstance(Object parent) {
					return null;
				}
			};
			desc.setHandler(handler3);
			desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
			// Not multivalued, so at most one message element is read or written.
			desc.setMultivalued(false);
			addFieldDescriptor(desc);
			//
			//validation code for: _message
			//
			{
				fieldValidator = new org.exolab.castor.xml.FieldValidator();
				org.exolab.castor.xml.validators.StringValidator stringValidator = new org.exolab.castor.xml.validators.StringValidator();
				stringValidator.setWhiteSpace("preserve");
				fieldValidator.setValidator(stringValidator);
				desc.setValidator(fieldValidator);
			}
		}
	
		//
		//Params
		//
		{
			// Params is the only property holding a nested object rather than a simple value.
			desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.drabenix.xquery.event.dataobjects.Params.class, "_params", "params", org.exolab.castor.xml.NodeType.Element);
			// Assigned to the shared handler local and cast back below, unlike the final handler3
			// used in the other blocks.
			handler = (new org.exolab.castor.xml.XMLFieldHandler() {
				public Object getValue(Object object) throws IllegalStateException {
					Event target = (Event) object;
					Params value = target.getParams();
					return value;
				}
				public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
					try {
						Event target = (Event) object;
						target.setParams((Params) value);
					}catch (Exception ex) {
						throw new IllegalStateException(ex.toString());
					}
				}
				public Object newInstance(Object parent) {
					// Unlike the other handlers, this returns a fresh Params, which gives the
					// unmarshaller an object to fill with the nested param entries.
					return new Params();
				}
			});
			desc.setHandler((org.exolab.castor.xml.XMLFieldHandler) handler);
			desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
			desc.setMultivalued(false);
			addFieldDescriptor(desc);
			//
			//validation code for: _params
			//
			{
				// No minimum occurrence is set, so an event without params still validates.
				fieldValidator = new org.exolab.castor.xml.FieldValidator();
				desc.setValidator(fieldValidator);
			}
		}
	
	}

	/**
	 * Returns the type of this class.
	 * @return the class type of this class.
	 */
	public Class getJavaClass() {
		return Event.class;
	}

	/**
	 * Returns the name of the XML element that this class binds to.
	 * @return the name of the XML element
	 */
	public String getXMLName() {
		// Always "event", fixed in the constructor.
		return xmlName;
	}

	/**
	 * Returns the identity field, null if this class has no identity.
	 * @return the identity field, null if this class has no identity.
	 */
	public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
		// The identity field is never assigned, so this always returns null.
		return identity;
	}

	/**
	 * Returns the access mode.
	 * @return null always.
	 */
	public org.exolab.castor.mapping.AccessMode getAccessMode() {
		return null;
	}

	/**
	 * Returns the namespace prefix to use when marshaling as XML.
	 * @return the namespace prefix
	 */
	public String getNameSpacePrefix() {
		// Never assigned, so no prefix is requested and this returns null.
		return nsPrefix;
	}

	/**
	 * Returns the namespace URI used when marshaling and 
	 * unmarshaling as XML.
	 * @return the namespace URI
	 */
	public String getNameSpaceURI() {
		// The same namespace that the message and params elements are given explicitly.
		return nsURI;
	}

	/**
	 * Returns the validator for this class.
	 * @return this descriptor.
	 */
	public org.exolab.castor.xml.TypeValidator getValidator() {
		// The descriptor base class acts as a type validator itself, so validating an Event runs
		// through the field validators registered above.
		return this;
	}

	/**
	 * Returns the descriptor of the extended class.
	 * @return null always.
	 */
	public org.exolab.castor.mapping.ClassDescriptor getExtends() {
		// There is no superclass descriptor, so only the fields registered here are mapped.
		return null;
	}
}
