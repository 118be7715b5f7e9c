/*
 * Decrypts payloads sealed with a KGSS key, using AES in CBC mode with PKCS#5 padding. The IV is
 * read from the front of the sealed bytes.
 */
package be.gartania.connector.core.technical.connector.utils;

import be.gartania.connector.core.exceptions.IntegrationModuleException;
import be.ehealth.technicalconnector.service.kgss.domain.KeyResult;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

public class Crypto {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * The AES block size, which is also the length of the IV prefix.
     */
    private static final int IV_LENGTH = 16;

    /**
     * Unseals data sealed with a KGSS key: the 16-byte IV stands in front of the AES/CBC
     * ciphertext. Failures come out unchecked.
     */
    public byte[] unsealForUnknown(KeyResult key, byte[] sealed) {
        try {
            // A new Cipher per call, because a Cipher holds state between init and doFinal.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key.getSecretKey(), new IvParameterSpec(sealed, 0, IV_LENGTH));
            // Only the bytes after the IV are decrypted. For example, 48 sealed bytes give a
            // 16-byte IV and 32 bytes of ciphertext, which decrypt to between 16 and 31 plain
            // bytes once the padding is removed.
            return cipher.doFinal(sealed, IV_LENGTH, sealed.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new IntegrationModuleException(e);
        }
    }
}
