// Stand-in for the eHealth technical connector (outside code): what an open session holds.
package be.ehealth.technicalconnector.session;

import be.ehealth.technicalconnector.service.sts.security.SAMLToken;
import be.ehealth.technicalconnector.service.sts.security.impl.KeyPairCredential;

import java.security.PrivateKey;
import java.util.Map;

public class SessionItem {
    private final SAMLToken samlToken;
    private final KeyPairCredential encryptionCredential;
    private final KeyPairCredential holderOfKeyCredential;
    private final Map<String, PrivateKey> encryptionPrivateKeys;

    public SessionItem(SAMLToken samlToken, KeyPairCredential encryptionCredential, KeyPairCredential holderOfKeyCredential, Map<String, PrivateKey> encryptionPrivateKeys) {
        this.samlToken = samlToken;
        this.encryptionCredential = encryptionCredential;
        this.holderOfKeyCredential = holderOfKeyCredential;
        this.encryptionPrivateKeys = encryptionPrivateKeys;
    }

    public SAMLToken getSAMLToken() {
        return samlToken;
    }

    public KeyPairCredential getEncryptionCredential() {
        return encryptionCredential;
    }

    public KeyPairCredential getHolderOfKeyCredential() {
        return holderOfKeyCredential;
    }

    public Map<String, PrivateKey> getEncryptionPrivateKeys() {
        return encryptionPrivateKeys;
    }
}
