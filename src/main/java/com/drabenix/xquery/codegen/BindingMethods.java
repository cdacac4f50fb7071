/*
 * Keeps one registry, shared by the whole class, that maps names to binding methods. A static
 * initializer loads the built-in bindings by class name through their static getInstance method.
 * It then asks the engine for deployment properties under the "module-binding." prefix and
 * registers the binding objects passed to its listener. Registration and lookup are synchronized
 * on the class, and a later registration under a name replaces the earlier one.
 */
package com.drabenix.xquery.codegen;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.framework.deployment.SingletonDeploymentListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public final class BindingMethods {
  private final static Map<CharSequence, BindingMethod> LOOKUP = new HashMap<CharSequence, BindingMethod>();

  private final static String GET_INSTANCE = "getInstance";

  static {
    // Built-ins are registered before deployment properties are requested, so a deployed binding
    // reporting the same name replaces the built-in entry.
    register("com.drabenix.xquery.java.binding.DefaultBinding");
    register("com.drabenix.xquery.java.binding.DOMBinding");
    register("com.drabenix.xquery.java.binding.IterableBinding");
    register("com.drabenix.xquery.java.binding.ObjectBinding");
    register("com.drabenix.xquery.java.binding.OutputSequenceBinding");
    register("com.drabenix.xquery.java.binding.PrimitiveBinding");

    XQueryEngine.getDeploymentProperties(new SingletonDeploymentListener() {
      public String getPrefix() {
        return "module-binding.";
      }

      @Override
      protected void onProperty(final String key, final Object binding) {
        // The property value must already be a BindingMethod object; any other type makes this
        // cast throw ClassCastException.
        BindingMethods.register((BindingMethod) binding);
      }
    });
  }

  public static synchronized void register(final String className) {
    try {
      final Class<?> clazz = Class.forName(className);
      final Method getInstance = clazz.getMethod(GET_INSTANCE);

      // getInstance is static, so invoke ignores the class object passed as its target; a result
      // that does not implement BindingMethod throws ClassCastException, which the catches below
      // do not handle.
      register((BindingMethod) getInstance.invoke(clazz));
    } catch (final ClassNotFoundException cnfe) {
      return;
    } catch (final NoSuchMethodException nsme) {
      return;
    } catch (final IllegalAccessException iae) {
      return;
    } catch (final InvocationTargetException ite) {
      return;
    }
  }

  public static synchronized void register(final BindingMethod bindingMethod) {
    LOOKUP.put(bindingMethod.getName(), bindingMethod);
  }

  public static synchronized BindingMethod fetch(CharArrayReference name) {
    assert name != null : "BindingMethods::parse(): method is null.";

    // Returns null when no binding is registered under the name.
    return LOOKUP.get(name);
  }
}
