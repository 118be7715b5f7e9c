/*
 * Decrypts a page of executor open prescriptions on the calling thread in two phases. It first
 * collects the distinct encryption key ids and fetches all their KGSS keys through a single
 * OptimizedKgssServiceImpl call. It then unseals and decompresses each prescription with its key,
 * writing the plain content back into the same objects. The result keeps the input's paging flag
 * and session and lists prescriptions newest first, and each phase's duration is logged at debug
 * level.
 */
package be.gartania.connector.recipe.utils.executorlistopenprescriptions;

import be.gartania.connector.common.StandaloneRequestorProvider;
import be.gartania.connector.core.domain.KgssIdentifierType;
import be.gartania.connector.core.ehealth.services.OptimizedKgssServiceImpl;
import be.gartania.connector.core.exceptions.IntegrationModuleException;
import be.gartania.connector.core.technical.connector.utils.Crypto;
import be.gartania.connector.core.utils.ETKHelper;
import be.gartania.connector.core.utils.IOUtils;
import be.ehealth.technicalconnector.service.kgss.domain.KeyResult;
import be.recipe.services.executor.GetOpenPrescriptionForExecutor;
import be.recipe.services.executor.ListOpenPrescriptionsResult;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleThreadedExecutorListOpenPrescriptionsUseCase {

    private static final Logger LOG = LoggerFactory.getLogger(SingleThreadedExecutorListOpenPrescriptionsUseCase.class);

    private final ETKHelper etkHelper;

    private final Crypto crypto;

    public SingleThreadedExecutorListOpenPrescriptionsUseCase(final ETKHelper etkHelper) {
        this.etkHelper = etkHelper;
        // One Crypto instance is reused for every prescription this use case decrypts.
        this.crypto = new Crypto();
    }

    public ListOpenPrescriptionsResult execute(final ListOpenPrescriptionsResult listOpenPrescriptionsResult) throws IntegrationModuleException {
        // Null or empty input comes back as is, before any ETK or key lookup.
        if (listOpenPrescriptionsResult == null || CollectionUtils.isEmpty(listOpenPrescriptionsResult.getPrescriptions())) {
            return listOpenPrescriptionsResult;
        }

        final long startList = System.currentTimeMillis();
        // Keys must be fetched first, because doDecryptions only reads them from this map.
        final Map<String, KeyResult> kgssKeys = retrieveKgssKeys(listOpenPrescriptionsResult);
        final long stopList = System.currentTimeMillis();
        LOG.debug("Retrieving KGSS keys took {} ms", (stopList - startList));

        final long startDecrypt = System.currentTimeMillis();
        final ListOpenPrescriptionsResult decryptedPrescriptions = doDecryptions(listOpenPrescriptionsResult, kgssKeys);
        final long stopDecrypt = System.currentTimeMillis();
        LOG.debug("Unsealing all prescriptions took {} ms", (stopDecrypt - startDecrypt));

        return decryptedPrescriptions;
    }

    private byte[] getPharmacyEtkAsBytes() {
        return etkHelper.getEtks(KgssIdentifierType.NIHII_PHARMACY,
                StandaloneRequestorProvider.getRequestorIdInformation()).get(0).getEncoded();
    }

    private ListOpenPrescriptionsResult doDecryptions(ListOpenPrescriptionsResult prescriptionList, final Map<String, KeyResult> kgssKeys) {
        final ListOpenPrescriptionsResult finalResult = new ListOpenPrescriptionsResult();

        prescriptionList.getPrescriptions().forEach(prescription -> {
            // Keys are only read from the map here. For example, five prescriptions over two key
            // ids cost two keys fetched in retrieveKgssKeys, then five map reads in this loop.
            KeyResult kgssKey = kgssKeys.get(prescription.getEncryptionKeyId());
            GetOpenPrescriptionForExecutor decryptedPrescription = decrypt(prescription, kgssKey);
            // The same prescription object, now holding plain content, is added to the new result.
            finalResult.getPrescriptions().add(decryptedPrescription);
        });

        finalResult.setHasMoreResults(prescriptionList.isHasMoreResults());
        finalResult.setSession(prescriptionList.getSession());
        // Swapping f1 and f2 makes the later creation date sort first.
        finalResult.getPrescriptions().sort((f1, f2) -> f2.getCreationDate().compareTo(f1.getCreationDate()));

        return finalResult;
    }

    private Map<String, KeyResult> retrieveKgssKeys(ListOpenPrescriptionsResult prescriptionList) {
        final long startRetrieve = System.currentTimeMillis();
        // Collecting into a set removes duplicate key ids, so each key is requested once.
        final Set<String> keyIds = prescriptionList.getPrescriptions().stream().map(GetOpenPrescriptionForExecutor::getEncryptionKeyId).collect(Collectors.toSet());
        final byte[] pharmacyEtkAsBytes = getPharmacyEtkAsBytes();
        // Only the first KGSS ETK, like the first pharmacy ETK, is used.
        byte[] kgssEtkAsBytes = etkHelper.getKGSS_ETK().get(0).getEncoded();

        // The returned map must be keyed by encryption key id, since doDecryptions looks keys up
        // by each prescription's id.
        final Map<String, KeyResult> stringKeyResultMap = new OptimizedKgssServiceImpl().retrieveMultipleKeysWithoutCache(keyIds, pharmacyEtkAsBytes, kgssEtkAsBytes);
        final long stopRetrieve = System.currentTimeMillis();
        LOG.debug("Retrieving {} unique kgss keys took {} ms", keyIds.size(), (stopRetrieve - startRetrieve));
        return stringKeyResultMap;
    }

    private GetOpenPrescriptionForExecutor decrypt(final GetOpenPrescriptionForExecutor prescription, final KeyResult kgssKey) {
        // Unsealing with the prefetched key gives bytes that are still compressed and are
        // decompressed next.
        byte[] unsealedPrescription = crypto.unsealForUnknown(kgssKey, prescription.getPrescription());

        try {
            // The prescription is modified in place, so the objects in the input list end up
            // decrypted too.
            prescription.setPrescription(IOUtils.decompress(unsealedPrescription));
        } catch (IOException e) {
            // decrypt has no throws clause, so this exception is unchecked. It escapes the forEach
            // and aborts the rest of the list, while earlier prescriptions stay decrypted in
            // place.
            throw new IntegrationModuleException(e);
        }

        return prescription;
    }
}
