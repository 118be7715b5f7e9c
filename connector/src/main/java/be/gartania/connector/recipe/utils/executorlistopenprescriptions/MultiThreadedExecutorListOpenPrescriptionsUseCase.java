/*
 * Decrypts a page of executor open prescriptions in parallel, one task per prescription.
 * createThreads gathers the pharmacy and KGSS ETKs and the session credentials once and shares
 * them with every task. It starts each task under a fair semaphore that caps how many hold a
 * permit at a time, then blocks until it can take all permits back. execute rebuilds a plain
 * result sorted newest first, while executeWithExceptions pairs each prescription with its
 * thread's error; both copy the hasMoreResults flag and the session from the input.
 */
package be.gartania.connector.recipe.utils.executorlistopenprescriptions;

import be.gartania.connector.common.StandaloneRequestorProvider;
import be.gartania.connector.core.domain.KgssIdentifierType;
import be.gartania.connector.core.exceptions.IntegrationModuleException;
import be.gartania.connector.core.technical.connector.utils.Crypto;
import be.gartania.connector.core.utils.ETKHelper;
import be.gartania.connector.core.utils.PropertyHandler;
import be.gartania.connector.recipe.executor.dto.ListOpenPrescriptionsResultWithExceptions;
import be.ehealth.technicalconnector.exception.TechnicalConnectorException;
import be.ehealth.technicalconnector.service.kgss.impl.KgssServiceImpl;
import be.ehealth.technicalconnector.service.sts.security.impl.KeyPairCredential;
import be.ehealth.technicalconnector.session.Session;
import be.ehealth.technicalconnector.session.SessionItem;
import be.fgov.ehealth.etee.kgss._1_0.protocol.GetKeyRequestContent;
import be.recipe.services.executor.GetOpenPrescriptionForExecutor;
import be.recipe.services.executor.ListOpenPrescriptionsResult;

import java.security.PrivateKey;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class MultiThreadedExecutorListOpenPrescriptionsUseCase {
    private final ETKHelper etkHelper;

    private static final Logger LOG = LoggerFactory.getLogger(MultiThreadedExecutorListOpenPrescriptionsUseCase.class);

    public MultiThreadedExecutorListOpenPrescriptionsUseCase(final ETKHelper etkHelper) {
        this.etkHelper = etkHelper;
    }

    public ListOpenPrescriptionsResult execute(final ListOpenPrescriptionsResult listOpenPrescriptionsResult) throws IntegrationModuleException {
        // Null or empty input is returned as is, so null stays null and no ETK or session lookups
        // happen.
        if (listOpenPrescriptionsResult == null || CollectionUtils.isEmpty(listOpenPrescriptionsResult.getPrescriptions())) {
            return listOpenPrescriptionsResult;
        }

        return doDecryptions(listOpenPrescriptionsResult);

    }

    public ListOpenPrescriptionsResultWithExceptions executeWithExceptions(final ListOpenPrescriptionsResult listOpenPrescriptionsResult) throws IntegrationModuleException {
        // Unlike execute, null or empty input yields a new empty result rather than null or the
        // input itself.
        if (listOpenPrescriptionsResult == null || CollectionUtils.isEmpty(listOpenPrescriptionsResult.getPrescriptions())) {
            return new ListOpenPrescriptionsResultWithExceptions();
        }

        final Map<GetOpenPrescriptionForExecutor, DecryptExecutorPrescriptionThread> dataMap = createThreads(listOpenPrescriptionsResult);

        final ListOpenPrescriptionsResultWithExceptions result = new ListOpenPrescriptionsResultWithExceptions();

        // Only prescriptions that had sealed content got a thread, so those with null content are
        // absent from this result, and the order follows HashMap iteration, not the input order.
        for (final DecryptExecutorPrescriptionThread thread : dataMap.values()) {
            result.addPrescription(thread.getPrescription(), thread.getError());
        }

        result.setHasMoreResults(listOpenPrescriptionsResult.isHasMoreResults());
        result.setSession(listOpenPrescriptionsResult.getSession());

        return result;

    }

    /**
     * The map is keyed by the input prescription objects, and each thread's task writes decrypted
     * content back into its key object. The method returns only after every permit has been
     * reclaimed.
     */
    private Map<GetOpenPrescriptionForExecutor, DecryptExecutorPrescriptionThread> createThreads(ListOpenPrescriptionsResult listOpenPrescriptionsResult) {
        final Map<GetOpenPrescriptionForExecutor, DecryptExecutorPrescriptionThread> dataMap = new HashMap<>();

        // The cap comes from decryption.thread.number and defaults to 50. With 50 and 120
        // prescriptions, the first 50 starts take permits and the 51st start waits until a permit
        // is released.
        final int threadLimit = PropertyHandler.getInstance().getIntegerProperty("decryption.thread.number", "50");
        // Fair mode hands out permits in the order they were requested.
        final Semaphore semaphore = new Semaphore(threadLimit, true);

        // Fetched once and shared by every task; only the first pharmacy ETK returned is used.
        byte[] pharmacyEtk = getPharmacyEtkAsBytes();

        // Only the first KGSS ETK in the list is used.
        byte[] kgssEtk = etkHelper.getKGSS_ETK().get(0).getEncoded();

        final KgssServiceImpl kgssService = new KgssServiceImpl();

        GetKeyRequestContent getKeyRequestContent = new GetKeyRequestContent();
        getKeyRequestContent.setETK(pharmacyEtk);
        SessionItem sessionItem = Session.getInstance().getSession();

        final KeyPairCredential encryptionCredential;
        final KeyPairCredential holderOfKeyCredential;

        // The session credentials are copied into new KeyPairCredential objects. A
        // TechnicalConnectorException is rethrown as IntegrationModuleException before any task is
        // created.
        try {
            encryptionCredential = new KeyPairCredential(sessionItem.getEncryptionCredential().getPrivateKey(), sessionItem.getEncryptionCredential().getCertificate());
            holderOfKeyCredential = new KeyPairCredential(sessionItem.getHolderOfKeyCredential().getPrivateKey(), sessionItem.getHolderOfKeyCredential().getCertificate());
        } catch (TechnicalConnectorException e) {
            throw new IntegrationModuleException(e);
        }
        // The same assertion and private key map objects are passed to every task.
        Element samlAssertion = sessionItem.getSAMLToken().getAssertion();
        Map<String, PrivateKey> encryptionPrivateKeys = sessionItem.getEncryptionPrivateKeys();

        Crypto crypto = new Crypto();

        // Bootstrapped once, before any task is created, and this single instance is shared by all
        // tasks.
        kgssService.bootstrap();

        for (GetOpenPrescriptionForExecutor getOpenPrescription : listOpenPrescriptionsResult.getPrescriptions()) {
            // A prescription with null content gets no task and does not appear in the returned
            // map.
            if (getOpenPrescription.getPrescription() != null) {
                ExecutorDecryptPrescriptionTask task = new ExecutorDecryptPrescriptionTask(getOpenPrescription, semaphore, pharmacyEtk, kgssEtk, encryptionCredential, holderOfKeyCredential, samlAssertion, encryptionPrivateKeys, kgssService, crypto);
                dataMap.put(getOpenPrescription, new DecryptExecutorPrescriptionJavaThread(task));
            }
        }

        // start all threads
        for (DecryptExecutorPrescriptionThread decryptPrescriptionThread : dataMap.values()) {
            // A permit is taken before each start, so this loop blocks once threadLimit permits
            // are held. It proceeds only as running tasks release theirs.
            semaphore.acquireUninterruptibly();
            decryptPrescriptionThread.execute();
        }

        // join, wait for all threads to complete
        try {
            // Taking all threadLimit permits at once succeeds only after every started task has
            // given its permit back, and this acts as the join.
            semaphore.acquireUninterruptibly(threadLimit);
        } catch (IllegalArgumentException e) {
            // if threadLimit is negative, illegal argument exception will be raised
            LOG.debug("Incorrect Thread configuration : " + e);
        }

        return dataMap;

    }

    private byte[] getPharmacyEtkAsBytes() {

        return etkHelper.getEtks(KgssIdentifierType.NIHII_PHARMACY,
                StandaloneRequestorProvider.getRequestorIdInformation()).get(0).getEncoded();
    }

    /**
     * Task errors are not reported here. A prescription whose task left no decrypted result keeps
     * its sealed content in the list.
     */
    private ListOpenPrescriptionsResult doDecryptions(ListOpenPrescriptionsResult prescriptionList) {
        Map<GetOpenPrescriptionForExecutor, DecryptExecutorPrescriptionThread> dataMap = createThreads(prescriptionList);

        final ListOpenPrescriptionsResult finalResult = new ListOpenPrescriptionsResult();

        for (final DecryptExecutorPrescriptionThread thread : dataMap.values()) {
            finalResult.getPrescriptions().add(thread.getPrescription());
        }

        finalResult.setHasMoreResults(prescriptionList.isHasMoreResults());
        finalResult.setSession(prescriptionList.getSession());

        Collections.sort(finalResult.getPrescriptions(), new Comparator<GetOpenPrescriptionForExecutor>() {
            public int compare(GetOpenPrescriptionForExecutor f1, GetOpenPrescriptionForExecutor f2) {
                // Swapping the arguments sorts by creation date in descending order, so the newest
                // prescription comes first.
                return f2.getCreationDate().compareTo(f1.getCreationDate());
            }

        });

        return finalResult;
    }

}
