/*
 * Represents severity levels as a typesafe enumeration, from FATAL (code 0) to INFO (code 3), so a
 * lower getType() value means a more severe level. The only instances are the four constants.
 * valueOf maps a lowercase name to its constant through a table filled once at class load, and
 * toString gives the name back.
 */
package com.drabenix.xquery.event.dataobjects.types;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

public class Severity implements Serializable 
{
  // define Severity constants
  public static final int FATAL_TYPE = 0;
  public static final Severity FATAL =  new Severity(FATAL_TYPE, "fatal");

  public static final int ERROR_TYPE = 1;
  public static final Severity ERROR =  new Severity(ERROR_TYPE, "error");

  public static final int WARN_TYPE =  2;
  public static final Severity WARN =   new Severity(WARN_TYPE,  "warn");

  public static final int INFO_TYPE =  3;
  public static final Severity INFO =   new Severity(INFO_TYPE,  "info");
  
  /**
   * Declared after the constants so init() sees them already built rather than null.
   */
  private static Hashtable _memberTable = init();
  
  private int type = -1;
  private String stringValue = null;
  
  private Severity(int type, String s)
  {
    this.type = type;
    stringValue = s;
  }

  /**
  * Allow enumeration of this enumerated type
  */
  public static Enumeration enumerate()
  {
    return _memberTable.elements();
  }
  
  public int getType()
  {
    return type;
  }
  
  private static Hashtable init()
  {
    Hashtable members = new Hashtable();
    members.put("fatal", FATAL);
    members.put("error", ERROR);
    members.put("warn", WARN);
    members.put("info", INFO);
    return members;
  }  
  
  /**
  * Returns the string value of this Enumerated type
  */
  public String toString()
  {
    return stringValue;
  }
  
  /**
  * Return a constant from a string value
  */
  public static Severity valueOf(String s)
  {
    Object m = null;
    if (s != null)
    {
      // Matching is case-sensitive, and a null or unknown name such as "debug" falls through to
      // the exception below.
      m = _memberTable.get(s);
    }
    if (m == null)
    {
      String errMsg = "'" + s + "' is not a valid Severity";
      throw new IllegalArgumentException(errMsg);
    }
    return (Severity)m;
  }
}
