/*
 * The connector's one error type, unchecked, carrying a labelled message, a cause, or both.
 * Session, key and decryption failures all leave as this type.
 */
package be.gartania.connector.core.exceptions;

/**
 * Unchecked, so callers may throw it without a throws clause.
 */
public class IntegrationModuleException extends RuntimeException {

    public IntegrationModuleException(String message) {
        super(message);
    }

    public IntegrationModuleException(Throwable cause) {
        super(cause);
    }

    public IntegrationModuleException(String message, Throwable cause) {
        super(message, cause);
    }
}
