// Stand-in for the KGSS protocol types (outside code): a new key and its raw id.
package be.fgov.ehealth.etee.kgss._1_0.protocol;

public class GetNewKeyResponseContent {
    private final byte[] newKeyIdentifier;
    private final byte[] newKey;

    public GetNewKeyResponseContent(byte[] newKeyIdentifier, byte[] newKey) {
        this.newKeyIdentifier = newKeyIdentifier;
        this.newKey = newKey;
    }

    public byte[] getNewKeyIdentifier() {
        return newKeyIdentifier;
    }

    public byte[] getNewKey() {
        return newKey;
    }
}
