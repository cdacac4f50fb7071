/*
 * Declares the calls a query makes on a web service, plus a reflective descriptor for each one.
 * begin returns a WebServiceRequest, and that request is what bind, execute and end take as their
 * first argument. bind attaches a named value either as an InputSequence or as a TypedValue, and
 * execute writes into a ResultSequence. The static MethodInfo constants repeat each method's name,
 * parameter types and return type against the shared CLASS descriptor.
 */
package com.drabenix.xquery.webservices.transport;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.webservices.ResultSequence;
import com.drabenix.xquery.webservices.monitor.Monitor;

import java.util.Collection;

public interface WebService
{
  public static final ClassInfo CLASS =
    new ClassInfo(WebService.class);
    
  /**
   * Collection.class stands for Collection<Monitor> because generics are erased, so these classes
   * must match begin's erased parameter list exactly.
   */
  public static final MethodInfo BEGIN =
    new MethodInfo(CLASS,
                   "begin",
                   new Class[] { QueryRuntime.class,
                                 WebServiceRequest.class,
                                 Collection.class },
                   WebServiceRequest.class);

  /**
   * Both bind overloads share the name, so only the third parameter type, InputSequence here and
   * TypedValue in BIND_VALUE, tells the two descriptors apart.
   */
  public static final MethodInfo BIND_SEQUENCE =
    new MethodInfo(CLASS,
                   "bind",
                   new Class[] { WebServiceRequest.class,
                                 QName.class,
                                 InputSequence.class },
                   void.class);
  public static final MethodInfo BIND_VALUE =
    new MethodInfo(CLASS,
                   "bind",
                   new Class[] { WebServiceRequest.class,
                                 QName.class,
                                 TypedValue.class },
                   void.class);

  public static final MethodInfo EXECUTE =
    new MethodInfo(CLASS,
                   "execute",
                   new Class[] { WebServiceRequest.class,
                                 ResultSequence.class },
                   void.class);

  /**
   * The single parameter type is passed as a Class, not a Class array.
   */
  public static final MethodInfo END =
    new MethodInfo(CLASS,
                   "end",
                   WebServiceRequest.class,
                   void.class);
                   
  /**
   * With no parameter types given, only the name and the void return describe the method.
   */
  public static final MethodInfo ON_ENTER_QUERY =
    new MethodInfo(CLASS,
                   "onEnterQuery",
                   void.class);
                   
  public static final MethodInfo ON_EXIT_QUERY =
    new MethodInfo(CLASS,
                   "onExitQuery",
                   void.class);
                   
  public WebServiceRequest begin(QueryRuntime queryRuntime,
                                 WebServiceRequest inheritedRequest,
                                 Collection<Monitor> monitors)
    throws TLException;
    
  public void bind(WebServiceRequest request, QName name, InputSequence value)
    throws TLException;

  public void bind(WebServiceRequest request, QName name, TypedValue value)
    throws TLException;

  public void execute(WebServiceRequest request, ResultSequence result)
    throws TLException;

  public void end(WebServiceRequest request);
  
  
  public void onEnterQuery();
  
  public void onExitQuery();
}
