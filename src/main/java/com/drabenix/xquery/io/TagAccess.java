package com.drabenix.xquery.io;

/**
 * Immutable request naming a tag and how it is processed; the one-argument form processes the tag
 * only, hidden tags included.
 */
public class TagAccess {
   private final int m_tag;
   private final boolean m_isTagOnly;
   private final boolean m_allowHidden;
   
   /**
    * Creates a tag access request.
    * (equivalent to <tt>new TagAccess(tag,true,true)</tt>.)
    * @param tag the identifier of the requested tag.
    */
   public TagAccess(int tag) {
      this(tag,true,true);
   }
   
   /**
    * Creates a tag access.
    * @param tag the identifier of the requested tag.
    * @param tagOnly <tt>false</tt> requests the process of the subtree under this tag;
    * <tt>true</tt> requests the process of the tag without its subtree. 
    * @param hidden <tt>true</tt> if hidden tags must be processed, <tt>false</tt> otherwise
    */
   public TagAccess(int tag, boolean tagOnly, boolean hidden) {
      m_tag = tag;
      m_isTagOnly = tagOnly;
      m_allowHidden = hidden;
   }

   public int getTag() {
      return m_tag;
   }

   public boolean isTagOnly() {
      return m_isTagOnly;
   }

   public boolean isAllowHidden() {
      return m_allowHidden;
   }
}
