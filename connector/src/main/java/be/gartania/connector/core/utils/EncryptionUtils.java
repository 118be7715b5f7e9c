/*
 * Gives the identifier type and value under which this system's own ETK is looked up, both taken
 * from settings.
 */
package be.gartania.connector.core.utils;

import be.gartania.connector.core.domain.KgssIdentifierType;

/**
 * The system's own identity, under which the ETK depot holds its encryption token.
 */
public class EncryptionUtils {
    private final PropertyHandler propertyHandler;

    public EncryptionUtils(PropertyHandler propertyHandler) {
        this.propertyHandler = propertyHandler;
    }

    public KgssIdentifierType getIdentifierType() {
        // valueOf needs the exact constant name, such as NIHII. Any other text throws, and so does
        // a missing setting.
        return KgssIdentifierType.valueOf(propertyHandler.getProperty("encryption.identifier.type"));
    }

    public String getIdentifierValue() {
        // The same user.nihii setting that StandaloneRequestorProvider returns as the requestor
        // id.
        return propertyHandler.getProperty("user.nihii");
    }
}
