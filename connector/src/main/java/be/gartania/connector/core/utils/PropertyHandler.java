/*
 * Holds one Properties set and reads values from it. getInstance lazily builds a single shared
 * handler from connector.properties on the class path. The public constructor wraps any other
 * settings, which the tests use to override single keys. I18nHelper also uses load for its labels.
 */
package be.gartania.connector.core.utils;

import be.gartania.connector.core.exceptions.IntegrationModuleException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The connector's settings: those shipped in connector.properties, or any others given.
 */
public class PropertyHandler {
    /**
     * Set on the first getInstance call and guarded by that synchronized method.
     */
    private static PropertyHandler instance;

    private final Properties properties;

    public PropertyHandler(Properties properties) {
        this.properties = properties;
    }

    public static synchronized PropertyHandler getInstance() {
        if (instance == null) {
            instance = new PropertyHandler(load("/connector.properties"));
        }
        return instance;
    }

    public String getProperty(String key) {
        // Gives null for a missing key.
        return properties.getProperty(key);
    }

    /**
     * The default is used only when the key is missing; a value that is not a number throws.
     */
    public int getIntegerProperty(String key, String defaultValue) {
        // Surrounding spaces are trimmed, so " 5 " gives 5 and "abc" throws NumberFormatException.
        return Integer.parseInt(properties.getProperty(key, defaultValue).trim());
    }

    static Properties load(String resource) {
        Properties properties = new Properties();
        // The leading slash makes the resource name absolute from the class-path root.
        try (InputStream in = PropertyHandler.class.getResourceAsStream(resource)) {
            properties.load(in);
        } catch (IOException e) {
            throw new IntegrationModuleException(e);
        }
        return properties;
    }
}
