/*
 * The constant names are passed as the identifier type string when ETKs are looked up in the
 * depot.
 */
package be.gartania.connector.core.domain;

/**
 * Kinds of identifier under which the ETK depot holds an encryption token.
 */
public enum KgssIdentifierType {
    NIHII, NIHII_PHARMACY
}
