// Stand-in for the KGSS protocol types (outside code): asks for the key with a given id.
package be.fgov.ehealth.etee.kgss._1_0.protocol;

public class GetKeyRequestContent {
    /**
     * There is no getter here, unlike the protocol class, so the ETK that is set is never read
     * back.
     */
    private byte[] etk;
    private byte[] keyIdentifier;

    public void setETK(byte[] etk) {
        this.etk = etk;
    }

    public byte[] getKeyIdentifier() {
        return keyIdentifier;
    }

    public void setKeyIdentifier(byte[] keyIdentifier) {
        this.keyIdentifier = keyIdentifier;
    }
}
