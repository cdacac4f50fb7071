package com.drabenix.validation;

import com.drabenix.util.xml.QName;

/**
 * A named attribute group (class id 7); its attribute model holds the attribute uses.
 */
public class AttributeGroup extends SchemaComponent
{
  public AttributeGroup(QName name, AttributeModel attributeModel)
  {
    // A group has no type. Its uses live only in the attribute model.
    super(name, null);
    m_attributeModel = attributeModel;
  }

  public int getClassId()
  {
    // getComponents matches this number against its kind argument.
    return 7;
  }
}
