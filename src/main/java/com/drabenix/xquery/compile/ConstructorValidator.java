/*
 * Statically validates a constructed XML fragment against the in-scope schemas at compile time.
 * The fragment arrives as a flat array of proto nodes in document order, each carrying a depth.
 * validate walks the array once and keeps a stack of ValidationState objects for the open
 * elements: each element member pushes a state, and a drop in depth pops finished states, which
 * complete their content model and annotate their expressions. Text, attribute and namespace
 * members are checked against the state on top of the stack, and xsi attributes are profiled
 * before ordinary ones because xsi:type can replace the element's type. Anything that cannot be
 * decided statically marks a state as content-dynamic, and the result tells the caller which
 * validation mode to use at run time, or NO_VALIDATION.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Stack;
import com.drabenix.util.Strings;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.AttributeModel;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ContentModel;
import com.drabenix.validation.ContentModelState;
import com.drabenix.validation.Element;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.facets.simple.XSDBoolean;
import com.drabenix.validation.model.AnyContentModel;
import com.drabenix.xml.parser.semtex.NullOutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.ItemTypeFactory;
import com.drabenix.xquery.compile.types.SequenceType;

import java.util.Iterator;

public class ConstructorValidator
{
    /**
     * Returned by validate when nothing in the fragment needs run-time validation.
     */
    public static final int NO_VALIDATION = -1;

    /**
     * Checks members[0..size) in order and returns a mode for run time, or NO_VALIDATION. The mode
     * is the processing model left by the last element checked, or 2 when the state left at the
     * bottom of the stack had no declaration. It is returned only if some element's type has basic
     * type 46 or some element needs dynamic verification. Schema errors are reported through the
     * ValidationContext.
     */
    public static int validate(StaticContext staticContext,
                               ProtoNode[] members, int size,
                               int defaultValidation) throws TLException
    {
        assert staticContext != null :
            "ConstructorValidator::validate(): staticContext is null.";
        assert members != null :
            "ConstructorValidator::validate(): nodes is null.";
        // Only modes 0 and 2 are accepted on entry; mode 1 can arise later only as a processing
        // model returned by validateElement.
        assert defaultValidation == 0 ||
               defaultValidation == 2 :
            "ConstructorValidator::validate(): validation mode is either skip "+
            "or unknown.";

        // Built once per call, so namespace mappings made for one member stay available to the
        // members after it.
        ValidationContext validationContext = new ValidationContext
                                              (staticContext,
                                               NullOutputSequence.getInstance(), 
                                               staticContext.getInScopeSchemas());

        // Holds one ValidationState per open element, outermost at the bottom; its size is
        // compared with each member's depth to find which elements have ended.
        Stack validationPath = new Stack();
	// Shared by all elements: validateElement clears it per element and attribute checks set bits
	// in it that completeAttributes later reads, so it only describes the element whose attributes
	// are being processed.
	final BitVector attributeExistence = new BitVector();
        // One annotation buffer reused for every attribute check instead of allocating one per
        // attribute.
        ElementAnnotation elementAnnotation = new ElementAnnotation();
	// Becomes true once any element needs checks that only run time can finish; it never goes back
	// to false.
	boolean isValidationNecessary = false;

        for(int i=0; i<size; i++)
        {
            NodeExpression expression = (NodeExpression)
                                        members[i].getConcreteNode();
            int depth = expression.getDepth();

            // Pops every element that has ended: with three states stacked and the next member at
            // depth 1, two states are popped. Each popped state first has its content model
            // checked for completeness, then annotates its expression.
            while(depth < validationPath.getSize())
            {
                ValidationState state =
                (ValidationState)validationPath.pop();
                state.completeContent(validationContext);
                state.annotate();
            }

            // Brings the context's namespace scope to this member's depth before any prefix is
            // mapped or resolved for it.
            validationContext.scopeNamespaces(depth);

            // Stays null except for element members, so only elements are pushed below.
            ValidationState validationState = null;

            switch(expression.getNodeType())
            {
            // Text is checked against the innermost open element's state, which validateText
            // requires to be non-null.
            case 3:
                validateText(validationContext,
                             (ValidationState)validationPath.peek(),
	   	             (TextNodeExpression)expression);
                break;

            // A fresh state is built for every element, even when validation is skipped, so each
            // element takes a stack slot and depths stay aligned with stack size.
            case 1:
                validationState = new ValidationState(
                                  (ElementExpression)expression);
                // The returned processing model becomes the mode for the next element checked,
                // whether child or sibling; in mode 1 validateElement does nothing and returns the
                // state's initial 2.
                defaultValidation =
                    validateElement(staticContext, validationContext,
                                    (ElementExpression)expression,
                                    validationState,
                                    (ValidationState)validationPath.peek(),
                                    defaultValidation, attributeExistence, elementAnnotation);

                // An element whose type has basic type 46 forces run-time validation; m_component
                // is tested first because getTypeComponent reads it without a null check.
                if(validationState.m_component != null &&
		   validationState.getTypeComponent().getBasicType() ==
		   46)
                {
                    isValidationNecessary = true;
                }

                // When no member follows or the next one is content, this element has no more
                // attribute or namespace members, so its required attributes are checked now; the
                // attribute and namespace cases below close the list the same way.
                if((i+1) == size || members[i+1].isContent())
                {
                    validationState.completeAttributes(validationContext,
	                                               attributeExistence);
                }
                break;

            // These member types are not checked.
            case 4:
            case 7:
            case 8:
                break;

            // Attribute members belong to the element on top of the stack; its attribute model
            // records each one in attributeExistence.
            case 2:
                validateAttribute(validationContext,
                                  (AttributeExpression)expression,
                                  (ValidationState)validationPath.peek(),
                                  attributeExistence, 
                                  elementAnnotation);

                if((i+1) == size || members[i+1].isContent())
                {
                    ((ValidationState)validationPath.peek()).completeAttributes
                                  (validationContext, attributeExistence);
                }
                break;
                                            
            // A namespace member sits one level below its element, so a static mapping is made at
            // depth-1, the element's depth; a namespace value known only at run time makes the
            // element's content dynamic.
            case 13:
                NamespaceExpression namespaceExpression =
                                    (NamespaceExpression)expression;

                if(!namespaceExpression.isDynamic())
                {
                    validationContext.mapNamespace(
                    namespaceExpression.getPrefix(),
                    ((LiteralExpression)namespaceExpression.getValue()).
                    getValue(),
                    namespaceExpression.getDepth()-1);
                }
                else
                {
                    ((ValidationState)validationPath.peek()).
                        m_isContentDynamic = true;
                }
                if((i+1) == size || members[i+1].isContent())
                {
                    ((ValidationState)validationPath.peek()).completeAttributes
		    (validationContext, attributeExistence);
                }
                break;
	    		
            // Any other member type leaves the enclosing element's content undecidable here, so it
            // is marked dynamic; at top level there is no state to mark.
            default:
                if(!validationPath.isEmpty())
                {
                    ((ValidationState)validationPath.peek()).m_isContentDynamic = true;
                }
                break;
            }
		
	     // Evaluated right after the element's own checks, so it reflects flags set while handling
	     // its name, namespaces and attributes.
	     isValidationNecessary = isValidationNecessary ||
		 (validationState != null &&
		  validationState.isDynamicVerificationRequired());

            // Pushed last so that the element's own attribute, namespace and content members,
            // which follow it, see it on top of the stack.
            if(validationState != null)
            {
                validationPath.push(validationState);
            }
        }

        // Closes the elements still open after the last member, innermost first.
        while(!validationPath.isEmpty())
        {
            ValidationState state = (ValidationState)validationPath.pop();
            state.completeContent(validationContext);
            state.annotate();

            // Only the bottom state decides this: if its element had no declaration, the returned
            // mode becomes 2.
            if(validationPath.isEmpty() && state.m_isNotValidated)
            {
                defaultValidation = 2;
            }
        }

        return isValidationNecessary ? defaultValidation : NO_VALIDATION;
    }

    /**
     * For an element with a static name, finds its declaration and fills validationState with the
     * component, content model and attribute model. The declaration comes through the parent's
     * content model when the parent has one, else from the global declarations. It then maps the
     * element's static namespaces, profiles xsi attributes and checks the other attributes.
     * Returns the state's processing model; mode 1 skips all of this.
     */
    private static int validateElement(StaticContext staticContext,
                                       ValidationContext validationContext,
                                       ElementExpression elementExpression,
                                       ValidationState validationState,
                                       ValidationState parentValidationState,
                                       int defaultValidation,
                                       BitVector attributeExistence,
                                       ElementAnnotation elementAnnotation)
                                       throws TLException
    {
        assert validationContext != null :
          "ConstructorValidator::validateAttribute(): " +
          "validationContext is null.";
        assert elementExpression != null :
          "ConstructorValidator::validateElement(): " +
          "elementExpression is null.";
        assert validationState != null :
          "ConstructorValidator::validateElement(): " +
          "validationState is null.";
        assert attributeExistence != null :
          "ConstructorValidator::validateElement(): " +
          "attributeExistence is null.";
        assert elementAnnotation != null :
          "ConstructorValidator::validateElement(): " +
          "elementAnnotation is null.";

         if(defaultValidation != 1)
         {
             ValidationDocument validationDocument =
                                validationContext.getValidationDocument();
             Element element = null;
             Sequence name = elementExpression.getName();

             // A name computed at run time cannot be looked up; the else branch defers it.
             if(name != null && name.isStatic())
             {
                 XSQName qname = (XSQName)((LiteralExpression)name).getValue();
                 QName qualifiedName = validationContext.getNameTable().get
                                       (qname.getNamespaceURI(),
                                        qname.getLocalName());
                 SchemaComponent currentComponent = null;
                 ContentModel contentModel = null;
                 ContentModelState contentModelState = null;

                 // The outermost element has no parent state, so these stay null.
                 if(parentValidationState != null)
                 {
                     currentComponent = parentValidationState.m_component;
                     contentModel = parentValidationState.m_contentModel;
                     contentModelState =
                     parentValidationState.m_contentModelState;
                 }

                 if(currentComponent != null)
                 {
                     if(contentModel != null)
                     {
                         // accept checks the child name against the parent's content model at its
                         // current state; the state's current scope and processing model then give
                         // this child's declaration and mode.
                         contentModel.accept(validationContext,
                                             currentComponent,
                                             contentModelState,
                                             qualifiedName);

                         if(contentModelState != null)
                         {
                             validationState.m_component =
                             contentModelState.getCurrentScope();
                             validationState.m_processingModel =
                             contentModelState.getProcessingModel();
                         }
                         else
                         {
                             // Without a content model state no declaration is known and the mode
                             // falls back to 2.
                             validationState.m_component = null;
                             validationState.m_processingModel = 2;
                         }

                         // When the content model yields no specific declaration, a global
                         // declaration of the same name is tried.
                         if(validationState.m_component == null)
                         {
                            validationState.m_component =
                            validationDocument.getElement(qualifiedName, null);
                         }

                         element = (Element)validationState.m_component;
                     }
                     else
                     {
                         validationState.m_component =
                         validationDocument.getElement(qualifiedName, null);
                         element = (Element)validationState.m_component;
                     }
                 }
                 else
                 {
                     validationState.m_component =
                     validationDocument.getElement(qualifiedName, null);
                     element = (Element)validationState.m_component;
                 }

                 // Only mode 0 reports an unknown element; mode 2 lets it through.
                 if(validationState.m_component == null &&
                    defaultValidation == 0)
                 {
                     validationContext.error(ValidationConstraint.unknownElement
                     (elementExpression.getLexicalValue().toString()));
                 }

                 // With no declaration the element is checked against a permissive anyType
                 // declaration with any content and no attribute model. m_isNotValidated is set,
                 // which can make validate return mode 2.
                 if(element == null)
                 {
                     element = new Element(qualifiedName, BasicTypes.XS_ANY_TYPE);
                     element.setContentModel(AnyContentModel.getInstance(2));
                     element.makePermissive();
                     validationState.m_component = element;
                     validationState.m_processingModel = 2;
                     validationState.m_attributeModel = null;
                     validationState.m_isNotValidated = true;
                 }
                 else
                 {
                     validationState.m_attributeModel =
                     element.getAttributeModel();
                 }

                 validationState.m_element = element;

                 assert validationState.m_component != null :
                 "ConstructorValidator::validateElement(): "+
                 "no component associated.";

                 // A declaration without a content model leaves both content fields null, as a new
                 // state has them.
                 ContentModel elementContentModel = element.getContentModel();

                 if(elementContentModel != null)
                 {
                     validationState.m_contentModel = elementContentModel;
                     validationState.m_contentModelState = elementContentModel.newContext();
                 }

                 // Static namespace declarations are mapped at the element's own depth before
                 // attributes are handled, so prefixes declared here are visible when xsi:type is
                 // resolved.
                 Iterator namespaces = elementExpression.getNamespaces();

                 while(namespaces.hasNext())
                 {
                     NamespaceExpression namespaceExpression =
                     (NamespaceExpression) namespaces.next();

                     if(!namespaceExpression.isDynamic())
                     {
                          validationContext.mapNamespace(
                          namespaceExpression.getPrefix(),
                          ((LiteralExpression)namespaceExpression.getValue()).
                          getValue(), elementExpression.getDepth());
                     }
                     else
                     {
                          validationState.m_isContentDynamic = true;
                     }
                }

                // xsi attributes are profiled first because xsi:type can replace the component and
                // attribute model that ordinary attributes are checked against, and xsi:nil must
                // be known before text is checked.
                Iterator attributes = elementExpression.getAttributes();

                while(attributes.hasNext())
                {
                    profileAttribute(staticContext, validationContext,
                                     validationState,
                                     (AttributeExpression)attributes.next());
                }

                // Bits left from the previous element are cleared before this element's attributes
                // are recorded.
                attributeExistence.clear();
                // With dynamic content, for example a run-time namespace or xsi value, the
                // element's attributes are not checked here.
                if(!validationState.m_isContentDynamic)
                {
                    Iterator attributeList = elementExpression.getAttributes();

                     while(attributeList.hasNext())
                     {
                         // Each attribute starts from a clean annotation.
                         elementAnnotation.reset();
                         validateAttribute(validationContext,
                                           (AttributeExpression)attributeList.next(),
                                           validationState,
                                           attributeExistence,
                                           elementAnnotation);
                     }
                }
            }
            else
            {
                /* Error checking of xs:Qname arguments should be delayed
                   till runtime. */
                if(parentValidationState != null)
                {
                    // Neither the parent's content model nor this element's declaration can be
                    // checked, so both contents become dynamic.
                    parentValidationState.m_isContentDynamic = true;
                }
                validationState.m_isContentDynamic = true;
            }
        }

        return validationState.m_processingModel;
    }

    /**
     * Checks static text against the innermost element, while text computed at run time is not
     * checked. A nilled element may hold only whitespace. With no component or processing model 1,
     * the text is deferred to run time. A component without option 512 rejects non-whitespace
     * text. Otherwise the text is validated as the component's simple value and annotated with its
     * type.
     */
    private static void validateText(ValidationContext validationContext,
                                     ValidationState validationState,
                                     TextNodeExpression textExpression)
                                     throws TLException
    {
        assert validationContext != null :
          "ConstructorValidator::validateText(): " +
          "validationContext is null.";
        assert validationState != null :
          "ConstructorValidator::validateText(): " +
          "validationState is null.";
        assert textExpression != null :
          "ConstructorValidator::validateText(): " +
          "elementExpression is null.";

        if(!textExpression.isDynamic())
        {
            if(validationState.m_isXSINilTrue)
            {
                if(!textExpression.isAllWhiteSpace())
                {
                    validationContext.error(ValidationConstraint.nonEmptyNilledElement
                                           (validationState.toString()));
                }
            }
            else if(validationState.m_component == null ||
               validationState.m_processingModel == 1)
            {
                validationState.m_isContentDynamic = true;
            }
            else if(!validationState.m_component.testOption(512))
            {
                if(!textExpression.isAllWhiteSpace())
                {
                    validationContext.error(ValidationConstraint.textNotValid
                                           (validationState.m_component.toString(),
                                            textExpression.getLexicalValue().toString()));
                }
            }
            else
            {
                // A fresh annotation is passed, separate from the buffer validate shares across
                // attributes.
                TypedValue value = ((LiteralExpression)textExpression.getValue()).getValue();

                validationState.m_component.validateSemantics
                                           (validationContext, value, 
                                            new ElementAnnotation());
                // getTypeComponent gives the xsi:type type when one was applied, else the
                // declaration's base.
                textExpression.annotate(validationState.getTypeComponent());
            }
        }
    }

    /**
     * Checks one non-xsi attribute against the state's attribute model, recording it in
     * attributeExistence and annotating the expression with its schema type. With a static name
     * and value the value itself is validated. With only a static name, presence is recorded, and
     * the value expression must be statically a single item of the attribute's type, or the
     * element's content becomes dynamic. A run-time name is not checked.
     */
    private static void validateAttribute(ValidationContext validationContext,
                                          AttributeExpression attributeExpression,
                                          ValidationState validationState,
                                          BitVector attributeExistence,
                                          TypeAnnotation typeAnnotation)
                                          throws TLException
    {
         assert validationContext != null :
           "ConstructorValidator::validateAttribute(): " +
           "validationContext is null.";
         assert validationState != null :
           "ConstructorValidator::validateAttribute(): " +
           "validationState is null.";
         assert attributeExpression != null :
           "ConstructorValidator::validateAttribute(): " +
           "attributeExpression is null.";
         assert attributeExistence != null :
           "ConstructorValidator::validateAttribute(): " +
           "attributeExistence is null.";
         assert typeAnnotation != null :
           "ConstructorValidator::validateAttribute(): " +
           "typeAnnotation is null.";

         Sequence name = attributeExpression.getName();
         Sequence value = attributeExpression.getValue();
         // A null name or value counts as dynamic, so the first branch's casts to
         // LiteralExpression run only when both are static.
         boolean isDynamic = name == null || !name.isStatic() ||
                             value == null || !value.isStatic();

         // xsi attributes are handled by profileAttribute instead.
         if(!attributeExpression.isXSIAttribute())
         {
             // Reset per attribute because callers pass a shared buffer.
             typeAnnotation.reset();

             if(!isDynamic)
             {
                 QNameTable qnameTable =
                 validationContext.getNameTable();

                 XSQName qname = (XSQName) ((LiteralExpression)name).getValue();
                 QName qualifiedName = qnameTable.
                    get(qname.getNamespaceURI(), qname.getLocalName());
                 TypedValue attributeValue =
                      ((LiteralExpression)value).getValue();

                 if(validationState.m_attributeModel != null)
                 {
                     validationState.m_attributeModel.validate
                                     (validationContext,
                                      validationContext.getValidationDocument(),
                                      qualifiedName, attributeValue,
                                      attributeExistence, typeAnnotation);
                     attributeExpression.annotate(typeAnnotation.getSchemaType());
                 }
                 else if(validationState.m_processingModel == 0)
                 {
                     validationContext.error(ValidationConstraint.unknownAttribute
                         (qualifiedName.toString(), validationState.toString()));
                 }
             }
             else if(name != null && name.isStatic())
             {
                 QNameTable qnameTable = validationContext.getNameTable();
                 XSQName qname = (XSQName)((LiteralExpression)name).getValue();
                 QName qualifiedName = qnameTable.get
                     (qname.getNamespaceURI(), qname.getLocalName());

                 if(validationState.m_attributeModel != null)
                 {
                     validationState.m_attributeModel.validateNoValue
                                     (validationContext,
                                      validationContext.getValidationDocument(),
                                      qualifiedName, attributeExistence,
                                      typeAnnotation);
                     assert value != null;

                     // Example: if the attribute's type is xs:integer and the value expression is
                     // statically one xs:integer, it is annotated now; if it may give several
                     // items or a non-matching type, the check is left to run time.
                     ItemType itemType = ItemTypeFactory.getItemType
                                         (typeAnnotation.getSchemaType());
                     SequenceType underlyingType = value.getSequenceType();

                     if(underlyingType.matchesItemType(itemType, true) &&
                        !underlyingType.mayBeMultiple())
                     { 
                         attributeExpression.annotate(typeAnnotation.getSchemaType());
                     }
                     else
                     {
                         validationState.m_isContentDynamic = true;
                     }
                 }
                 else if(validationState.m_processingModel == 0)
                 {
                     validationContext.error(ValidationConstraint.unknownAttribute
                                            (qualifiedName.toString(),
                                             validationState.toString()));
                 }
             }
         }
    }

    /**
     * Handles xsi:nil, xsi:type and the schema location attributes before an element's other
     * attributes; any other xsi name is reported unknown, and non-xsi attributes are ignored. A
     * value known only at run time marks the element's content dynamic.
     */
    private static void profileAttribute(StaticContext staticContext,
                                         ValidationContext validationContext,
                                         ValidationState validationState,
                                         AttributeExpression attributeExpression)
                                         throws TLException
    {
         assert staticContext != null :
           "ConstructorValidator::validateAttribute(): " +
           "staticContext is null.";
         assert validationContext != null :
           "ConstructorValidator::validateAttribute(): " +
           "validationContext is null.";
         assert validationState != null :
           "ConstructorValidator::validateAttribute(): " +
           "validationState is null.";
         assert attributeExpression != null :
           "ConstructorValidator::validateAttribute(): " +
           "attributeExpression is null.";

         Sequence name = attributeExpression.getName();
         Sequence value = attributeExpression.getValue();
         // value.isStatic() runs for every attribute, so each attribute passed here must have a
         // value expression.
         boolean isValueStatic = value.isStatic();

         if(attributeExpression.isXSIAttribute())
         {
             // The cast below relies on an xsi attribute's name being static.
             assert name.isStatic() :
               "ConstructorValidator::profileAttribute(): name is not static.";
             QNameTable qnameTable = validationContext.getNameTable();
             XSQName qname = (XSQName) ((LiteralExpression)name).getValue();
             QName qualifiedName = qnameTable.get
                     (qname.getNamespaceURI(), qname.getLocalName());
             CharArrayReference localName = qualifiedName.getLocalName();

             if(localName.equals("nil"))
             {
	         if(isValueStatic)
		 {
                     TypedValue literal = ((LiteralExpression)value).getValue();
		     // A value that is not a valid xs:boolean gives null and a type error; otherwise the
		     // nil flag is set even when the declaration is not nillable, which is reported
		     // separately.
		     Boolean nilValue = XSDBoolean.parse(literal, false);

		     if(nilValue == null)
		     {
                         validationContext.error(ValidationConstraint.simpleTypeValidation
                                                (validationState.toString(),
                                                 literal.toString(),
                                                 BasicTypes.XS_BOOLEAN.toString()));
		     }
		     else
		     {
		         validationState.m_isXSINilTrue = nilValue.booleanValue();

		         // m_element was set by validateElement before attributes are profiled.
		         if(!validationState.m_element.isNillable())
		         {
                              validationContext.error(ValidationConstraint.notNillable
                                                     (literal.toString(),
                                                      validationState.toString()));
                         }
                     }
                 }
                 else
                 {
                     validationState.m_isContentDynamic = true;
                 }
             }
             else if(localName.equals("type"))
             {
                     if(isValueStatic)
                     {
                         TypedValue literal = ((LiteralExpression)value).getValue();
                         // The value is resolved as a QName against prefixes in scope at the
                         // attribute's depth minus one, the element's depth, then looked up as a
                         // schema type; an unresolvable or unknown name is reported as an unknown
                         // type.
                         QName schemaName = resolve(staticContext,
                            validationContext, literal, attributeExpression.getDepth()-1);
                         SchemaComponent component = schemaName != null ?
                             validationContext.getValidationDocument().getType(schemaName) : null;

                         if(component == null)
                         {
                             validationContext.error(ValidationConstraint.unknownType
                             (validationState.toString(), literal.toString()));
                         }
                         else
                         {
                             // The named type replaces the element's component, content model and
                             // attribute model; this is why xsi attributes are profiled before the
                             // other attributes. getTypeComponent and annotate then use it directly.
                             validationState.m_component = component;
                             validationState.m_isXSITypeApplied = true;
                             validationState.m_contentModel =
                             component.getContentModel();

                             if(validationState.m_contentModel == null)
                             {
                                 validationState.m_contentModelState = null;
                             }
                             else
                             {
                                validationState.m_contentModelState =
                                    validationState.m_contentModel.newContext();
                             }

                             validationState.m_attributeModel =
                             component.getAttributeModel();

                             // Substitution checks apply only when xsi:type names a type other
                             // than the declared one: blocked derivation steps and a type not
                             // derived from the declared type are both errors.
                             if(validationState.m_element != null &&
                               component != validationState.m_element.getBase())
                             {
                                  checkBlockedSubstitution(validationContext,
                                                           validationState.m_element,
                                                           component);

                                 if(!component.isDerivedFrom(
                                   validationState.m_element.getBase()))
                                 {
                                     validationContext.error(
                                     ValidationConstraint.illegalDerivation
                                     (validationState.toString(),
                                      component.toString()));
                                 }
                             }
                         }
                     }
                     else
                     {
                         validationState.m_isContentDynamic = true;
                     }
             }
             else if(!localName.equals("noNamespaceSchemaLocation") &&
                     !localName.equals("schemaLocation"))
             {
                 validationContext.error(ValidationConstraint.unknownAttribute
                                       (qualifiedName.toString(), 
                                        validationState.toString()));
             }
         }
    }

    /**
     * Parses a possibly prefixed name and returns its QName from the name table. A prefix is
     * looked up among the prefixes in scope at depth, then in the static context. Returns null for
     * null, blank or malformed input or an unbound prefix, the last also raising a warning. An
     * unprefixed name takes the binding for a null prefix at depth.
     */
    private static QName resolve(StaticContext staticContext,
                                 ValidationContext validationContext,
                                 CharArrayReference qnameCandidate, int depth)
                                 throws TLException
    {
        assert staticContext != null :
          "ConstructorValidator::resolve(): " +
          "staticContext is null.";
        assert validationContext != null :
          "ConstructorValidator::resolve(): " +
          "validationContext is null.";

        if(qnameCandidate != null)
        {
            // The caller's reference is kept apart and the parameter reused for the trimmed copy;
            // clearing it before trim means the finally block releases only references obtained
            // here, even if trim throws.
            CharArrayReference originalCandidate = qnameCandidate;
            CharArrayReference prefix = null;
            CharArrayReference localName = null;
            CharArrayReference prefixedCandidate = null;
            qnameCandidate = null;
            try
            {
                qnameCandidate = Strings.trim(originalCandidate);

                int length = qnameCandidate.length();

                if(length == 0)
                {
                    return null;
                }

                // A colon at index 0 is not taken as a prefix separator; such input goes to the
                // unprefixed check.
                int colonIndex = qnameCandidate.indexOf(':');
                boolean isValid;

                if(colonIndex > 0)
                {
                    int i;
                    // Checks the prefix inside the empty-bodied loop's update: the first character
                    // must be a name start and each later one up to the colon a name character.
                    // For "xs:int", colonIndex is 2, so 'x' and 's' are tested.
                    for(isValid = CharacterClasses.isLegalNameStart(qnameCandidate.charAt(0)), 
                                                                    i = 1; 
                                                 isValid && i < colonIndex; 
                                           isValid = CharacterClasses.isNameCharacter(qnameCandidate.charAt(i)), 
                                                                                      i++);

                    // The local part must be non-empty and start with a name start character; for
                    // "xs:int" that tests 'i' at index 3, and the loop below tests 'n' and 't'.
                    isValid = isValid && colonIndex+1 < length &&
                              CharacterClasses.isLegalNameStart
                              (qnameCandidate.charAt(colonIndex+1));

                    for(i=colonIndex+2; isValid && i<length; i++)
                    {
                        isValid = CharacterClasses.isNameCharacter
                                                  (qnameCandidate.charAt(i));
                    }

                    if(isValid)
                    {
                        prefixedCandidate = qnameCandidate.getSubSequence(0, colonIndex);
                        // In-scope prefixes at depth are tried before the static context's
                        // declarations.
                        prefix = validationContext.getInScopePrefixes().get(validationContext,
                                                                            prefixedCandidate, 
                                                                            depth);

                        if(prefix == null)
                        {
                            prefix = staticContext.resolve(prefixedCandidate);
                        }

                        if(prefix == null)
                        {
                            validationContext.warning(ValidationConstraint.invalidQnamePrefix
                                                     (prefixedCandidate.toString(),
                                                      originalCandidate.toString()));
                            isValid = false;
                        }
                        else
                        {
                            localName = qnameCandidate.getSubSequence
                                   (colonIndex+1, length);
                        }
                    }
                }
                else
                {
                    int i;
                    // Same empty-bodied loop, applied to the whole string.
                    for(isValid = CharacterClasses.isLegalNameStart(qnameCandidate.charAt(0)),
                                                                    i = 1; 
                                                           isValid && i < length; 
                                                isValid = CharacterClasses.isNameCharacter(qnameCandidate.charAt(i)), 
                                                                                           i++);

                    if(isValid)
                    {
                        prefix = validationContext.getInScopePrefixes().get
                                                 (validationContext, null, depth);
                        localName = qnameCandidate.copy(false);
                    }
                }

                if(!isValid)
                {
                    return null;
                }
                else
                {
                    return validationContext.getNameTable().get
                                            (prefix, localName);
                }
            }
            finally
            {
                // Only the trimmed string and the two substrings are released; prefix comes from
                // lookups and is not released here.
                if(qnameCandidate != null)
                {
                    qnameCandidate.release();
                    qnameCandidate = null;
                }

                if(prefixedCandidate != null)
                {
                    prefixedCandidate.release();
                    prefixedCandidate = null;
                }

                if(localName != null)
                {
                    localName.release();
                    localName = null;
                }
            }
        }

        return null;
    }

    /**
     * Walks from derived up its base chain until it reaches the base of base's type, noting any
     * restriction or extension step. Substitution is blocked when a type above a restriction step
     * blocks restriction, or when base blocks a kind of derivation found on the way. Either case
     * is reported as extensionBlocked.
     */
    private static void checkBlockedSubstitution(ValidationContext validationContext,
                                                 SchemaComponent base,
                                                 SchemaComponent derived)
                                                 throws TLException
    {
         assert validationContext != null :
           "ConstructorValidator::checkBlockedSubstitution(): " +
           "validationContext is null.";
         assert base != null :
           "ConstructorValidator::checkBlockedSubstitution(): " +
           "base is null.";
         assert derived != null :
           "ConstructorValidator::checkBlockedSubstitution(): " +
           "derived is null.";

         // bound is the base of base's declared type, so the declared type itself is still
         // visited. With declared type T and derived D extending T, the walk visits D and T (T's
         // own derivation flags count too) and stops at T's base.
         SchemaComponent bound = base.getBase();

         if(bound != null)
         {
             bound = bound.getBase();
         }

         boolean isExtension = false;
         boolean isRestriction = false;
         boolean isSubstitutionBlocked = false;
         SchemaComponent component = derived;

         while(component != null && component != bound)
         {
             // The restriction-blocked test runs before isRestriction is set, so the type where
             // the first restriction is found is not itself tested.
             if(isRestriction && component.isRestrictionBlocked())
             {
                  isSubstitutionBlocked = true;
                  break;
             }
             else if(!isRestriction && component.isDerivedByRestriction())
             {
                  isRestriction = true;
             }

             if(!isExtension && component.isDerivedByExtension())
             {
	          isExtension = true;
             }

             component = component.getBase();
          }

          if(!isSubstitutionBlocked && 
             ((isRestriction && base.isRestrictionBlocked()) || 
              (isExtension && base.isExtensionBlocked())))
          {
	      isSubstitutionBlocked = true;
          } 

          if(isSubstitutionBlocked)
          {
              validationContext.error(ValidationConstraint.extensionBlocked
                                     (base.toString(), derived.toString()));
          }
     }
    /**
     * Per-element data kept on the stack while the element's members are processed. It holds the
     * matched declaration, the component checked against, the content and attribute models with
     * their progress, and flags for what must wait until run time.
     */
    private static final class ValidationState
    {
        private final ElementExpression m_elementExpression;
        /**
         * Declaration found for the element, or the permissive anyType declaration built in
         * validateElement; null until a static name is looked up.
         */
        private Element m_element;
        /**
         * The element declaration, or the type named by xsi:type once applied.
         */
        private SchemaComponent m_component;
        private ContentModel m_contentModel;
        /**
         * Progress through m_contentModel; rebuilt whenever the content model changes.
         */
        private ContentModelState m_contentModelState;
        /**
         * Starts at 2; set from the parent's content model state during lookup and returned to
         * validate as the next mode.
         */
        private int m_processingModel;
        private AttributeModel m_attributeModel;
        /**
         * Set when some content, namespace or attribute of the element can only be checked at run
         * time.
         */
        private boolean m_isContentDynamic;
        private boolean m_isXSINilTrue;
        private boolean m_isXSITypeApplied;
        /**
         * Set when no declaration was found and the permissive declaration is used.
         */
        private boolean m_isNotValidated;

        private ValidationState(ElementExpression elementExpression)
        {
            assert elementExpression != null :
              "ConstructorValidator(): elementExpression is null.";

            m_elementExpression = elementExpression;
            m_processingModel = 2;
        }

        public final String toString()
        {
            return m_elementExpression.getLexicalValue().toString();
        }

        /**
         * Called when the element is popped. With xsi:type, a new Element pairs the declaration's
         * name with the replacement type; otherwise the component itself is the annotation.
         */
        public final void annotate()
        {
            if(m_component != null)
            {
                if(m_isXSITypeApplied)
                {
                    m_elementExpression.annotate
                         (new Element(m_element != null ? m_element.getName(): null,
                          m_component));
                }
                else
                {
                    m_elementExpression.annotate(m_component);
                }
            }
        }

	/**
	 * Also true when the declaration lists any constraints; m_element is non-null whenever
	 * m_component is, since validateElement sets both.
	 */
	public final boolean isDynamicVerificationRequired()
        {
	    if(m_component != null)
	    {
	        Iterator constraints = m_element.getConstraints();

	        return m_isContentDynamic ||
		       (constraints != null && constraints.hasNext());
	    }

	    return m_isContentDynamic;
	}

	/**
	 * Requires m_component non-null; without xsi:type, m_component is the declaration and its base
	 * is used as the type.
	 */
	public final SchemaComponent getTypeComponent()
        {
	    return m_isXSITypeApplied ?
		   m_component : m_component.getBase();
	}

        /**
         * Lets the attribute model check the existence bits gathered for this element; with no
         * attribute model, as for undeclared elements, nothing is checked.
         */
        public final void completeAttributes(ValidationContext validationContext,
                                             BitVector bitVector)
                                             throws TLException
        {
            assert validationContext != null :
              "ConstructorValidator::complete(): " +
              "validationContext is null.";
            assert bitVector != null :
              "ConstructorValidator::complete(): " +
              "attributeExistence is null.";
              
            if(m_attributeModel != null)
            {
                m_attributeModel.checkIsComplete(validationContext, bitVector);
            }
        }

        /**
         * Hands the final content model state to the content model so it can check that the
         * content is complete.
         */
        public final void completeContent(ValidationContext validationContext)
                                          throws TLException
        {
            assert validationContext != null :
              "ConstructorValidator::complete(): " +
              "validationContext is null.";
            if(m_contentModel != null)
            {
                m_contentModel.complete(validationContext, m_component,
                                        m_contentModelState);
            }
        }
    }
}
