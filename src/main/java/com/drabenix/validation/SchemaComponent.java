package com.drabenix.validation;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.model.ParticleModel;
import com.drabenix.validation.model.particle.Particle;
import com.drabenix.xml.io.OutputSequence;

/**
 * A compiled schema component: an element or attribute declaration (whose base is its type), a
 * complex or simple type (whose base is the type it derives from) or an attribute group. Class
 * ids: 1 element, 2 attribute, 3 complex type, 4 simple type, 7 attribute group. The basic type
 * is the id of the built-in type (as in DataTypes.NAMES) the component's values belong to.
 */
public abstract class SchemaComponent implements com.drabenix.xml.types.Type
{
  /**
   * Option bits combine in m_options, so each must be a distinct power of two.
   */
  public static final int NILLABLE = 1;
  public static final int ABSTRACT = 2;
  public static final int EXTENSION_BLOCKED = 4;
  public static final int RESTRICTION_BLOCKED = 8;
  public static final int BY_EXTENSION = 32;
  public static final int BY_RESTRICTION = 64;
  public static final int LIST = 128;
  public static final int ANONYMOUS = 256;
  /** Text content allowed: mixed or simple content. */
  public static final int TEXT = 512;
  public static final int MIXED = 1024;
  public static final int SIMPLE_CONTENT = 2048;
  public static final int PERMISSIVE = 4096;
  /** Options an element declaration takes from its type. */
  static final int CONTENT_OPTIONS = LIST | TEXT | MIXED | SIMPLE_CONTENT;

  protected QName m_name;
  protected SchemaComponent m_base;
  protected int m_uniqueId = -1;
  protected int m_basicType;
  protected int m_options;
  protected ContentModel m_contentModel;
  protected AttributeModel m_attributeModel;
  protected SchemaLocation m_schemaLocation;
  protected Object m_annotation;

  protected SchemaComponent(QName name, SchemaComponent base)
  {
    m_name = name;
    m_base = base;
    // Without a base the basic type is 0.
    m_basicType = base != null ? base.getBasicType() : 0;
  }

  public abstract int getClassId();

  public QName getName()
  {
    return m_name;
  }

  public SchemaComponent getBase()
  {
    return m_base;
  }

  public void setBase(SchemaComponent base)
  {
    m_base = base;
    // A null base keeps the basic type derived before.
    m_basicType = base != null ? base.getBasicType() : m_basicType;
  }

  public int getBasicType()
  {
    return m_basicType;
  }

  public int getUniqueId()
  {
    return m_uniqueId;
  }

  public final void setUniqueId(int uniqueId)
  {
    m_uniqueId = uniqueId;
  }

  public boolean testOption(int option)
  {
    return (m_options & option) != 0;
  }

  public final void setOption(int option, boolean isSet)
  {
    m_options = isSet ? (m_options | option) : (m_options & ~option);
  }

  /**
   * True when this component is other or derives from it through its chain of bases.
   */
  public boolean isDerivedFrom(SchemaComponent other)
  {
    // The chain of bases must end in null, or this loop never ends.
    for (SchemaComponent c = this; c != null; c = c.getBase())
    {
      if (c == other)
      {
        return true;
      }
    }
    return false;
  }

  public final boolean isDerivedByExtension()
  {
    return testOption(BY_EXTENSION);
  }

  public final boolean isDerivedByRestriction()
  {
    return testOption(BY_RESTRICTION);
  }

  public final boolean isExtensionBlocked()
  {
    return testOption(EXTENSION_BLOCKED);
  }

  public final boolean isRestrictionBlocked()
  {
    return testOption(RESTRICTION_BLOCKED);
  }

  public final boolean isListType()
  {
    return testOption(LIST);
  }

  public final boolean isMixed()
  {
    return testOption(MIXED);
  }

  public final boolean isSimpleContent()
  {
    // A simple type (class id 4) always has simple content, whatever its options.
    return testOption(SIMPLE_CONTENT) || getClassId() == 4;
  }

  public final boolean hasSimpleContent()
  {
    return isSimpleContent();
  }

  public final boolean isComplexContent()
  {
    return !isSimpleContent();
  }

  /**
   * True when an instance may hold child elements.
   */
  public final boolean mayHaveComplexContent()
  {
    // Also false when no content model is set.
    return !isSimpleContent() && getContentModel() != null;
  }

  public ContentModel getContentModel()
  {
    return m_contentModel;
  }

  public void setContentModel(ContentModel contentModel)
  {
    m_contentModel = contentModel;
  }

  public AttributeModel getAttributeModel()
  {
    return m_attributeModel;
  }

  public void setAttributeModel(AttributeModel attributeModel)
  {
    m_attributeModel = attributeModel;
  }

  public final SchemaLocation getSchemaLocation()
  {
    return m_schemaLocation;
  }

  public final void setSchemaLocation(SchemaLocation schemaLocation)
  {
    m_schemaLocation = schemaLocation;
  }

  /**
   * Attaches data an annotator derived from the component's definition.
   */
  public final void setAnnotation(Object annotation)
  {
    m_annotation = annotation;
  }

  public final Object getAnnotation()
  {
    return m_annotation;
  }

  /**
   * The simple type text content of an instance is checked against: this component when it is a
   * simple type, else the simple content type of its type; null when text is not typed.
   */
  public SchemaComponent getSimpleContentType()
  {
    // Declarations reach the simple type through their type; SimpleType and ComplexType return
    // their own.
    return m_base != null ? m_base.getSimpleContentType() : null;
  }

  /**
   * Validates a text or attribute value against the simple content of this component and records
   * the type and typed value in the annotation.
   */
  public void validateSemantics(ValidationContext context, Object value, TypeAnnotation annotation)
    throws TLException
  {
    SchemaComponent type = getSimpleContentType();

    if (type instanceof SimpleType)
    {
      ((SimpleType)type).validate(context, this, value == null ? "" : value.toString(), annotation);
    }
    if (annotation != null && annotation.getSchemaType() == null)
    {
      // Only when the simple type recorded nothing: declarations (ids 1 and 2) record their type,
      // other components themselves.
      annotation.setSchemaType(getClassId() <= 2 ? getBase() : this);
    }
  }

  /**
   * Writes a sample instance of this component to the output.
   */
  public void sample(OutputSequence output, SampleParameters parameters) throws TLException
  {
    // Writes only content; no element is stored for this component itself.
    sample(this, output, parameters, 0, 0);
  }

  /**
   * Writes the content of an instance of type at depth: a text sample for simple content, else
   * the elements of its particle model at their minimum occurrence (at least once).
   */
  static void sample(SchemaComponent type, OutputSequence output, SampleParameters parameters, int depth, int nesting)
    throws TLException
  {
    SchemaComponent simple = type.getSimpleContentType();

    // Simple content takes precedence over a content model.
    if (simple instanceof SimpleType)
    {
      output.storeText(1, new CharString(((SimpleType)simple).getSampleValue()), depth, true);
    }
    else if (type.getContentModel() instanceof ParticleModel && nesting < parameters.getMaximumDepth())
    {
      sample(((ParticleModel)type.getContentModel()).getRoot(), output, parameters, depth, nesting);
    }
  }

  private static void sample(Particle particle, OutputSequence output, SampleParameters parameters, int depth, int nesting)
    throws TLException
  {
    // Written max(minimum, 1) times unless the maximum is 0: minimum 0 gives 1, minimum 3 gives 3,
    // maximum 0 gives none.
    int count = Math.max(particle.getMaximum() == 0 ? 0 : 1, particle.getMinimum());

    for (int i = 0; i < count; i++)
    {
      if (particle.getElement() != null)
      {
        Element element = particle.getElement();
        ElementAnnotation annotation = new ElementAnnotation();
        annotation.setSchemaType(element.getBase());
        // Nesting grows only per element declaration, not per group, so the depth limit counts
        // elements.
        output.storeElement(1, null, element.getName(), depth, annotation, false);
        sample(element.getBase(), output, parameters, depth + 1, nesting + 1);
      }
      else if (particle.getParticles() != null)
      {
        Particle[] children = particle.getParticles();
        // A particle of class id 5 takes only its first child (none if it has none); other groups
        // take every child.
        int n = particle.getClassId() == 5 ? Math.min(1, children.length) : children.length;
        for (int j = 0; j < n; j++)
        {
          sample(children[j], output, parameters, depth, nesting);
        }
      }
    }
  }

  public String toString()
  {
    if (m_name != null)
    {
      return m_name.toString();
    }
    return m_base != null ? "anonymous type derived from " + m_base : "anonymous type";
  }
}
