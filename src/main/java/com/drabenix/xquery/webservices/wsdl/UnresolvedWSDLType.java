/*
 * Resolves a WSDL type name through UnresolvedType and then adjusts the result: xs:anyType is
 * replaced by the generic item type, and results with a matching schema component become the
 * content of a new Element.
 */
package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.Element;
import com.drabenix.xquery.compile.types.Item;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.ResolvableItemType;
import com.drabenix.xquery.compile.types.UnresolvedType;

public class UnresolvedWSDLType
  extends UnresolvedType
{
  public UnresolvedWSDLType(QueryRuntime queryRuntime, QName name)
  {
    super(queryRuntime, name);
  }

  /**
   * @see com.drabenix.xquery.compile.types.UnresolvedType#resolve()
   */
  public ItemType resolve() throws TLException
  {
    ResolvableItemType rit = super.resolve();

    // Compared by identity, so only the shared XS_ANY_TYPE constant takes this branch.
    if (rit == BaseAtomicType.XS_ANY_TYPE)
    {
      rit = Item.ITEM;
    }
    else
    {
      // Every other result is cast to ItemType; when the type component is null, nothing is
      // wrapped.
      SchemaComponent sc = ((ItemType)rit).getTypeComponent();

      // Components with class id 3 are wrapped in an unnamed element.
      if ((sc != null) && (sc.getClassId() == 3))
      {
        rit = new Element(null, (ItemType)rit, true);
      }
    }

    return (ItemType)rit;
  }
}
