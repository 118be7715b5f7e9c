package be.gartania.connector.example;

import be.gartania.connector.common.ehealth.EhealthKeyRegistry;
import be.gartania.connector.core.ehealth.services.OptimizedKgssServiceImpl;
import be.gartania.connector.core.ehealth.services.SessionService;
import be.gartania.connector.core.ehealth.services.SessionServiceImpl;
import be.gartania.connector.core.utils.ETKHelper;
import be.gartania.connector.core.utils.EncryptionUtils;
import be.gartania.connector.core.utils.PropertyHandler;
import be.recipe.api.crypto.Message;

import java.util.Arrays;
import java.util.HashSet;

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

        PropertyHandler settings = PropertyHandler.getInstance();
        ETKHelper etkHelper = new ETKHelper(settings, new EncryptionUtils(settings));
        EhealthKeyRegistry registry = new EhealthKeyRegistry();
        registry.refresh(settings);
        Message.Cipher.Key first = registry.create("72070539942");
        Message.Cipher.Key second = registry.create("85010112345");
        System.out.println("Created keys: " + first.id() + " " + second.id());
        System.out.println("Fetched back: " + registry.get(first.id()).id());
        System.out.println("Fetched at once: " + new OptimizedKgssServiceImpl().retrieveMultipleKeysWithoutCache(
                new HashSet<String>(Arrays.asList(first.id().toString(), second.id().toString())),
                etkHelper.getSystemETK().get(0).getEncoded(), etkHelper.getKGSS_ETK().get(0).getEncoded()).keySet());
    }
}
