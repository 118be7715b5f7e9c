// Stand-in for the KGSS protocol types (outside code): the bytes of a fetched key.
package be.fgov.ehealth.etee.kgss._1_0.protocol;

public class GetKeyResponseContent {
    private final byte[] key;

    public GetKeyResponseContent(byte[] key) {
        this.key = key;
    }

    public byte[] getKey() {
        return key;
    }
}
