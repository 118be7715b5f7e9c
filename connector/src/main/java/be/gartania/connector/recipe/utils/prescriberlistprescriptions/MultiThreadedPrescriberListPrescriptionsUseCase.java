/*
 * Decrypts a page of prescriber prescription listings in parallel and rewraps the results as a
 * plain-text partial result. execute rejects a null or empty page, then doDecryptions has
 * createThreads build one task per encrypted response. All tasks share a single bootstrapped KGSS
 * service, a Crypto instance, the session credentials, the SAML assertion and the key map. A fair
 * semaphore sized by the decryption.thread.number property caps how many tasks run at once, and
 * createThreads returns after reacquiring every permit, so results can be read straight away.
 * Output order follows the input list, and the hasMore and hasHidden flags are carried over.
 */
package be.gartania.connector.recipe.utils.prescriberlistprescriptions;

import be.gartania.connector.common.StandaloneRequestorProvider;
import be.gartania.connector.core.domain.KgssIdentifierType;
import be.gartania.connector.core.exceptions.IntegrationModuleException;
import be.gartania.connector.core.technical.connector.utils.Crypto;
import be.gartania.connector.core.utils.ETKHelper;
import be.gartania.connector.core.utils.PropertyHandler;
import be.ehealth.technicalconnector.exception.TechnicalConnectorException;
import be.ehealth.technicalconnector.service.kgss.impl.KgssServiceImpl;
import be.ehealth.technicalconnector.service.sts.security.impl.KeyPairCredential;
import be.ehealth.technicalconnector.session.Session;
import be.ehealth.technicalconnector.session.SessionItem;
import be.fgov.ehealth.etee.kgss._1_0.protocol.GetKeyRequestContent;
import be.recipe.api.prescriber.ListPrescriptions;
import be.recipe.api.series.PartialResult;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import java8.util.function.Supplier;
import java8.util.stream.Stream;
import java8.util.stream.StreamSupport;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class MultiThreadedPrescriberListPrescriptionsUseCase {

	private final ETKHelper etkHelper;

	private static final Logger LOG = LoggerFactory.getLogger(MultiThreadedPrescriberListPrescriptionsUseCase.class);

	/**
	 * Selects which ETKs getPrescriberETK looks up.
	 */
	private KgssIdentifierType kgssIdentifierType;

	public MultiThreadedPrescriberListPrescriptionsUseCase(ETKHelper etkHelper, KgssIdentifierType kgssIdentifierType) {
		this.etkHelper = etkHelper;
		this.kgssIdentifierType = kgssIdentifierType;
	}

	public ListPrescriptions.PartialResult<ListPrescriptions.Response.PlainText> execute(ListPrescriptions.PartialResult<ListPrescriptions.Response.Encrypted> listPrescriptionsResult) throws IntegrationModuleException {
		// decrypt each prescription
		// configure threads
		if (listPrescriptionsResult != null && !CollectionUtils.isEmpty(listPrescriptionsResult.list())) {
			return doDecryptions(listPrescriptionsResult);
		}

		// A null page, or one with no responses, yields an empty result without reading the
		// session or starting any task.
		return (ListPrescriptions.PartialResult) ListPrescriptions.PartialResult.Simple.wrap(PartialResult.Simple.empty());
	}

	private List<DecryptPrescriberPrescriptionThread> createThreads(ListPrescriptions.PartialResult<ListPrescriptions.Response.Encrypted> encryptedPrescriptions) {
		// One task per listed response, so results come back in input order.
		List<DecryptPrescriberPrescriptionThread> threads = new ArrayList<>();
		// Defaults to 50 when the property is unset; the same value sizes the semaphore and the
		// final wait.
		final int threadLimit = PropertyHandler.getInstance().getIntegerProperty("decryption.thread.number", "50");
		Semaphore semaphore = new Semaphore(threadLimit, true);
		byte[] prescriberEtk = getPrescriberETK();
		// Only the first KGSS ETK is used, just as getPrescriberETK takes the first prescriber
		// ETK.
		byte[] kgssEtk = etkHelper.getKGSS_ETK().get(0).getEncoded();

		KgssServiceImpl kgssService = new KgssServiceImpl();
		GetKeyRequestContent getKeyRequestContent = new GetKeyRequestContent();
		getKeyRequestContent.setETK(prescriberEtk);

		// Session material is read once here, and the same objects are handed to every task.
		SessionItem sessionItem = Session.getInstance().getSession();
		KeyPairCredential encryptionCredential;
		KeyPairCredential holderOfKeyCredential;
		try {
			encryptionCredential = new KeyPairCredential(sessionItem.getEncryptionCredential().getPrivateKey(), sessionItem.getEncryptionCredential().getCertificate());
			holderOfKeyCredential = new KeyPairCredential(sessionItem.getHolderOfKeyCredential().getPrivateKey(), sessionItem.getHolderOfKeyCredential().getCertificate());
		} catch (TechnicalConnectorException e) {
			throw new IntegrationModuleException(e);
		}
		Element samlAssertion = sessionItem.getSAMLToken().getAssertion();
		Map<String, PrivateKey> encryptionPrivateKeys = sessionItem.getEncryptionPrivateKeys();
		Crypto crypto = new Crypto();
		// Bootstrapped once, before any task exists, because every task shares this one service
		// instance.
		kgssService.bootstrap();
		for (ListPrescriptions.Response.Encrypted encryptedPrescription : encryptedPrescriptions.list()) {
			PrescriberDecryptPrescriptionTask task = new PrescriberDecryptPrescriptionTask(encryptedPrescription, semaphore, prescriberEtk, kgssEtk, encryptionCredential,
					holderOfKeyCredential, samlAssertion, encryptionPrivateKeys, kgssService, crypto);
			threads.add(new DecryptPrescriberPrescriptionJavaThread(task));

		}

		// threads launch
		for (DecryptPrescriberPrescriptionThread decryptPrescriptionThread : threads) {
			// Blocks once threadLimit tasks hold permits: with 120 responses and a limit of 50,
			// the 51st start waits until a permit is released.
			semaphore.acquireUninterruptibly();
			decryptPrescriptionThread.execute();
		}

		// wait for all threads to finish
		// by reacquiring the full thread limit
		try {
			// Proceeds only when all threadLimit permits are free again, meaning no started task
			// still holds one; a negative count raises IllegalArgumentException, which is only
			// logged.
			semaphore.acquireUninterruptibly(threadLimit);
		} catch (IllegalArgumentException e) {
			LOG.debug("Incorrect Thread configuration : " + e);
		}

		return threads;
	}

	private byte[] getPrescriberETK() {
		// Looks up ETKs for the configured identifier type and the standalone requestor's id, and
		// takes the first.
		return etkHelper.getEtks(kgssIdentifierType, StandaloneRequestorProvider.getRequestorIdInformation()).get(0).getEncoded();
	}

	private ListPrescriptions.PartialResult<ListPrescriptions.Response.PlainText> doDecryptions(ListPrescriptions.PartialResult<ListPrescriptions.Response.Encrypted> prescriptionList) {
		List<DecryptPrescriberPrescriptionThread> threads = createThreads(prescriptionList);
		final List<ListPrescriptions.Response.PlainText> decryptedPrescriptions = new ArrayList<>();

		// Reading in list order keeps each plain-text result at the same index as its encrypted
		// source.
		for (DecryptPrescriberPrescriptionThread thread : threads) {
			decryptedPrescriptions.add(thread.getPrescription());
		}
		// Return results as a partial result
		return (ListPrescriptions.PartialResult) ListPrescriptions.PartialResult.Simple
				.wrap(new PartialResult.Simple(new Supplier<Stream<ListPrescriptions.Response.PlainText>>() {
					public Stream<ListPrescriptions.Response.PlainText> get() {
						return StreamSupport.stream(decryptedPrescriptions);
					};
				}).hasMore(prescriptionList.hasMore())).hasHidden(prescriptionList.hasHidden());
	}

}
