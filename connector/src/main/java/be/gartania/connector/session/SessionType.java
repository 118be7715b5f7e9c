/*
 * Defines a fixed set of three session kinds as enum constants.
 */
package be.gartania.connector.session;

public enum SessionType {

    EID_SESSION, FALLBACK_SESSION, MANDATE_SESSION;

}
