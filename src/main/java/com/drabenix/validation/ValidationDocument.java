package com.drabenix.validation;

import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;

import java.util.Iterator;
import java.util.Map;

/**
 * A set of compiled schema components, looked up by name or unique id. Component kinds are the
 * class ids: 1 elements, 2 attributes, 3 complex types, 4 simple types, 7 attribute groups.
 */
public interface ValidationDocument
{
  /**
   * Called from the ValidationContext constructor, once for each context built over this document.
   */
  void initContext(ValidationContext validationContext);

  /**
   * The declaration of an element named name: a global one when context is null.
   */
  Element getElement(QName name, SchemaComponent context);

  Attribute getAttribute(QName name, SchemaComponent context);

  SchemaComponent getType(QName name);

  AttributeGroup getAttributeGroup(QName name);

  Map<QName, SchemaComponent> getAllComponents(int kind);

  /**
   * The global components of a kind; with builtIn, the built-in ones as well.
   */
  Iterator<SchemaComponent> getComponents(int kind, boolean builtIn);

  /**
   * The members (SubstitutionGroup.Substitution) of the substitution group headed by name.
   */
  Iterator getSubstitutions(QName name);

  /**
   * Ids come from getComponentCount() and the components' unique ids.
   */
  SchemaComponent get(int componentId);

  int getComponentCount();

  QNameTable getQNameTable();

  Iterator<SchemaLocation> getSchemaLocations();
}
