/*
 * Gives tests one fallback session for a whole test class. The session opens before the class's
 * first test and is unloaded after its last, so KGSS calls find the session they need.
 */
package be.gartania.connector;

import be.gartania.connector.core.ehealth.services.SessionServiceImpl;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Tests that reach KGSS run in a fallback session opened by SessionServiceImpl.
 */
public abstract class WithSession {

    @BeforeClass
    public static void openSession() {
        // The keystore paths come from connector.properties, and these passwords must open those
        // keystores.
        new SessionServiceImpl().createFallbackSession("72070539942", "encryption-password", "holderofkey-password");
    }

    @AfterClass
    public static void closeSession() {
        new SessionServiceImpl().unloadSession();
    }
}
