/*
 * Gets AES keys from KGSS in two ways: one call creates a new key for a set of allowed readers,
 * and the other fetches an existing key by its id. Both calls take this system's own ETK and the
 * KGSS ETK. The clear method drops whatever an implementation kept between fetches.
 */
package be.gartania.connector.core.ehealth.services;

import be.gartania.connector.core.exceptions.IntegrationModuleException;
import be.ehealth.technicalconnector.service.kgss.domain.KeyResult;

import java.util.List;

public interface KgssService {

    /**
     * Readers are the given credential types and, where not null, one prescriber, one executor and
     * one patient by id.
     */
    KeyResult retrieveNewKey(byte[] kgssEtk, List<String> credentialTypes, String prescriberId, String executorId, String patientId, byte[] ownEtk) throws IntegrationModuleException;

    /**
     * The key id comes as the UTF-8 bytes of its Base64 text.
     */
    KeyResult retrieveKeyFromKgss(byte[] keyId, byte[] ownEtk, byte[] kgssEtk) throws IntegrationModuleException;

    void clear();
}
