package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidationException;
import com.drabenix.validation.ComplexType;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.model.ParticleModel;
import com.drabenix.validation.model.particle.AllParticle;
import com.drabenix.validation.model.particle.AtomicParticle;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.Element;
import com.drabenix.xquery.compile.types.ItemType;

/**
 * Return type for a WSDL call whose element holds every output part; its content is built only
 * when resolve runs.
 */
class UnresolvedWSDLReturnType
  extends Element
{
  private final QueryRuntime m_queryRuntime;
  private final NamedSequenceType[] m_output;

  /**
   * Class constructor.
   *
   * @param queryRuntime The query runtime.
   * @param outputs The output parameters of the function.
   */
  UnresolvedWSDLReturnType(QueryRuntime queryRuntime, NamedSequenceType[] outputs)
  {
    // Elements are named "result" with no namespace and typed xs:anyType until resolve sets the
    // real type.
    super(queryRuntime.getNameTable().get(null, "result"), BaseAtomicType.XS_ANY_TYPE);

    // Set the member attributes that we have.
    m_queryRuntime = queryRuntime;
    // The array is kept as given, not copied; a null array makes resolve throw.
    m_output = outputs;
  }

  /**
   * This method resolves all the return parameters of
   * the function.
   *
   * @return An ItemType.
   * @throws TLException An error occurred resolving the
   * function.
   * @see com.drabenix.xquery.compile.types.ResolvableItemType#resolve()
   */
  public ItemType resolve()
    throws TLException
  {
    // Local declarations
    ComplexType complexType = new ComplexType();
    // An all group, so the output parts may appear in any order.
    AllParticle rootElement = new AllParticle();
    ValidationContext context = new ValidationContext(this.m_queryRuntime);

    // Go through all the output parameters.
    for (int index = 0; index < m_output.length; index ++)
    {
      // Resolve the part and it's describing elements.
      m_output[index].resolve();

      NamedSequenceType pt = m_output[index];
      com.drabenix.validation.Element element = null;

      // Try to see if the item type has a schema component
      // because if it does, extract it.
      if (pt.getItemType().matches(Element.ELEMENT, false))
      {
        // A schema element already declared for the part is reused so its declaration is kept.
        element = (com.drabenix.validation.Element)(Object)pt.getItemType().getSchemaComponent();
      }

      // If we couldn't find a schema component, just
      // generate a new one.
      if (element == null)
      {
        // Otherwise an element is synthesized from the part name and its type component.
        element = new com.drabenix.validation.Element(
          pt.getName(), pt.getTypeComponent()
        );
      }

      try
      {
        // Add the atomic particles.
        rootElement.add(
          context,
          new AtomicParticle(pt.getName(), element)
        );
      }
      catch (ValidationException e)
      {
        // A failed add is treated as an internal error; with assertions off that part is skipped
        // silently.
        assert(false) : "Should never be thrown in this context.";
      }
    }

    // Set it up so the ComplexType can be printed.
    complexType.setIsAnonymous(true);
    // The content model must be set before super.resolve, which reads m_type.
    complexType.setContentModel(new ParticleModel(rootElement));

    // Set the type so that elements have a recognized
    // type.
    m_type = complexType;

    // Resolve the item type for the output result.
    return super.resolve();
  }
}
