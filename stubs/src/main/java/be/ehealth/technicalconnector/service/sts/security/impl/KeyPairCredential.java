// Stand-in for the eHealth technical connector (outside code): a private key with its certificate.
package be.ehealth.technicalconnector.service.sts.security.impl;

import be.ehealth.technicalconnector.exception.TechnicalConnectorException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class KeyPairCredential {
    private final PrivateKey privateKey;
    private final X509Certificate certificate;

    public KeyPairCredential(PrivateKey privateKey, X509Certificate certificate) throws TechnicalConnectorException {
        // A credential needs both halves of the key pair.
        if (privateKey == null || certificate == null) {
            throw new TechnicalConnectorException("Incomplete key pair credential");
        }
        this.privateKey = privateKey;
        this.certificate = certificate;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
