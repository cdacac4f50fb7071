package com.drabenix.xquery.io.pushdown;

import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.ConstructorInfo;
import com.drabenix.xquery.dynamic.DynamicContext;

/**
 * Simple restriction on a named property.
 *
 * -------------------------------------------------------------- */
public class PropertyRestriction
    extends SimpleRestriction {
    /**
     * Not checked for null; toString does not print it.
     */
    protected final QName m_propertyName; // Property key.

    public static final ClassInfo CLASS = new ClassInfo(PropertyRestriction.class);
    /**
     * Descriptor order follows the constructor, with the property key placed between condition set
     * and data type.
     */
    public static final ConstructorInfo CONSTRUCTOR = new ConstructorInfo(
        CLASS,
        new Class[]{
            DynamicContext.class,
            int.class,
            String.class,
            boolean.class,
            int.class,
            QName.class,
            int.class,
            int.class,
            int.class,
            int.class,
            boolean.class});

    /**
     * Constructor.
     *
     * @param context the dynamic context.
     * @param queriableID the queriable identifer.
     * @param lexical the lexical form of the expression.
     * @param isGeneral the flag for "general" versus "value" comparison.
     * @param globalConditionSet the conjoinable condition set identifier.
     * @param propertyKey the property key.
     * @param dataType the data type identifier for the restriction.
     * @param operatorIdentifier the operator identifier for the restriction.
     * @param inputMode the input mode.
     * @param axis the axis.
     * @param isMarkedForPartialPushdown the flag indicating if this restriction is marked for partial pushdown.
     */
    public PropertyRestriction(
        final DynamicContext context,
        final int queriableID,
        final String lexical,
        final boolean isGeneral,
        final int globalConditionSet,
        final QName propertyKey,
        final int dataType,
        final int operatorIdentifier,
        final int inputMode,
        final int axis,
        final boolean isMarkedForPartialPushdown) {

        // Invoke parent constructor.
        super(
              context,
              queriableID,
              lexical,
              isGeneral,
              globalConditionSet,
              dataType,
              operatorIdentifier,
              inputMode,
              axis,
              isMarkedForPartialPushdown,
              false);

        // Save parameters into instance.
        m_propertyName = propertyKey;
    }

    /*
     * Retrieves the property name.
     */
    public final QName getPropertyName() {
        // Returns the same value as getProperty.
        return m_propertyName;
    }

    /**
     * Retrieves a string representation of the object.
     *
     * @return a string representation of the object.
     */
    @Override
    public String toString() {
        // Create a string buffer.
        StringBuffer string = new StringBuffer();

        // Add information to string buffer.
        string.append("property-restriction of [");
        string.append(m_lexical);
        string.append("] -- fields are (");
        // Prints an empty field list; property restrictions list no fields here.
        string.append("), constant is ");
        // asString comes from SimpleRestriction and supplies the constant text.
        string.append(asString());
        string.append(", data type is ");
        string.append(DataTypes.NAMES[m_dataType]);
        string.append(", operator is ");
        string.append(m_operator.getName());
        string.append('(');
        string.append(m_isGeneral ? "general" : "value");
        string.append(')');

        // Return string.
        return string.toString();
    }

    /*
     * Retrieves the property key.
     */
    public final QName getProperty() {
        // Return the property key.
        return m_propertyName;
    }
}
