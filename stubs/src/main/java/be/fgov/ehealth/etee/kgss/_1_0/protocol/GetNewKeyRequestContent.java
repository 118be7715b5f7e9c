// Stand-in for the KGSS protocol types (outside code): asks for a new key and names its readers,
// as credential types and, where given, a prescriber, an executor and a patient by id.
package be.fgov.ehealth.etee.kgss._1_0.protocol;

import java.util.List;

public class GetNewKeyRequestContent {
    private byte[] etk;
    private List<String> allowedReaders;
    private String prescriberId;
    private String executorId;
    private String patientId;

    public void setETK(byte[] etk) {
        this.etk = etk;
    }

    /**
     * This returns null until the setter has run, unlike a generated protocol class, whose list
     * getter creates and returns an empty live list and which has no setter.
     */
    public List<String> getAllowedReaders() {
        return allowedReaders;
    }

    public void setAllowedReaders(List<String> allowedReaders) {
        this.allowedReaders = allowedReaders;
    }

    public String getPrescriberId() {
        return prescriberId;
    }

    public void setPrescriberId(String prescriberId) {
        this.prescriberId = prescriberId;
    }

    public String getExecutorId() {
        return executorId;
    }

    public void setExecutorId(String executorId) {
        this.executorId = executorId;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }
}
