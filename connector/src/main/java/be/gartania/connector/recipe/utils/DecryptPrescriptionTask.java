/*
 * Fetches a symmetric key from a KGSS service for one encrypted prescription, unseals the
 * prescription with that key and decompresses the result. The caller passes every credential, ETK
 * and SAML assertion to the constructor and then calls run(). The shared Semaphore is released
 * when run() ends, whether it succeeded, failed or had no content, so a caller waiting on it
 * learns that the task finished. The outcome stays in fields: decryptedPrescription holds the
 * plain bytes on success, and getError() returns the wrapped exception on failure.
 */
package be.gartania.connector.recipe.utils;

import be.gartania.connector.core.exceptions.IntegrationModuleException;
import be.gartania.connector.core.technical.connector.utils.Crypto;
import be.gartania.connector.core.utils.I18nHelper;
import be.gartania.connector.core.utils.IOUtils;
import be.ehealth.technicalconnector.service.kgss.domain.KeyResult;
import be.ehealth.technicalconnector.service.kgss.impl.KgssServiceImpl;
import be.ehealth.technicalconnector.service.sts.security.impl.KeyPairCredential;
import be.fgov.ehealth.etee.kgss._1_0.protocol.GetKeyRequestContent;
import be.fgov.ehealth.etee.kgss._1_0.protocol.GetKeyResponseContent;

import java.security.PrivateKey;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class DecryptPrescriptionTask {
	private static final Logger LOG = LoggerFactory.getLogger(DecryptPrescriptionTask.class);
	private final String encryptionKeyId;
	private final byte[] encryptedPrescription;
	/**
	 * Null until run() succeeds. It also stays null when there is no payload or an exception was
	 * caught.
	 */
	protected byte[] decryptedPrescription;
	private Semaphore semaphore;
	private byte[] pharmacyEtk;
	private byte[] kgssEtk;
	private final KeyPairCredential encryptionCredential;
	private final KeyPairCredential holderOfKeyCredential;
	private final Element samlAssertion;
	private final Map<String, PrivateKey> encryptionPrivateKeys;
	private final KgssServiceImpl kgssService;
	/**
	 * Set only by the catch block in run().
	 */
	private IntegrationModuleException error;
	private final Crypto crypto;

	public DecryptPrescriptionTask(String encryptionKeyId, byte[] encryptedPrescription, Semaphore semaphore, byte[] pharmacyEtk, byte[] kgssEtk, KeyPairCredential encryptionCredential, KeyPairCredential holderOfKeyCredential, Element samlAssertion, Map<String, PrivateKey> encryptionPrivateKeys, KgssServiceImpl kgssService, Crypto crypto) {
		this.encryptionKeyId = encryptionKeyId;
		this.encryptedPrescription = encryptedPrescription;
		this.semaphore = semaphore;
		this.pharmacyEtk = pharmacyEtk;
		this.kgssEtk = kgssEtk;
		this.encryptionCredential = encryptionCredential;
		this.holderOfKeyCredential = holderOfKeyCredential;
		this.samlAssertion = samlAssertion;
		this.encryptionPrivateKeys = encryptionPrivateKeys;
		this.kgssService = kgssService;
		this.crypto = crypto;
	}

	public void run() {
		try {
			// A null payload needs no key. Returning here still releases the semaphore, because
			// the finally block runs.
			if (encryptedPrescription == null) {
				LOG.debug("No decryption needed, as historical prescription has no content");
				return;
			}

			LOG.debug("Starting decrypt prescription task at {}", System.currentTimeMillis());
			long startRetrieveKgssKey = System.currentTimeMillis();
			GetKeyRequestContent getKeyRequestContent = new GetKeyRequestContent();
			getKeyRequestContent.setETK(pharmacyEtk);
			// The KGSS request takes the raw key identifier bytes, while KeyResult below keeps the
			// Base64 text form.
			getKeyRequestContent.setKeyIdentifier(Base64.decodeBase64(encryptionKeyId));

			GetKeyResponseContent getKeyResponseContent = kgssService.getKey(getKeyRequestContent, holderOfKeyCredential, encryptionCredential, samlAssertion, encryptionPrivateKeys, kgssEtk);
			// The key bytes from the KGSS response are used as an AES key.
			KeyResult keyResult = new KeyResult(new SecretKeySpec(getKeyResponseContent.getKey(), "AES"), encryptionKeyId);
			long endRetrieveKgssKey = System.currentTimeMillis();
			LOG.debug("Retrieve KGSS key took {} ms", endRetrieveKgssKey - startRetrieveKgssKey);

			long startUnseal = System.currentTimeMillis();
			byte[] unsealedPrescription = crypto.unsealForUnknown(keyResult, encryptedPrescription);
			long endUnseal = System.currentTimeMillis();
			LOG.debug("Unsealing prescription took {} ms", endUnseal - startUnseal);
			// The unsealed bytes are compressed, so they are decompressed before being stored.
			this.decryptedPrescription = IOUtils.decompress(unsealedPrescription);
		} catch (Exception e) {
			// Failures in key retrieval, unsealing or decompression are recorded rather than
			// thrown, so callers must check getError() after run().
			error = new IntegrationModuleException(I18nHelper.getLabel("technical.connector.error.retrieve.key"), e);
		} finally {
			// Released on every path through run(), including the early return and caught
			// exceptions, so a waiter counting finished tasks is not left blocked.
			semaphore.release();
			LOG.debug("Ending decrypt prescription task at {}", System.currentTimeMillis());
		}
	}

	/**
	 * Null unless run() caught an exception.
	 */
	public IntegrationModuleException getError() {
		return error;
	}
}
