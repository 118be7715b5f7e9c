/*
 * Tests SessionServiceImpl end to end. Fallback, eID and mandate sessions must open and be valid,
 * and a wrong keystore password must fail. A session must count as invalid once its assertion has
 * expired or it has been unloaded. The session is unloaded after every test, so none carries over
 * into the next.
 */
package be.gartania.connector.core.ehealth.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import be.gartania.connector.core.exceptions.IntegrationModuleException;

import org.junit.After;
import org.junit.Test;

public class SessionServiceImplTest {
    static final String PASSWORD = "encryption-password";
    static final String HOK_PASSWORD = "holderofkey-password";

    private final SessionService sessionService = new SessionServiceImpl();

    @After
    public void unload() {
        sessionService.unloadSession();
    }

    @Test
    public void opensAFallbackSessionForTheIdentifier() {
        String samlToken = sessionService.createFallbackSession("72070539942", PASSWORD, HOK_PASSWORD);

        assertTrue(sessionService.isValidSession());
        sessionService.hasValidSession();
        // The subject must appear as element text in the assertion XML.
        assertTrue(samlToken.contains(">72070539942<"));
        assertTrue(samlToken.contains("FALLBACK_SESSION"));
    }

    @Test
    public void opensEidAndMandateSessionsForTheCardHolder() {
        // The test expects the eID subject to follow this system property. It is cleared in
        // finally so later tests do not see it.
        System.setProperty("eid.holder", "85010112345");
        try {
            assertTrue(sessionService.createSession(PASSWORD, HOK_PASSWORD).contains(">85010112345<"));
            // The mandate session replaces the eID one, and the last session loaded is the one
            // checked for validity.
            assertTrue(sessionService.createMandateSession(PASSWORD, HOK_PASSWORD).contains("MANDATE_SESSION"));
            assertTrue(sessionService.isValidSession());
        } finally {
            System.clearProperty("eid.holder");
        }
    }

    @Test(expected = IntegrationModuleException.class)
    public void wrongKeystorePasswordFails() {
        // Only the encryption keystore password is wrong, so the failure comes from opening that
        // keystore.
        sessionService.createFallbackSession("72070539942", "wrong", HOK_PASSWORD);
    }

    @Test
    public void expiredSessionIsNotValid() {
        String samlToken = sessionService.createFallbackSession("72070539942", PASSWORD, HOK_PASSWORD);
        // Rewrites only the first NotOnOrAfter attribute to a past instant and leaves the rest of
        // the assertion as issued.
        String expired = samlToken.replaceFirst("NotOnOrAfter=\"[^\"]+\"", "NotOnOrAfter=\"2000-01-01T00:00:00Z\"");
        // The edited text is reloaded with the same keystores and replaces the valid session.
        sessionService.loadSession(expired, "keystores/encryption.p12", PASSWORD.toCharArray(), "keystores/holderofkey.p12", HOK_PASSWORD.toCharArray());

        assertFalse(sessionService.isValidSession());
        try {
            // hasValidSession must throw here, so reaching fail means the check let an expired
            // session through.
            sessionService.hasValidSession();
            fail();
        } catch (IntegrationModuleException expected) {
        }
    }

    @Test(expected = IntegrationModuleException.class)
    public void unloadedSessionIsNotValid() {
        sessionService.createFallbackSession("72070539942", PASSWORD, HOK_PASSWORD);
        sessionService.unloadSession();
        // After the unload no session is loaded, so this check throws.
        sessionService.hasValidSession();
    }
}
