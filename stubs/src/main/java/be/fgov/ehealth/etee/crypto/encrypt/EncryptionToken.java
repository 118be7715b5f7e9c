// Stand-in for the eHealth end-to-end encryption library (outside code): an encryption token (ETK).
package be.fgov.ehealth.etee.crypto.encrypt;

public class EncryptionToken {
    private final byte[] encoded;

    /**
     * The bytes are stored without being parsed, whereas the library's constructor decodes the
     * token.
     */
    public EncryptionToken(byte[] encoded) {
        this.encoded = encoded;
    }

    public byte[] getEncoded() {
        return encoded;
    }
}
