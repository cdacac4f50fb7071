/*
 * Serializable event record whose fields map to XML through the Castor marshaller. Severity, type,
 * time, origin and source are attributes, and message and params are child elements, as laid out
 * in EventDescriptor. Defaults are severity "error" and an empty type. Time carries a separate
 * flag so an unset time can be told apart from zero. Cloning, validation and parsing all go
 * through the same marshalling machinery rather than through field copies.
 */
package com.drabenix.xquery.event.dataobjects;

import com.drabenix.xquery.event.dataobjects.types.Origin;
import com.drabenix.xquery.event.dataobjects.types.Severity;

import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;

import org.exolab.castor.mapping.UnmarshallingContentHandler;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.UnmarshalHandler;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.Validator;

public class Event extends Object implements Serializable {

	/** Internal representation of field <code>Severity</code> */
	private Severity _severity = Severity.valueOf("error");

	/** Internal representation of field <code>Type</code> */
	private String _type = "";

	/** Internal representation of field <code>Time</code> */
	private long _time;

	/** keeps track of state for field: _time */
	private boolean _has_time;

	/** Internal representation of field <code>Origin</code> */
	private Origin _origin;

	/** Internal representation of field <code>Source</code> */
	private String _source;

	/** Internal representation of field <code>Message</code> */
	private String _message;

	/** Internal representation of field <code>Params</code> */
	private Params _params;

	public Event() {
		super();
		setSeverity(Severity.valueOf("error"));
		setType("");
	}

	/**
	 * Deep copy made by streaming this object's marshalling events straight into an unmarshal
	 * handler, so the copy is built from the XML form. If marshalling throws, the trace is only
	 * printed and whatever object the handler holds is still returned.
	 */
	public Object clone() {
		Unmarshaller unmar = new Unmarshaller(this.getClass(), this.getClass().getClassLoader());
		UnmarshalHandler handlerSource = unmar.createHandler();
		try {
			this.marshal(new UnmarshallingContentHandler(handlerSource));
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return handlerSource.getObject();
	}

	/**
	 * Same as clone(), but classes are resolved through the given loader, so the copy's classes
	 * come from that loader.
	 */
	public Object clone(ClassLoader loader) {
		Unmarshaller unmar = new Unmarshaller(this.getClass(), loader);
		UnmarshalHandler handlerSource = unmar.createHandler();
		try {
			this.marshal(new UnmarshallingContentHandler(handlerSource));
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return handlerSource.getObject();
	}

	/**
	 * Compares every field with null-safe equality, including the time flag. An event whose time
	 * was set to 0 is not equal to one whose time was never set, although both report getTime() of
	 * 0.
	 */
	public boolean equals(Object obj)  {
		if ( this == obj )
			return true;

		if ( obj instanceof Event ) {
			Event temp      = (Event)obj;
			if(_severity!=null) {
				if(temp._severity==null) return false; else if(!(_severity.equals(temp._severity))) return  false;
			}
			else if(temp._severity!=null) return false;
			if(_type!=null) {
				if(temp._type==null) return false; else if(!(_type.equals(temp._type))) return  false;
			}
			else if(temp._type!=null) return false;
			if(_time!=temp._time) return false;
			if(_has_time!=temp._has_time) return false;
			if(_origin!=null) {
				if(temp._origin==null) return false; else if(!(_origin.equals(temp._origin))) return  false;
			}
			else if(temp._origin!=null) return false;
			if(_source!=null) {
				if(temp._source==null) return false; else if(!(_source.equals(temp._source))) return  false;
			}
			else if(temp._source!=null) return false;
			if(_message!=null) {
				if(temp._message==null) return false; else if(!(_message.equals(temp._message))) return  false;
			}
			else if(temp._message!=null) return false;
			if(_params!=null) {
				if(temp._params==null) return false; else if(!(_params.equals(temp._params))) return  false;
			}
			else if(temp._params!=null) return false;
			return true;
		}
		return false;
	}

	public String getMessage() {
		return this._message;
	}

	public Origin getOrigin() {
		return this._origin;
	}

	public Params getParams() {
		return this._params;
	}

	public Severity getSeverity() {
		return this._severity;
	}

	public String getSource() {
		return this._source;
	}

	public long getTime() {
		return this._time;
	}

	public String getType() {
		return this._type;
	}

	/**
	 * True only after setTime, even if the time set was 0.
	 */
	public boolean hasTime() {
		return this._has_time;
	}

	/**
	 * Turns the validator's exception into false, for example when no time or origin has been set,
	 * since the descriptor marks both required.
	 */
	public boolean isValid() {
		try {
			validate();
			return true;
		}
		catch(org.exolab.castor.xml.ValidationException e){
			return false;
		}
	}

	public void marshal(Writer out)	throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
		Marshaller.marshal(this, out);
	}

	public void marshal(org.xml.sax.ContentHandler handler) throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
		Marshaller.marshal(this, handler);
	}

	public void setMessage(String message) {
		this._message = message;
	}

	public void setOrigin(Origin origin) {
		this._origin = origin;
	}

	public void setParams(Params params) {
		this._params = params;
	}

	public void setSeverity(Severity severity) {
		this._severity = severity;
	}

	public void setSource(String source) {
		this._source = source;
	}

	public void setTime(long time) {
		// Setting the flag is what lets the descriptor emit the time attribute; while the flag is
		// false the field value is ignored.
		this._time = time;
		this._has_time = true;
	}

	public void setType(String type) {
		this._type = type;
	}

	/**
	 * Parses an event element from the reader into a new Event.
	 */
	public static Event unmarshalEvent(Reader reader) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
		return (Event)Unmarshaller.unmarshal(Event.class, reader);
	}

	public void validate() throws org.exolab.castor.xml.ValidationException {
		Validator validator = new Validator();
		validator.validate(this);
	}
}
