/*
 * Holds the user-facing error labels, loaded once when the class initializes.
 */
package be.gartania.connector.core.utils;

import java.util.Properties;

/**
 * Labels of the messages the connector gives, from labels.properties.
 */
public final class I18nHelper {
    private static final Properties LABELS = PropertyHandler.load("/labels.properties");

    private I18nHelper() {
    }

    public static String getLabel(String key) {
        // A missing key gives null, not the key text.
        return LABELS.getProperty(key);
    }
}
