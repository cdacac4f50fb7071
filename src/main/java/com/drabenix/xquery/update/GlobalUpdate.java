package com.drabenix.xquery.update;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.io.pushdown.FieldSet;

/** An interface for globally updating elements. */
public interface GlobalUpdate {

  /**
   * Descriptors that generated code uses to call globalRename.
   */
  ClassInfo CLASS = new ClassInfo(GlobalUpdate.class);

  /**
   * The parameter and return types listed here must stay in step with the globalRename signature
   * below.
   */
  MethodInfo GLOBAL_RENAME = new MethodInfo(CLASS, "globalRename",
      new Class[] {FieldSet.class, QName.class}, int.class);

  /** Renames elements globally.
   * @param context source which is expected to rename.
   * @param qname name of the element.
   */
  int globalRename(FieldSet context, QName qname) throws TLException;
}
