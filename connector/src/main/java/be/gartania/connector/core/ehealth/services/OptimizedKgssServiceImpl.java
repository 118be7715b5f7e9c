/*
 * Fetches several existing KGSS keys in one call from the current eHealth session, with no
 * caching. It builds one request carrying the ETK and bootstraps a new KGSS client once. Then, for
 * each Base64 key id, it sets the decoded id on that request, calls getKey, and stores the
 * returned bytes as an AES key under the original id string.
 */
package be.gartania.connector.core.ehealth.services;

import be.gartania.connector.core.exceptions.IntegrationModuleException;
import be.ehealth.technicalconnector.exception.TechnicalConnectorException;
import be.ehealth.technicalconnector.service.kgss.domain.KeyResult;
import be.ehealth.technicalconnector.service.sts.security.impl.KeyPairCredential;
import be.ehealth.technicalconnector.session.Session;
import be.ehealth.technicalconnector.session.SessionItem;
import be.fgov.ehealth.etee.kgss._1_0.protocol.GetKeyRequestContent;
import be.fgov.ehealth.etee.kgss._1_0.protocol.GetKeyResponseContent;

import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Element;

public class OptimizedKgssServiceImpl {

	public Map<String, KeyResult> retrieveMultipleKeysWithoutCache(Set<String> keyIdentifier, byte[] etk, byte[] target_etk) throws IntegrationModuleException {
        // A new client is created on every call, so no state carries over between calls.
        be.ehealth.technicalconnector.service.kgss.impl.KgssServiceImpl kgssService = new be.ehealth.technicalconnector.service.kgss.impl.KgssServiceImpl();
        GetKeyRequestContent getKeyRequestContent = new GetKeyRequestContent();
        getKeyRequestContent.setETK(etk);

        // Relies on the credentials and SAML assertion of the session currently held by Session.
        SessionItem sessionItem = Session.getInstance().getSession();
        Map<String, KeyResult> result = new HashMap<String, KeyResult>();
        
        try {
            KeyPairCredential encryptionCredential = new KeyPairCredential(sessionItem.getEncryptionCredential().getPrivateKey(), sessionItem.getEncryptionCredential().getCertificate());
            KeyPairCredential holderOfKeyCredential = new KeyPairCredential(sessionItem.getHolderOfKeyCredential().getPrivateKey(), sessionItem.getHolderOfKeyCredential().getCertificate());
            Element assertion = sessionItem.getSAMLToken().getAssertion();
            Map<String, PrivateKey> supportingPrivateKeys = sessionItem.getEncryptionPrivateKeys();
            
            // Runs once, before the first getKey call.
            kgssService.bootstrap();
            
            for(String id : keyIdentifier){
            	// The same request object is reused; only the key identifier changes, and the ETK
            	// set earlier stays.
            	getKeyRequestContent.setKeyIdentifier(Base64.decodeBase64(id));
            	GetKeyResponseContent keyResponse = kgssService.getKey(getKeyRequestContent, holderOfKeyCredential, encryptionCredential, assertion, supportingPrivateKeys, target_etk);
            	
        		// The KeyResult records the Base64 id string, not the decoded bytes.
        		KeyResult keyResult =  new KeyResult(new SecretKeySpec(keyResponse.getKey(), "AES"), id);
            	
            	result.put(id, keyResult);
            }
            

        } catch (TechnicalConnectorException e) {
            // A failure part-way through the loop discards the keys already fetched.
            throw new IntegrationModuleException(e);
        }

        // An empty set returns an empty map, but bootstrap still runs.
        return result;
	}
}
