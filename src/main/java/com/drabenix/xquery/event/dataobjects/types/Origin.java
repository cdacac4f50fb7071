/*
 * Defines a closed set of origin values as a typesafe enumeration: the private constructor limits
 * instances to the seven public constants, each pairing an int code with a lowercase name. A
 * static table built once at class load maps each name to its constant and serves both valueOf and
 * enumerate; toString returns the same name, so valueOf(o.toString()) yields o.
 */
package com.drabenix.xquery.event.dataobjects.types;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

public class Origin implements Serializable 
{
  // define Origin constants
  public static final int BOXNET_TYPE =        0;
  public static final Origin BOXNET =          new Origin(BOXNET_TYPE, "boxnet");

  public static final int MULTIVALUE_TYPE =    1;
  public static final Origin MULTIVALUE =      new Origin(MULTIVALUE_TYPE, "multivalue");

  public static final int NETWORK_TYPE =       2;
  public static final Origin NETWORK =         new Origin(NETWORK_TYPE, "network");
  
  public static final int RDBMS_TYPE =         3;
  public static final Origin RDBMS =           new Origin(RDBMS_TYPE, "rdbms");

  public static final int SHAREPOINT_TYPE =    4;
  public static final Origin SHAREPOINT =      new Origin(SHAREPOINT_TYPE, "sharepoint");

  public static final int WEB_TYPE =           5;
  public static final Origin WEB =             new Origin(WEB_TYPE, "web");

  public static final int VFS_TYPE =           6;
  public static final Origin VFS =             new Origin(VFS_TYPE, "vfs");

  /**
   * Must stay below the constants, because static initializers run in textual order; if it moved
   * above them, init() would store null values, which Hashtable rejects with a
   * NullPointerException.
   */
  private static Hashtable _memberTable = init();
  
  private int type = -1;
  private String stringValue = null;
  
  private Origin(int type, String s)
  {
    this.type = type;
    stringValue = s;
  }

  /**
  * Allow enumeration of this enumerated type
  */
  public static Enumeration enumerate()
  {
    // Order follows the hashtable, not declaration order, so callers needing BOXNET through VFS in
    // code order must sort by getType().
    return _memberTable.elements();
  }
  
  public int getType()
  {
    return type;
  }
  
  private static Hashtable init()
  {
    Hashtable members = new Hashtable();
    members.put("boxnet", BOXNET);
    members.put("multivalue", MULTIVALUE);
    members.put("network", NETWORK);
    members.put("rdbms", RDBMS);
    members.put("sharepoint", SHAREPOINT);
    members.put("web", WEB);
    members.put("vfs", VFS);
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
  public static Origin valueOf(String s)
  {
    Object m = null;
    if (s != null)
    {
      // Lookup is exact and case-sensitive: "web" yields WEB, "Web" fails.
      m = _memberTable.get(s);
    }
    if (m == null)
    {
      // A null argument also reaches here and is reported as 'null'.
      String errMsg = "'" + s + "' is not a valid Origin";
      throw new IllegalArgumentException(errMsg);
    }
    return (Origin)m;
  }
}
