package be.gartania.connector.example;

import be.gartania.connector.core.ehealth.services.SessionService;
import be.gartania.connector.core.ehealth.services.SessionServiceImpl;

/**
 * Calls the library as a prescriber's or a pharmacy's software would.
 */
public final class Example {

    private Example() {
    }

    public static void main(String[] args) {
        SessionService sessionService = new SessionServiceImpl();
        sessionService.createFallbackSession("72070539942", "encryption-password", "holderofkey-password");
        System.out.println("Session valid: " + sessionService.isValidSession());
    }
}
