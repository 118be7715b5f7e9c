// Stand-in for the eHealth technical connector (outside code): its checked error.
package be.ehealth.technicalconnector.exception;

public class TechnicalConnectorException extends Exception {

    public TechnicalConnectorException(String message) {
        super(message);
    }
}
