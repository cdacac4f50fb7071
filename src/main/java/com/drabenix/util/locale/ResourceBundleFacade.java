package com.drabenix.util.locale;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The messages of the resource bundle <code>com.drabenix.util.locale.messages</code>, in the
 * default locale.
 */
public final class ResourceBundleFacade
{
    private static final String BUNDLE_NAME = "com.drabenix.util.locale.messages";

    private static final ResourceBundleFacade INSTANCE = new ResourceBundleFacade();

    private ResourceBundleFacade()
    {
    }

    public static ResourceBundleFacade getInstance()
    {
        return INSTANCE;
    }

    /**
     * @return the message of the key, or the key itself when the bundle or the key is missing.
     */
    public String getValue(String key)
    {
        try
        {
            // getBundle throws MissingResourceException when the bundle is absent, and getString
            // throws it when the key is absent; both cases return the key.
            return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
        }
        catch (MissingResourceException e)
        {
            return key;
        }
    }
}
