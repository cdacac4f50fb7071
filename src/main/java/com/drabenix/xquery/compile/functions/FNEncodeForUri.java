/*
 * Folds fn:encode-for-uri() at compile time when its argument is static. The XSString held by the
 * literal is encoded with Strings.encodeForURI into a new XSString, which is returned as a
 * LiteralExpression. A non-static argument makes simplify return null, which keeps the call. The
 * class offers no translation of its own.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.LiteralExpression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.dynamic.Strings;
import com.drabenix.xquery.functions.Simplifier;

/** fn:encode-for-uri($uri-part as xs:string?) */
public class FNEncodeForUri implements Simplifier {
  public static final QName NAME = new QName(
      Namespaces.FN_URI,
      new CharString("encode-for-uri"));
  
  public static FNEncodeForUri getInstance() {
    return INSTANCE;
  }
  
  private FNEncodeForUri() { }
  
  public Sequence simplify(ArgumentList argumentList) throws TLException {
    assert argumentList.getCount() == 1
        : "FNEncodeForUri::simplify: arguments count != 1.";
    
    Sequence pars = argumentList.argumentAt(0);
    // One item is expected for the argument.
    assert pars.getCount() == 1
        : "FNEncodeForUri::simplify: argument1 count != 1.";
    
    if(pars.isStatic()) {
      XSString result = new XSString();

      // With no items, result stays the new, unfilled XSString and is returned as the literal.
      if(pars.getCount() > 0) {
        StaticContext staticContext = StaticContext.getInstance();
        // A static argument is cast straight to a LiteralExpression holding an XSString; any other
        // value type would fail with a ClassCastException.
        XSString ti = (XSString)((LiteralExpression)pars).getValue();
        // The encoded text is written into result rather than returned.
        Strings.encodeForURI(staticContext, result, ti);
      }
      
      return new LiteralExpression(result);
    }
    
    return null;
  }
  
  private static final FNEncodeForUri INSTANCE = new FNEncodeForUri();
}
