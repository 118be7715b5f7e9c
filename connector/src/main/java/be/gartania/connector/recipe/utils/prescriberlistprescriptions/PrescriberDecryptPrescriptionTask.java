/*
 * Adapts one encrypted prescriber listing response to the shared decryption task. The constructor
 * passes the response's encryption key and encrypted content to the superclass, and
 * getPrescription turns the decrypted bytes into a plain-text response.
 */
package be.gartania.connector.recipe.utils.prescriberlistprescriptions;

import be.gartania.connector.core.technical.connector.utils.Crypto;
import be.gartania.connector.recipe.utils.DecryptPrescriptionTask;
import be.ehealth.technicalconnector.service.kgss.impl.KgssServiceImpl;
import be.ehealth.technicalconnector.service.sts.security.impl.KeyPairCredential;
import be.recipe.api.prescriber.ListPrescriptions;

import java.security.PrivateKey;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.w3c.dom.Element;

public class PrescriberDecryptPrescriptionTask extends DecryptPrescriptionTask {

    private final ListPrescriptions.Response.Encrypted encryptedPrescription;

    /**
     * Every argument except the prescription goes unchanged to the superclass, so callers can
     * share them across tasks.
     */
    public PrescriberDecryptPrescriptionTask(final ListPrescriptions.Response.Encrypted prescription, final Semaphore semaphore, final byte[] prescriberETK, final byte[] KGSS_ETK,
                                        final KeyPairCredential encryptionCredential, final KeyPairCredential holderOfKeyCredential, final Element samlAssertion,
                                        final Map<String, PrivateKey> encryptionPrivateKeys, final KgssServiceImpl kgssService, final Crypto crypto) {
        super(prescription.encryptionKey(), prescription.encryptedPrescriptionContent(), semaphore, prescriberETK, KGSS_ETK, encryptionCredential, holderOfKeyCredential, samlAssertion,
                encryptionPrivateKeys, kgssService, crypto);
        // Kept whole so that getPrescription can build the plain-text response from it after
        // decryption.
        this.encryptedPrescription = prescription;
    }

    /**
     * @return the encrypted prescription with additional decryption information
     */
    public ListPrescriptions.Response.PlainText getPrescription() {
        final ListPrescriptions.Response.PlainText.Simple prescription = new ListPrescriptions.Response.PlainText.Simple(encryptedPrescription);
        // A null decryptedPrescription leaves content unset instead of failing; otherwise the
        // bytes are decoded with the platform default charset.
        if (decryptedPrescription != null)
            prescription.content(new String(decryptedPrescription));
        return prescription;
    }

}
