package com.drabenix.xquery.streaming.parser.text;

import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.framework.OptionalComponent;
import com.drabenix.xquery.framework.deployment.SingletonDeploymentListener;

/**
 * Registers the plain text model factories named by deployment properties
 * with the prefix "plaintext.model.", followed by the default plain text
 * model factory.
 */
public class PlainText
  implements OptionalComponent
{
  public void initialize(XQueryEngine engine)
  {
    XQueryEngine.
      getDeploymentProperties(new SingletonDeploymentListener()
    {
      // Each deployment property under this prefix names a factory instance to register.
      public String getPrefix()
      {
        return "plaintext.model.";
      }

      @Override
      public void onProperty(String shortName, Object instance)
      {
        // The instance must be a PlainTextModelFactory; any other type fails the cast.
        PlainTextModelFactory.register((PlainTextModelFactory)instance);
      }
    });

    // The default instance of the plain text processor is registered
    // after any others read from the deployment properties.
    PlainTextModelFactory.
      register(DefaultPlainTextModelFactory.getInstance());
  }
}
