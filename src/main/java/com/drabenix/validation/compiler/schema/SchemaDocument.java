/*
 * Holds the components one schema compilation produced and answers lookups by falling back to the
 * base document for anything not defined here. The compiler passes every component to add, which
 * numbers it after the base document's components so both share one id space. It passes named
 * top-level components to addGlobal under an integer kind and the Wildcard.key string of the name.
 * Name lookups check these per-kind maps first and then ask the base; id lookups split at the base
 * document's component count.
 */
package com.drabenix.validation.compiler.schema;

import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.AbstractValidationDocument;
import com.drabenix.validation.Attribute;
import com.drabenix.validation.AttributeGroup;
import com.drabenix.validation.Element;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.SchemaLocation;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.Wildcard;
import com.drabenix.validation.model.particle.Particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The components a SchemaCompiler compiled, over the document it was compiled against (the
 * built-in types or another compiled document). Ids go on from the base document's count.
 */
final class SchemaDocument extends AbstractValidationDocument
{
  private final ValidationDocument m_base;
  private final QNameTable m_nameTable;
  /**
   * Maps each kind to name keys and their components; LinkedHashMap keeps definition order for
   * getComponents, and put lets a later definition with the same key replace an earlier one.
   */
  private final Map<Integer, Map<String, SchemaComponent>> m_globals = new HashMap<>();
  private final List<SchemaComponent> m_components = new ArrayList<>();
  private final List<SchemaLocation> m_locations = new ArrayList<>();

  SchemaDocument(ValidationDocument base, QNameTable nameTable)
  {
    m_base = base;
    m_nameTable = nameTable;
  }

  /**
   * Gives component the next unique id.
   */
  void add(SchemaComponent component)
  {
    // With a base of 50 components the first component added gets id 50 and the third gets 52; get
    // reverses this.
    component.setUniqueId(m_base.getComponentCount() + m_components.size());
    m_components.add(component);
  }

  void addGlobal(int kind, String key, SchemaComponent component)
  {
    m_globals.computeIfAbsent(kind, k -> new LinkedHashMap<>()).put(key, component);
  }

  void addLocation(SchemaLocation location)
  {
    m_locations.add(location);
  }

  private SchemaComponent global(int kind, QName name)
  {
    Map<String, SchemaComponent> globals = m_globals.get(kind);

    // A kind nothing was registered under, or a null name, finds nothing instead of failing.
    return globals == null || name == null ? null : globals.get(Wildcard.key(name));
  }

  public void initContext(com.drabenix.validation.ValidationContext validationContext)
  {
    m_base.initContext(validationContext);
  }

  /**
   * A global element, or with a context component the element of that name in its particles.
   */
  public Element getElement(QName name, SchemaComponent context)
  {
    if (context == null)
    {
      // Kind 1 holds elements; a local miss falls back to the base document's global elements.
      Element element = (Element)global(1, name);
      return element != null ? element : m_base.getElement(name, null);
    }
    if (context.getContentModel() instanceof com.drabenix.validation.model.ParticleModel)
    {
      // Local elements are searched only in the context's particle tree, depth first, and the
      // first match wins; there is no fallback to the base, and any other kind of content model
      // yields null.
      return find(((com.drabenix.validation.model.ParticleModel)context.getContentModel()).getRoot(), Wildcard.key(name));
    }
    return null;
  }

  private static Element find(Particle particle, String key)
  {
    if (particle.getElement() != null)
    {
      // A particle carrying an element is a leaf that either matches or ends this branch; a null
      // child array counts as no children.
      return Wildcard.key(particle.getElement().getName()).equals(key) ? particle.getElement() : null;
    }
    Particle[] children = particle.getParticles();
    for (int i = 0; children != null && i < children.length; i++)
    {
      Element element = find(children[i], key);
      if (element != null)
      {
        return element;
      }
    }
    return null;
  }

  public Attribute getAttribute(QName name, SchemaComponent context)
  {
    Attribute attribute = (Attribute)global(2, name);
    // The context is passed to the base only; here attributes are looked up as globals of kind 2.
    return attribute != null ? attribute : m_base.getAttribute(name, context);
  }

  public SchemaComponent getType(QName name)
  {
    SchemaComponent type = global(3, name);
    // Kinds 3 and 4 are both searched as types, 3 first, so a name registered under both resolves
    // to kind 3.
    type = type != null ? type : global(4, name);
    return type != null ? type : m_base.getType(name);
  }

  public AttributeGroup getAttributeGroup(QName name)
  {
    AttributeGroup group = (AttributeGroup)global(7, name);
    return group != null ? group : m_base.getAttributeGroup(name);
  }

  public Map<QName, SchemaComponent> getAllComponents(int kind)
  {
    Map<QName, SchemaComponent> result = new LinkedHashMap<>();

    // Only this document's globals are read, not the base's; a component whose name repeats an
    // earlier one replaces it in the map.
    for (Iterator<SchemaComponent> i = getComponents(kind, false); i.hasNext();)
    {
      SchemaComponent component = i.next();
      result.put(component.getName(), component);
    }
    return result;
  }

  public Iterator<SchemaComponent> getComponents(int kind, boolean builtIn)
  {
    List<SchemaComponent> result = new ArrayList<>();

    if (builtIn)
    {
      for (Iterator<SchemaComponent> i = m_base.getComponents(kind, true); i.hasNext();)
      {
        result.add(i.next());
      }
    }
    // Built-in components from the base come first, then this document's globals in definition
    // order; copying them into a new list keeps later addGlobal calls out of an iteration in
    // progress.
    if (m_globals.containsKey(kind))
    {
      result.addAll(m_globals.get(kind).values());
    }
    return result.iterator();
  }

  public SchemaComponent get(int componentId)
  {
    int baseCount = m_base.getComponentCount();

    // Ids below the base count belong to the base; an id at or past the combined count gives null.
    return componentId < baseCount ? m_base.get(componentId)
      : componentId - baseCount < m_components.size() ? m_components.get(componentId - baseCount) : null;
  }

  public int getComponentCount()
  {
    return m_base.getComponentCount() + m_components.size();
  }

  public QNameTable getQNameTable()
  {
    return m_nameTable;
  }

  public Iterator<SchemaLocation> getSchemaLocations()
  {
    return m_locations.iterator();
  }
}
