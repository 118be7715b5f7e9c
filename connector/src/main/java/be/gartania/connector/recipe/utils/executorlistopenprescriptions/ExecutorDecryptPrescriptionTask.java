/*
 * Wraps one executor open prescription as a decryption task. The prescription's key id and sealed
 * content go to the parent task, and getPrescription writes any decrypted content back into that
 * same prescription object before returning it. Read it only after the task has run; earlier, the
 * sealed content comes back unchanged.
 */
package be.gartania.connector.recipe.utils.executorlistopenprescriptions;

import be.gartania.connector.core.technical.connector.utils.Crypto;
import be.gartania.connector.recipe.utils.DecryptPrescriptionTask;
import be.ehealth.technicalconnector.service.kgss.impl.KgssServiceImpl;
import be.ehealth.technicalconnector.service.sts.security.impl.KeyPairCredential;
import be.recipe.services.executor.GetOpenPrescriptionForExecutor;

import java.security.PrivateKey;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.w3c.dom.Element;

public class ExecutorDecryptPrescriptionTask extends DecryptPrescriptionTask {

    private final GetOpenPrescriptionForExecutor prescription;

    public ExecutorDecryptPrescriptionTask(GetOpenPrescriptionForExecutor prescription,
                                           Semaphore semaphore,
                                           byte[] pharmacyEtk,
                                           byte[] kgssEtk,
                                           KeyPairCredential encryptionCredential,
                                           KeyPairCredential holderOfKeyCredential,
                                           Element samlAssertion,
                                           Map<String, PrivateKey> encryptionPrivateKeys,
                                           KgssServiceImpl kgssService,
                                           Crypto crypto) {
        // The key id and the sealed bytes are read from the prescription and passed to the parent
        // constructor, together with the shared semaphore, ETKs, credentials and services.
        super(prescription.getEncryptionKeyId(), prescription.getPrescription(), semaphore, pharmacyEtk, kgssEtk, encryptionCredential, holderOfKeyCredential, samlAssertion, encryptionPrivateKeys, kgssService, crypto);
        this.prescription = prescription;
    }

    public GetOpenPrescriptionForExecutor getPrescription() {
        // While decryptedPrescription is still null, the prescription keeps its original sealed
        // bytes. Otherwise they are overwritten in place, so calling this more than once writes
        // the same value again.
        if (this.decryptedPrescription != null) {
            this.prescription.setPrescription(this.decryptedPrescription);
        }

        return this.prescription;
    }
}
