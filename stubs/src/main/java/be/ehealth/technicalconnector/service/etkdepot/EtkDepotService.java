// Stand-in for the eHealth ETK depot (outside code): it gives each identifier its encryption token,
// made from the identifier itself, so the same identifier always gets the same token.
package be.ehealth.technicalconnector.service.etkdepot;

import be.fgov.ehealth.etee.crypto.encrypt.EncryptionToken;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

public class EtkDepotService {

    public List<EncryptionToken> getETKs(String identifierType, String identifierValue) {
        // The token bytes here are just the UTF-8 text, whereas a real ETK holds encoded
        // certificates.
        return Collections.singletonList(new EncryptionToken((identifierType + "=" + identifierValue).getBytes(StandardCharsets.UTF_8)));
    }
}
