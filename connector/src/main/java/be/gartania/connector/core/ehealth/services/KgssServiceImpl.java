/*
 * Wraps the technical connector's KGSS client as one instance per class loader. Both calls build a
 * request that carries this system's own ETK. They take the holder-of-key credential, the
 * encryption credential, the SAML assertion and the encryption private keys from the loaded
 * session, and pass the KGSS ETK along. So a session must be loaded before any call that reaches
 * KGSS. Keys come back as AES SecretKeySpecs inside a KeyResult whose id is Base64 text. Only
 * fetched keys go into the cache.
 */
package be.gartania.connector.core.ehealth.services;

import be.gartania.connector.core.exceptions.IntegrationModuleException;
import be.ehealth.technicalconnector.exception.TechnicalConnectorException;
import be.ehealth.technicalconnector.service.kgss.domain.KeyResult;
import be.ehealth.technicalconnector.session.Session;
import be.ehealth.technicalconnector.session.SessionItem;
import be.fgov.ehealth.etee.kgss._1_0.protocol.GetKeyRequestContent;
import be.fgov.ehealth.etee.kgss._1_0.protocol.GetKeyResponseContent;
import be.fgov.ehealth.etee.kgss._1_0.protocol.GetNewKeyRequestContent;
import be.fgov.ehealth.etee.kgss._1_0.protocol.GetNewKeyResponseContent;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates and fetches KGSS keys with the current session's credentials and SAML assertion. Fetched
 * keys are cached by id until clear is called.
 */
public final class KgssServiceImpl implements KgssService {
    private static final Logger LOG = LoggerFactory.getLogger(KgssServiceImpl.class);
    /**
     * Built eagerly when the class initializes, so the constructor and its bootstrap run once.
     */
    private static final KgssServiceImpl INSTANCE = new KgssServiceImpl();

    private final be.ehealth.technicalconnector.service.kgss.impl.KgssServiceImpl kgssService = new be.ehealth.technicalconnector.service.kgss.impl.KgssServiceImpl();
    /**
     * Keyed by the Base64 text of the key id. A ConcurrentHashMap, so fetches on different threads
     * can read and fill it without extra locking.
     */
    private final Map<String, KeyResult> cache = new ConcurrentHashMap<String, KeyResult>();

    private KgssServiceImpl() {
        // The wrapped client is bootstrapped once, before any request goes through it.
        kgssService.bootstrap();
    }

    public static KgssServiceImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public KeyResult retrieveNewKey(byte[] kgssEtk, List<String> credentialTypes, String prescriberId, String executorId, String patientId, byte[] ownEtk) throws IntegrationModuleException {
        GetNewKeyRequestContent request = new GetNewKeyRequestContent();
        request.setETK(ownEtk);
        request.setAllowedReaders(credentialTypes);
        request.setPrescriberId(prescriberId);
        request.setExecutorId(executorId);
        request.setPatientId(patientId);

        // isValidSession tests this item for null when no session is loaded, so the calls below
        // need a session loaded first.
        SessionItem sessionItem = Session.getInstance().getSession();
        GetNewKeyResponseContent response = kgssService.getNewKey(request, sessionItem.getHolderOfKeyCredential(), sessionItem.getEncryptionCredential(), sessionItem.getSAMLToken().getAssertion(), sessionItem.getEncryptionPrivateKeys(), kgssEtk);
        // The raw identifier bytes become Base64 text. That is the same form retrieveKeyFromKgss
        // later receives as UTF-8 bytes and uses as its cache key.
        String keyId = Base64.encodeBase64String(response.getNewKeyIdentifier());
        LOG.debug("KGSS made key {} for {} credential types", keyId, credentialTypes.size());
        // The new key is not put in the cache, so the first fetch of this id still goes to KGSS.
        return new KeyResult(new SecretKeySpec(response.getNewKey(), "AES"), keyId);
    }

    @Override
    public KeyResult retrieveKeyFromKgss(byte[] keyId, byte[] ownEtk, byte[] kgssEtk) throws IntegrationModuleException {
        // The bytes are Base64 text, not the raw id. For example, a 16-byte id arrives as the 24
        // ASCII bytes of its Base64 form and is read back as that 24-character string.
        String id = new String(keyId, StandardCharsets.UTF_8);
        KeyResult cached = cache.get(id);
        // A hit returns the same KeyResult instance without contacting KGSS or touching the
        // session.
        if (cached != null) {
            return cached;
        }
        GetKeyRequestContent request = new GetKeyRequestContent();
        request.setETK(ownEtk);
        // KGSS takes the raw identifier, so the text is decoded back to bytes for the request.
        request.setKeyIdentifier(Base64.decodeBase64(id));

        SessionItem sessionItem = Session.getInstance().getSession();
        try {
            GetKeyResponseContent response = kgssService.getKey(request, sessionItem.getHolderOfKeyCredential(), sessionItem.getEncryptionCredential(), sessionItem.getSAMLToken().getAssertion(), sessionItem.getEncryptionPrivateKeys(), kgssEtk);
            KeyResult result = new KeyResult(new SecretKeySpec(response.getKey(), "AES"), id);
            // If two threads miss on the same id, both fetch it, and the later put replaces the
            // earlier entry.
            cache.put(id, result);
            return result;
        } catch (TechnicalConnectorException e) {
            // Connector failures leave as the unchecked IntegrationModuleException, with the
            // original as its cause.
            throw new IntegrationModuleException(e);
        }
    }

    @Override
    public void clear() {
        // Drops every cached key, so later fetches go back to KGSS.
        cache.clear();
    }
}
