package com.drabenix.xquery.metadata;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSLong;
import com.drabenix.xquery.QueryRuntime;

import java.util.Iterator;

/**
 * <p>This class describes metadata for a given document instance.</p>
 */
public abstract class DocumentMetaData implements PropertyAccessor {
   
   /**
    * Lets a caller change a document's metadata given the runtime, an int type code and the
    * document's uri.
    */
   public interface Mutator {
      public void modify(QueryRuntime rt, int type, CharArrayReference uri, DocumentMetaData metadata) throws TLException;
   }
   
   /**
    * 
    * @return <b>Iterator</b>
    */
   public abstract Iterator getPropertyDefinitions();

   /**
    * @param result
    * @param name
    * @throws TLException
    */
   public abstract void getProperty(TypedValue result, QName name) throws TLException;
   
   /**
    * @return Object
    * @param name
    * @throws TLException
    */
   public abstract Object getProperty(QName name) throws TLException;
   
   /**
    * @param name
    * @param defaultValue
    * @return int
    */
   public int getIntProperty(QName name, int defaultValue) throws TLException {
      // A missing property, read as null, yields the default; a property of another type throws
      // ClassCastException rather than falling back.
      XSInteger value = (XSInteger) getProperty(name);
      return value != null ? value.getIntegerValue() : defaultValue;
   }
   
   /**
    * @param name
    * @param defaultValue
    * @return long
    */
   public long getLongProperty(QName name, long defaultValue) throws TLException {
      XSLong value = (XSLong) getProperty(name);
      return value != null ? value.getLongValue() : defaultValue;
   }
   
   /**
    * @param name
    * @param defaultValue
    * @return float
    */
   public float getFloatProperty(QName name, float defaultValue) throws TLException {
      XSFloat value = (XSFloat) getProperty(name);
      return value != null ? value.getFloatValue() : defaultValue;
   }
   
   /**
    * @param name
    * @param defaultValue
    * @return double
    */
   public double getDoubleProperty(QName name, double defaultValue) throws TLException {
      XSDouble value = (XSDouble) getProperty(name);
      return value != null ? value.getDoubleValue() : defaultValue;
   }

   /**
    * @param name
    * @param defaultValue
    * @return boolean
    */
   public boolean getBooleanProperty(QName name, boolean defaultValue) throws TLException {
      XSBoolean value = (XSBoolean) getProperty(name);
      return value != null ? value.getBooleanValue() : defaultValue;
   }
   
   /**
    * @param name
    * @param defaultValue
    * @return CharArrayReference
    */
   public CharArrayReference getStringProperty(QName name, CharArrayReference defaultValue) throws TLException {
      // The stored value is returned as is, not copied; callers share it with the metadata.
      CharArrayReference value = (CharArrayReference) getProperty(name);
      return value != null ? value : defaultValue;
   }

}
