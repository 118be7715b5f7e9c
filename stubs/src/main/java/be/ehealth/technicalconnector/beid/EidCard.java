// Stand-in for the Belgian eID card and its reader, which are not rebuilt here: there is no device,
// so the card in the reader is the one whose holder the system property eid.holder names.
package be.ehealth.technicalconnector.beid;

import be.ehealth.technicalconnector.exception.TechnicalConnectorException;

public final class EidCard {

    private EidCard() {
    }

    public static String readHolderId() throws TechnicalConnectorException {
        String holder = System.getProperty("eid.holder");
        if (holder == null) {
            throw new TechnicalConnectorException("No eID card in the reader");
        }
        return holder;
    }
}
