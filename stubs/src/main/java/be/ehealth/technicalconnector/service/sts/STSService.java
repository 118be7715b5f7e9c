// Stand-in for the eHealth sign-in service (STS), which is not rebuilt here: it issues an unsigned
// SAML assertion with a subject, the way it was authenticated and an expiry; nothing is checked.
package be.ehealth.technicalconnector.service.sts;

import be.ehealth.technicalconnector.exception.TechnicalConnectorException;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class STSService {
    public static final String SAML_NS = "urn:oasis:names:tc:SAML:1.0:assertion";
    private static final long VALIDITY_HOURS = 24;

    public Element getToken(String subject, String authenticationMethod) throws TechnicalConnectorException {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new TechnicalConnectorException(e.getMessage());
        }
        Instant now = Instant.now();
        // The assertion has no MajorVersion, MinorVersion or Issuer attribute, all of which the
        // SAML 1 schema requires, so a validating SAML parser would reject it.
        Element assertion = document.createElementNS(SAML_NS, "saml:Assertion");
        assertion.setAttribute("AssertionID", "_" + UUID.randomUUID());
        assertion.setAttribute("IssueInstant", now.toString());
        document.appendChild(assertion);

        Element conditions = document.createElementNS(SAML_NS, "saml:Conditions");
        conditions.setAttribute("NotBefore", now.toString());
        conditions.setAttribute("NotOnOrAfter", now.plus(VALIDITY_HOURS, ChronoUnit.HOURS).toString());
        assertion.appendChild(conditions);

        Element statement = document.createElementNS(SAML_NS, "saml:AuthenticationStatement");
        // The SAML 1 schema also requires an AuthenticationInstant on this statement, and this
        // stub never sets one.
        statement.setAttribute("AuthenticationMethod", authenticationMethod);
        Element subjectElement = document.createElementNS(SAML_NS, "saml:Subject");
        Element nameIdentifier = document.createElementNS(SAML_NS, "saml:NameIdentifier");
        nameIdentifier.setTextContent(subject);
        subjectElement.appendChild(nameIdentifier);
        statement.appendChild(subjectElement);
        assertion.appendChild(statement);
        return assertion;
    }
}
