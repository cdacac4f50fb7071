package com.drabenix.xquery.metadata;

import com.drabenix.util.ByteArrayReference;

import java.lang.reflect.Constructor;

/**
 * <p>This is the super class for all node locations. It's
 * task is to provide enough information to retrieve a
 * metadata node and its immediate children.</p>
 */
public abstract class NodeLocation {
   
   /**
    * @param id
    */
   protected NodeLocation(int id) {
      m_id = id;
   }
   
   /**
    * @return int
    */
   public final int getId() { return m_id; }
   
   /**
    * @return ByteArrayReference
    */
   public abstract ByteArrayReference getLocation();
   
   /**
    * <p>Reset the node location.</p>
    * 
    * @param loc
    */
   public abstract void setLocation(ByteArrayReference loc);
   
   /**
    * @return boolean
    */
   public boolean hasFixedSize() { return false; }
   
   /**
    * @return int
    */
   public int getFixedSize() { throw new UnsupportedOperationException(); }
      
   /**
    * @return NodeLocation
    */
   public final NodeLocation copy() {
      try {
         // Subclasses are expected to implement Cloneable; otherwise this returns null, or fails
         // the assert when assertions are on.
         return (NodeLocation) clone();
      } catch (CloneNotSupportedException e) {
         assert false : "Should never be thrown.";
         return null;
      }
   }

   /**
    * @param id
    * @return NodeLocation
    */
   public static NodeLocation getInstance(int id) {
      // Each call returns a fresh copy of the registered prototype, so callers may change it
      // freely; an id outside the registered range throws.
      return TYPES[id].copy();
   }
   
   /**
    * @param name
    * @return NodeLocation
    */
   private static NodeLocation register(String name) {
      // Each class gets the next id both through its public static ID field and its int
      // constructor, so ids follow the order of the TYPES list.
      try {
         Class type = Class.forName(name);
         Constructor ctor = type.getConstructor(CONSTRUCTOR);
         Object[] args = { new Integer(ID_COUNTER) };
         type.getField("ID").setInt(null, ID_COUNTER);
         return (NodeLocation) ctor.newInstance(args);
      } catch (Exception e) {
         assert false : "Failed to register " + name + ", reason = " + e.getMessage();
         return null;
      } finally {
         // The counter advances even when registration fails, so later classes keep their
         // position-based ids.
         ID_COUNTER++;
      }
   }
   
   private final int m_id;
   
   private static final Class[] CONSTRUCTOR = new Class[] { int.class };
   private static final NodeLocation[] TYPES = new NodeLocation[] {
      register("com.drabenix.xquery.metadata.location.DirectStreamCharacterOffset"),
      register("com.drabenix.xquery.metadata.location.LogicalNodeOffset")
   };
   /**
    * Left uninitialized on purpose: an initializer here would run after TYPES is built and reset
    * the counter to zero.
    */
   private static int ID_COUNTER;

}
