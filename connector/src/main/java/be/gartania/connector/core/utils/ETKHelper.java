/*
 * Looks up encryption tokens in the ETK depot for KGSS and for this system. The KGSS lookup takes
 * both its type and value straight from settings. The system lookup gets them from
 * EncryptionUtils. Every lookup returns the depot's list as it comes, and the tests take its first
 * token.
 */
package be.gartania.connector.core.utils;

import be.gartania.connector.core.domain.KgssIdentifierType;
import be.ehealth.technicalconnector.service.etkdepot.EtkDepotService;
import be.fgov.ehealth.etee.crypto.encrypt.EncryptionToken;

import java.util.List;

/**
 * Looks encryption tokens (ETKs) up in the ETK depot.
 */
public class ETKHelper {
    private final PropertyHandler propertyHandler;
    private final EncryptionUtils encryptionUtils;
    private final EtkDepotService etkDepotService = new EtkDepotService();

    public ETKHelper(PropertyHandler propertyHandler, EncryptionUtils encryptionUtils) {
        this.propertyHandler = propertyHandler;
        this.encryptionUtils = encryptionUtils;
    }

    public List<EncryptionToken> getKGSS_ETK() {
        // The type is used as the raw setting text and does not pass through KgssIdentifierType.
        return etkDepotService.getETKs(propertyHandler.getProperty("kgss.identifier.type"), propertyHandler.getProperty("kgss.identifier.value"));
    }

    public List<EncryptionToken> getSystemETK() {
        return getEtks(encryptionUtils.getIdentifierType(), encryptionUtils.getIdentifierValue());
    }

    public List<EncryptionToken> getEtks(KgssIdentifierType identifierType, String identifierValue) {
        // The enum constant's name, such as NIHII_PHARMACY, is the type string sent to the depot.
        return etkDepotService.getETKs(identifierType.name(), identifierValue);
    }
}
