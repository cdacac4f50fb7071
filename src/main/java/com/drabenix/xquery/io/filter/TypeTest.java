package com.drabenix.xquery.io.filter;

import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;

/**
 * Filter test that implements a SchemaComponent test.
 */
class TypeTest implements FilterTest
{
    protected SchemaComponent m_match;
    protected FilterTest m_filterTest;

    /**
     * Constructs a <code>TypeTest</code>.
     * @param match SchemaComponent to accept
     */
    public TypeTest(SchemaComponent match)
    {
        assert match != null : "TypeTest(): match is null.";
        m_match = match;
    }

    /**
     * Constructs a <code>TypeTest</code>.
     * @param match SchemaComponent to accept
     * @param filterTest FilterTest to accept
     */
    public TypeTest(SchemaComponent match, FilterTest filterTest)
    {
        assert match != null : "TypeTest(): match is null.";
        m_match = match;
        m_filterTest = filterTest;
    }

    // ---------------------------- begin FilterTest implementation ------------

    /**
     * Implements the accepts() method.<br/>
     * ElementDeclaration: name's elementDecl derives from this
     * SimpleTypeDefinition: name's typeDef derives from this
     * Basictype: name's typeDef extends (restricts) this basic type
     * @param name QName of element or attribute
     * @param typeAnnotation the <code>TypeAnnotation</code> (may be null)
     * @return <code>name</code> match indicated by TypeAnnotation
     */
    public final boolean accepts(QName name, TypeAnnotation typeAnnotation)
    {
        assert name != null : "TypeTest::accepts(): name is null.";
        // A missing annotation is treated as xs:anySimpleType, the default before schema
        // validation.
        SchemaComponent schemaComponent = 
            (typeAnnotation != null) ? typeAnnotation.getSchemaType()
                                     : BasicTypes.XS_ANY_SIMPLE_TYPE;
        assert (schemaComponent != null) : "TypeTest::accepts(): schemaComponent is null.";
        // The optional inner test must also accept, otherwise the type check is skipped.
        if (m_filterTest != null && !m_filterTest.accepts(name, typeAnnotation))
        {
            return false;
        }

        // schemaComponent should never be xdt:untypedAtomic.
        // The default pre-schema-validation annotation should be
        //  XS_ANY_SIMPLE_TYPE.
        return( schemaComponent.isDerivedFrom(
                    ((m_match==BasicTypes.XDT_UNTYPED_ATOMIC) 
                        ? BasicTypes.XS_ANY_SIMPLE_TYPE
                        : m_match)));

    }

    /**
     * Determines if a <code>FilterTest</code> is the same as this one.
     * @param filterTest test to compare to this one
     * @return result of equivalence comparison
     *
     * We don't know what type of filterTest we might encounter.
     *  Just return false if its class is not TypeTest.
     */
    public final boolean equals(FilterTest filterTest)
    {
        assert filterTest != null : "TypeTest::equals(): filterTest is null.";
        boolean equals = false;
        // The class is compared exactly, so a subclass of TypeTest is never equal to a TypeTest.
        if (filterTest.getClass() == TypeTest.class)
        {
            TypeTest typeTest = (TypeTest)filterTest;
            equals = m_match.equals(typeTest.m_match);
            // Inner tests must both be null, or be equal by the inner test's own equals.
            equals = equals &&
                     (m_filterTest != null
                        ? m_filterTest.equals(typeTest.m_filterTest)
                        : (typeTest.m_filterTest == null));
        }
        return equals;
    }
    // ---------------------------- end FilterTest implementation --------------
}
