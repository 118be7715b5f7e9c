/*
 * Opens and checks eHealth sessions. The three create methods differ only in session type and
 * subject. The private create method asks the STS for an assertion and writes it out as XML text.
 * loadSession then parses that text back, opens the two PKCS#12 keystores and installs everything
 * in the process-wide Session. The same text can later be passed to loadSession directly to
 * restore a session. isValidSession reads the assertion's Conditions element, and hasValidSession
 * turns a false result into an exception.
 */
package be.gartania.connector.core.ehealth.services;

import be.gartania.connector.core.exceptions.IntegrationModuleException;
import be.gartania.connector.core.utils.I18nHelper;
import be.gartania.connector.core.utils.PropertyHandler;
import be.gartania.connector.session.SessionType;
import be.ehealth.technicalconnector.beid.EidCard;
import be.ehealth.technicalconnector.exception.TechnicalConnectorException;
import be.ehealth.technicalconnector.service.sts.STSService;
import be.ehealth.technicalconnector.service.sts.security.SAMLToken;
import be.ehealth.technicalconnector.service.sts.security.impl.KeyPairCredential;
import be.ehealth.technicalconnector.session.Session;
import be.ehealth.technicalconnector.session.SessionItem;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Opens eHealth sessions: the sign-in service issues a SAML assertion, which is loaded with the
 * encryption and holder-of-key keystores named in the settings.
 */
public class SessionServiceImpl implements SessionService {
    private static final Logger LOG = LoggerFactory.getLogger(SessionServiceImpl.class);

    /**
     * The shared handler, built from connector.properties on first use. The keystore paths for
     * create come from it.
     */
    private final PropertyHandler propertyHandler = PropertyHandler.getInstance();

    @Override
    public String createSession(String password, String hokPassword) throws IntegrationModuleException {
        // The eID path: the subject is read from the card, so the identifier is passed as null and
        // never used.
        return create(SessionType.EID_SESSION, null, password, hokPassword);
    }

    @Override
    public String createMandateSession(String password, String hokPassword) throws IntegrationModuleException {
        // Uses the same card-holder subject as createSession; only the session type sent to the
        // STS differs.
        return create(SessionType.MANDATE_SESSION, null, password, hokPassword);
    }

    @Override
    public String createFallbackSession(String identifier, String password, String hokPassword) throws IntegrationModuleException {
        // Only this session type uses the given identifier as the subject.
        return create(SessionType.FALLBACK_SESSION, identifier, password, hokPassword);
    }

    /**
     * A fallback session is opened for the given identifier; the others for the holder of the eID
     * card. Returns the issued assertion as XML text.
     */
    private String create(SessionType type, String identifier, String password, String hokPassword) {
        String samlToken;
        try {
            // EidCard.readHolderId is called only for non-fallback types, so a fallback session
            // never reads a card.
            String subject = type == SessionType.FALLBACK_SESSION ? identifier : EidCard.readHolderId();
            // The enum name, such as FALLBACK_SESSION, goes to the STS with the subject, and the
            // tests expect that name in the returned XML.
            samlToken = toXml(new STSService().getToken(subject, type.name()));
        } catch (TechnicalConnectorException e) {
            // Only STS and card errors get the session-create label. Parsing and keystore errors
            // further on carry their own labels.
            throw new IntegrationModuleException(I18nHelper.getLabel("error.session.create"), e);
        }
        // Passwords become char arrays here. A null password throws NullPointerException after the
        // token is issued but before any keystore is opened.
        loadSession(samlToken, propertyHandler.getProperty("sessionmanager.encryption.keystore"), password.toCharArray(),
                propertyHandler.getProperty("sessionmanager.holderofkey.keystore"), hokPassword.toCharArray());
        LOG.debug("Opened a {}", type);
        return samlToken;
    }

    @Override
    public void loadSession(String samlToken, String keystorePath, char[] keystorePassword, String hokKeystorePath, char[] hokKeystorePassword) throws IntegrationModuleException {
        Element assertion;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // Namespace awareness lets isValidSession find Conditions through
            // getElementsByTagNameNS. The document element itself is taken as the assertion.
            assertion = factory.newDocumentBuilder().parse(new InputSource(new StringReader(samlToken))).getDocumentElement();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new IntegrationModuleException(I18nHelper.getLabel("error.session.token"), e);
        }
        // Only the encryption keystore's private key reaches the session. The map built for the
        // holder-of-key keystore is filled and then dropped.
        Map<String, PrivateKey> encryptionPrivateKeys = new HashMap<String, PrivateKey>();
        KeyPairCredential encryption = credential(keystorePath, keystorePassword, encryptionPrivateKeys);
        KeyPairCredential holderOfKey = credential(hokKeystorePath, hokKeystorePassword, new HashMap<String, PrivateKey>());
        // Replaces any session Session held before. Nothing is installed if parsing or either
        // keystore fails, because those steps throw first.
        Session.getInstance().loadSession(new SessionItem(new SAMLToken(assertion), encryption, holderOfKey, encryptionPrivateKeys));
    }

    @Override
    public void hasValidSession() throws IntegrationModuleException {
        if (!isValidSession()) {
            throw new IntegrationModuleException(I18nHelper.getLabel("error.session.invalid"));
        }
    }

    @Override
    public void unloadSession() {
        // Afterwards getSession gives null, which isValidSession reports as not valid; the unload
        // test relies on this.
        Session.getInstance().unloadSession();
    }

    /**
     * A session is valid while one is loaded and its assertion has not expired.
     */
    @Override
    public boolean isValidSession() throws IntegrationModuleException {
        SessionItem session = Session.getInstance().getSession();
        if (session == null) {
            return false;
        }
        // Only the first Conditions element in the SAML namespace counts, and an assertion without
        // one is never valid.
        Element conditions = (Element) session.getSAMLToken().getAssertion().getElementsByTagNameNS(STSService.SAML_NS, "Conditions").item(0);
        // NotOnOrAfter is read as an ISO-8601 instant with a Z suffix. Validity ends exactly at
        // that instant, because isBefore is false when the two are equal.
        return conditions != null && Instant.now().isBefore(Instant.parse(conditions.getAttribute("NotOnOrAfter")));
    }

    /**
     * Opens the PKCS#12 keystore, from the class path or else as a file; its first entry is the
     * credential, and its private key goes in privateKeys under its alias.
     */
    private static KeyPairCredential credential(String path, char[] password, Map<String, PrivateKey> privateKeys) {
        // The path is tried first as a class-path resource from the root, so
        // keystores/encryption.p12 is looked up as /keystores/encryption.p12. Only if that is
        // absent is it opened as a file path.
        InputStream resource = SessionServiceImpl.class.getResourceAsStream("/" + path);
        // Whichever stream was opened is closed when the try block ends.
        try (InputStream in = resource != null ? resource : new FileInputStream(path)) {
            KeyStore keystore = KeyStore.getInstance("PKCS12");
            // A wrong password makes load or getKey throw. It leaves as the keystore-labelled
            // IntegrationModuleException, which the wrong-password test expects.
            keystore.load(in, password);
            // Only the first alias is used and any other entries are ignored. An empty keystore
            // makes nextElement throw NoSuchElementException, which this catch does not cover.
            String alias = keystore.aliases().nextElement();
            // The entry's key password is taken to be the store password.
            PrivateKey privateKey = (PrivateKey) keystore.getKey(alias, password);
            privateKeys.put(alias, privateKey);
            return new KeyPairCredential(privateKey, (X509Certificate) keystore.getCertificate(alias));
        } catch (IOException | GeneralSecurityException | TechnicalConnectorException e) {
            throw new IntegrationModuleException(I18nHelper.getLabel("error.session.keystore"), e);
        }
    }

    private static String toXml(Element assertion) {
        StringWriter xml = new StringWriter();
        try {
            // An identity transformer, so the DOM is written out unchanged as text that
            // loadSession can parse back.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(assertion), new StreamResult(xml));
        } catch (TransformerException e) {
            throw new IntegrationModuleException(I18nHelper.getLabel("error.session.token"), e);
        }
        return xml.toString();
    }
}
