// Stand-in for the eHealth technical connector (outside code): the SAML assertion of a session.
package be.ehealth.technicalconnector.service.sts.security;

import org.w3c.dom.Element;

public class SAMLToken {
    private final Element assertion;

    public SAMLToken(Element assertion) {
        this.assertion = assertion;
    }

    public Element getAssertion() {
        return assertion;
    }
}
