// Stand-in for the KGSS web service (outside code): it makes AES keys with random ids, keeps them in
// memory for the life of this process with the readers each one was made for, and gives them back
// by id. It checks no credential or assertion.
package be.ehealth.technicalconnector.service.kgss.impl;

import be.ehealth.technicalconnector.exception.TechnicalConnectorException;
import be.ehealth.technicalconnector.service.sts.security.impl.KeyPairCredential;
import be.fgov.ehealth.etee.kgss._1_0.protocol.GetKeyRequestContent;
import be.fgov.ehealth.etee.kgss._1_0.protocol.GetKeyResponseContent;
import be.fgov.ehealth.etee.kgss._1_0.protocol.GetNewKeyRequestContent;
import be.fgov.ehealth.etee.kgss._1_0.protocol.GetNewKeyResponseContent;

import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

public class KgssServiceImpl {
    // AES-128 keys and ids of the same length.
    private static final int KEY_BYTES = 16;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, byte[]> KEYS = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> READERS = new ConcurrentHashMap<>();

    /**
     * Nothing to prepare: the keys live in this process.
     */
    public void bootstrap() {
    }

    public GetNewKeyResponseContent getNewKey(GetNewKeyRequestContent request, KeyPairCredential holderOfKeyCredential, KeyPairCredential encryptionCredential, Element assertion, Map<String, PrivateKey> encryptionPrivateKeys, byte[] kgssEtk) {
        byte[] id = random();
        byte[] key = random();
        // The credential types first, then each reader given by id.
        List<String> readers = new ArrayList<>(request.getAllowedReaders());
        for (String reader : Arrays.asList(request.getPrescriberId(), request.getExecutorId(), request.getPatientId())) {
            if (reader != null) {
                readers.add(reader);
            }
        }
        READERS.put(name(id), readers);
        KEYS.put(name(id), key);
        return new GetNewKeyResponseContent(id, key.clone());
    }

    /**
     * In this stub getKey returns any stored key without consulting READERS, unlike the KGSS
     * service, which gives a key only to a caller among that key's allowed readers. The request's
     * ETK, the credentials and the assertion are never used.
     */
    public GetKeyResponseContent getKey(GetKeyRequestContent request, KeyPairCredential holderOfKeyCredential, KeyPairCredential encryptionCredential, Element assertion, Map<String, PrivateKey> encryptionPrivateKeys, byte[] kgssEtk) throws TechnicalConnectorException {
        byte[] key = KEYS.get(name(request.getKeyIdentifier()));
        if (key == null) {
            throw new TechnicalConnectorException("KGSS holds no key with id " + name(request.getKeyIdentifier()));
        }
        return new GetKeyResponseContent(key.clone());
    }

    /**
     * The readers that the key with this raw id was made for, in the order asked; null for an
     * unknown id.
     */
    public List<String> getAllowedReaders(byte[] keyIdentifier) {
        return READERS.get(name(keyIdentifier));
    }

    private static byte[] random() {
        byte[] bytes = new byte[KEY_BYTES];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static String name(byte[] keyIdentifier) {
        return Base64.getEncoder().encodeToString(keyIdentifier);
    }
}
