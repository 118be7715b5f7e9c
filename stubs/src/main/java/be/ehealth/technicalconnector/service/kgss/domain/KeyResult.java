// Stand-in for the eHealth technical connector (outside code): a KGSS key with its Base64 id.
package be.ehealth.technicalconnector.service.kgss.domain;

import javax.crypto.SecretKey;

public class KeyResult {
    private final SecretKey secretKey;
    private final String keyId;

    public KeyResult(SecretKey secretKey, String keyId) {
        this.secretKey = secretKey;
        this.keyId = keyId;
    }

    public SecretKey getSecretKey() {
        return secretKey;
    }

    public String getKeyId() {
        return keyId;
    }
}
