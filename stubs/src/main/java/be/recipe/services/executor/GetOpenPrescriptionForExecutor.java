// Stand-in for the Recip-e executor service types (outside code): one open prescription, its
// content sealed with the KGSS key that encryptionKeyId names.
package be.recipe.services.executor;

import java.util.Date;

public class GetOpenPrescriptionForExecutor {
    private byte[] prescription;
    private String encryptionKeyId;
    private Date creationDate;

    public byte[] getPrescription() {
        return prescription;
    }

    public void setPrescription(byte[] prescription) {
        this.prescription = prescription;
    }

    public String getEncryptionKeyId() {
        return encryptionKeyId;
    }

    public void setEncryptionKeyId(String encryptionKeyId) {
        this.encryptionKeyId = encryptionKeyId;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }
}
