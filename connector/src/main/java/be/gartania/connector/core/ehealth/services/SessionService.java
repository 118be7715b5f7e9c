/*
 * Declares operations to create, restore, check and discard a session; the create methods return a
 * String, and loadSession takes a SAML token with two keystore paths and passwords.
 */
package be.gartania.connector.core.ehealth.services;

import be.gartania.connector.core.exceptions.IntegrationModuleException;

public interface SessionService {

    String createSession(String password, String hokPassword) throws IntegrationModuleException;

    String createMandateSession(String password, String hokPassword) throws IntegrationModuleException;

    String createFallbackSession(String identifier, String password, String hokPassword) throws IntegrationModuleException;

    void loadSession(String samlToken, String keystorePath, char[] keystorePassword, String hokKeystorePath, char[] hokKeystorePassword) throws IntegrationModuleException;

    /**
     * Returns nothing, so its only declared way to signal a problem is IntegrationModuleException;
     * isValidSession gives a boolean instead.
     */
    void hasValidSession() throws IntegrationModuleException;

    void unloadSession();

    boolean isValidSession() throws IntegrationModuleException;
}
